/*
 * Runs a full-screen camera screen whose preview drives an engine that records video, and keeps a
 * shared data object updated with the device orientation. onCreate builds the engine from the
 * camera view and gives the same shared object to that view and to a save task. It then starts an
 * orientation listener that writes raw angles into that object, and onDestroy stops the listener.
 * Each touch-down on the preview goes through takeVideo, which flips isRecording so that starts
 * and stops alternate. Helpers build timestamped picture paths and clear a back-key flag after a
 * delay.
 */
package potato.super_camera;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity5 extends AppCompatActivity {
    OrientationEventListener orientEventListener;
    private OrientationObserver mObserverOrientation;
    /**
     * One state object shared by the camera view, the save task and both orientation listeners;
     * each reads or writes this same instance, so replacing it would cut them off from one
     * another.
     */
    private final FruitData mSharedData = new FruitData();
    private Canvas canvas = new Canvas();
    private Paint p = new Paint();
    private Rect text_bounds = new Rect();

    static int alarm_bt;

    private SavePictureTask saveTask;
    private SharedPreferences mPreferences;
    private InterstitialAd interstitial;

    private static final int MILLIS_IN_SEC = 1000;
    /**
     * Counted in seconds; startTimer multiplies it by MILLIS_IN_SEC, which gives a 2000 ms delay.
     */
    private static final int BACKKEY_TIMEOUT = 2;

    private static final int MSG_TIMER_EXPIRED = 1;

    private FruitsEngine fruitsEngine;
    private FruitsParams magicParams;
    private FruitsBaseView fruitsBaseView;

    private FruitsImageAdjustFilter imageAdjustFilter;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    private boolean isBackKeyPressed = false;

    private long currentTimeByMillis = 0;

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before setContentView, or Android throws when the
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;

        // If we're currently in immersive mode
        boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE) == uiOptions);

        // This check only picks a log message; the flags below are flipped in both cases.
        if (isImmersiveModeEnabled) {
            Log.i("Is on?", "Turning immersive mode mode off. ");
        } else {
            Log.i("Is on?", "Turning immersive mode mode on.");
        }

        // Toggle the navigation, fullscreen and immersive flags with XOR.
        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE;

        // XOR flips each of the three bits on its own: if none are set, all three turn on, and if
        // all are set, all three turn off.
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

        // Its constructor disables it right away, so orientation updates here come from
        // orientEventListener below.
        mObserverOrientation = new OrientationObserver(this);

        setContentView(R.layout.instacam5);

        FruitsEngine.Builder builder = new FruitsEngine.Builder();
        // The engine is bound to the same GL surface view that is looked up again on the next
        // lines.
        fruitsEngine = builder.build((FruitsCameraView) findViewById(R.id.glsurfaceview_camera));

        p.setTextSize(42);
        p.setTextAlign(Paint.Align.CENTER);

        final FruitsCameraView cameraView = (FruitsCameraView)findViewById(R.id.glsurfaceview_camera);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)cameraView.getLayoutParams();
        cameraView.setLayoutParams(params);

        // The view gets the same object that the listeners write and the save task holds.
        cameraView.setSharedData(mSharedData);

        cameraView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch(action) {

                    // Only ACTION_DOWN acts. Returning true below consumes the gesture, so the
                    // later MOVE and UP events keep arriving.
                    case MotionEvent.ACTION_DOWN: {

                        mSharedData.mShutter = 0;

                        // Each press toggles recording: the first press starts it, the next press
                        // stops it.
                        takeVideo();
                        Toast.makeText(getApplicationContext(),"START", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    case MotionEvent.ACTION_MOVE:
                        Log.d(TAG, "2222");
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d(TAG, "3333");
                        break;
                }
                return true;
            }
        });

        // This constructor sets no output file, so doInBackground on this instance returns null.
        saveTask = new SavePictureTask(this, mSharedData);

        orientEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
        {
            @Override
            public void onOrientationChanged(int orientation) {
                // Stores the raw angle, 0 to 359, or -1 when the orientation is unknown. It does
                // not store the rounded quarter-turn value that OrientationObserver computes.
                mSharedData.mOrientationDevice = orientation;
            }
        };

        // When no sensor is available, mOrientationDevice keeps the value FruitData starts with.
        if (orientEventListener.canDetectOrientation()) {
            orientEventListener.enable();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Disabling stops the sensor callbacks, so the listener no longer writes once the activity
        // is gone.
        orientEventListener.disable();
        super.onDestroy();
    }

    String TAG = "TEST";
    private boolean isRecording = false;

    private void takeVideo(){
        if (isRecording) {
            fruitsEngine.stopRecord();
        } else {
            fruitsEngine.startRecord();
        }
        // The flag is flipped after the call, so it records what the engine was just told to do.
        isRecording = isRecording ? false : true;
    }

    public void test(){
        fruitsEngine.touch(10, 10);
    }

    private void startTimer() {
        // Posts a one-shot message; about 2000 ms later handleMessage clears isBackKeyPressed.
        backTimerHandler.sendEmptyMessageDelayed(MSG_TIMER_EXPIRED, BACKKEY_TIMEOUT*MILLIS_IN_SEC);
    }

    /**
     * A Handler built with no looper binds to the looper of the creating thread, here the main
     * thread, so the flag is reset on the UI thread.
     */
    private Handler backTimerHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MSG_TIMER_EXPIRED:
                    isBackKeyPressed = false;
                    break;
                default:
                    break;
            }
        }
    };

    private void takePhoto() {
        // getOutputMediaFile returns null when the folder cannot be created, and that null is
        // passed straight to the engine.
        fruitsEngine.savePicture(getOutputMediaFile(), null);
    }

    public File getOutputMediaFile() {

        // Pictures go into a named subfolder of the shared public Pictures directory.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "UltraSilentCam");

        File mediaFile = null;
        // Null is returned only when the folder is missing and mkdirs also fails. An existing
        // folder or a successful mkdirs both lead to a path.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
        } else {
            // The stamp has one-second resolution: a capture at 14:05:09 gives
            // IMG_<date>_140509.jpg, so two calls within the same second produce the same name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA).format(new Date());
            mediaFile =new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        }
        return mediaFile;
    }

    /**
     * Snaps angles to 0, 90, 180 or 270 before storing them. It is disabled in its constructor, so
     * it reports nothing unless enable() is called.
     */
    private class OrientationObserver extends OrientationEventListener {
        public OrientationObserver(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
            disable();
        }

        @Override
        public void onOrientationChanged(int orientationAngle) {
            // Rounds to the nearest quarter turn. For 300: 345/90 = 3, giving 270. For 350: 395/90
            // = 4, giving 360, which % 360 turns into 0. An unknown reading of -1 gives 44/90 = 0.
            int roundAngle = (orientationAngle + 45) / 90 * 90 % 360;

            // It writes only on a change, so repeated readings within one quadrant leave the
            // shared value alone.
            if (roundAngle != mSharedData.mOrientationDevice) {
                int curOri = mSharedData.mOrientationDevice;
                int diff = Math.abs(roundAngle - curOri);
                if (diff > 180) {
                    if (roundAngle > curOri) {
                        curOri += 360;
                    } else {
                        curOri -= 360;
                    }
                }

                Log.d("MAIN", "orientation:" + roundAngle);

                mSharedData.mOrientationDevice = roundAngle;
            }
        }
    }


    /**
     * Shows a "Saving.." spinner for about one second: five 200 ms sleeps run in the background,
     * and the spinner is then dismissed on the UI thread.
     */
    private class CheckTypesTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog asyncDialog = new ProgressDialog(MainActivity5.this);



        @Override

        protected void onPreExecute() {

            //사전 작업 관련 셋팅작업. 예를 들어 프로그래스 바를 보여준다

            asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            asyncDialog.setMessage("Saving..");
            asyncDialog.show();
            super.onPreExecute();

        }



        @Override

        protected Void doInBackground(Void... arg0) {
            for (int i = 0; i < 5; i++) {
                try {



                    Thread.sleep(200);

                } catch (InterruptedException e) {

                    e.printStackTrace();

                    // An interrupt ends the waiting early, so the dialog closes sooner.
                    break;

                }

            }

            return null;

        }



        @Override

        protected void onPostExecute(Void result) {

            asyncDialog.dismiss();

            super.onPostExecute(result);

        }

    }

}
