/*
 * Robolectric tests that drive MainActivity5 with shadowed camera, recorder, sensors, toasts and
 * media scanner, covering the preview, recording toggles, photo saving, device orientation, touch
 * focus and output paths. Every test calls launch first, and the orientation test registers an
 * accelerometer just before it so the activity can find the sensor. takePhoto runs AsyncTasks
 * inline, feeds a synthetic NV21 frame to the camera's preview callback and idles the main looper
 * so the save has finished before the file is read. Native graphics mode makes Bitmap compression
 * write real JPEGs that ImageIO can read back.
 */
package potato.super_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivity5Test {
    private ActivityController<MainActivity5> controller;
    private MainActivity5 activity;
    private FruitsCameraView view;
    private ShadowSurfaceView.FakeSurfaceHolder holder;

    /** Launches the app as the launcher does, then plays the system's part: the surface is created. */
    private void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(MainActivity5.class, launcher).setup();
        activity = controller.get();
        // Confirms that the package's launcher intent resolves to MainActivity5.
        assertEquals(MainActivity5.class.getName(), launcher.getComponent().getClassName());
        view = (FruitsCameraView) activity.findViewById(R.id.glsurfaceview_camera);
        holder = shadowOf(view).getFakeSurfaceHolder();
        // Calls every registered callback, including the one FruitsCameraView adds in its
        // constructor, which opens the camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @Test
    public void startShowsFullscreenPortraitPreview() {
        launch();
        assertNull(activity.getSupportActionBar());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(view.getParent() instanceof RelativeLayout);
        // The activity is the context FruitsEngine.Builder.build stored, which shows the engine
        // was built from this view.
        assertSame(activity, FruitsParams.context);
        ShadowCamera camera = shadowOf(view.camera);
        assertTrue(camera.isPreviewing());
        assertEquals(90, camera.getDisplayOrientation());
        assertSame(holder, camera.getPreviewDisplay());

        // surfaceDestroyed must stop the preview and release the camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertFalse(camera.isPreviewing());
        assertTrue(camera.isReleased());
    }

    @Test
    public void eachPressShowsStartAndTogglesRecording() {
        launch();
        // The first press shows a START toast and starts recording into a new timed MP4 that uses
        // the view's camera.
        press();
        assertEquals("START", ShadowToast.getTextOfLatestToast());
        ShadowMediaRecorder recorder = shadowOf(view.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertSame(view.camera, recorder.getCamera());
        String path = recorder.getOutputPath();
        assertTrue(path, path.matches(".*/Movies/UltraSilentCam/VID_\\d{8}_\\d{6}\\.mp4"));

        // The second press stops recording: the recorder is released, reconnect has locked the
        // camera again and the video path was scanned.
        press();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(shadowOf(view.camera).isLocked());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
    }

    private void press() {
        // obtain takes downTime, eventTime, action, x, y and metaState, so both events land at
        // (10, 10).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void takePhotoSavesNextPreviewFrameTurnedToPortrait() throws Exception {
        launch();
        File photo = takePhoto();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        BufferedImage image = ImageIO.read(photo);
        Camera.Size preview = view.camera.getParameters().getPreviewSize();
        // With no sensor event the saved picture is turned a quarter, so its width and height swap
        // with the preview's.
        assertEquals(preview.height, image.getWidth());
        assertEquals(preview.width, image.getHeight());
        // Turned a quarter clockwise: the frame's white left half is on top.
        assertEquals(0xffffff, image.getRGB(preview.height / 2, 10) & 0xffffff);
        assertEquals(0, image.getRGB(preview.height / 2, preview.width - 10) & 0xffffff);
    }

    @Test
    public void deviceOrientationReachesTheSave() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Added before launch so the activity finds the accelerometer when it registers its
        // listener.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        launch();
        // Gravity along the device's x axis: the device lies on its side, at 270 degrees.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());

        BufferedImage image = ImageIO.read(takePhoto());
        Camera.Size preview = view.camera.getParameters().getPreviewSize();
        // At 270 degrees no turn is applied, so the picture keeps the preview's width and height.
        assertEquals(preview.width, image.getWidth());
        assertEquals(preview.height, image.getHeight());

        // Once the activity is gone, its listener no longer holds on to the sensor.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /** Calls the activity's takePhoto, plays the next preview frame and waits for the save. */
    private File takePhoto() throws Exception {
        // Makes AsyncTask work run at once on the calling thread instead of on a background
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // getDeclaredMethod with setAccessible reaches takePhoto whatever its access modifier.
        Method takePhoto = MainActivity5.class.getDeclaredMethod("takePhoto");
        takePhoto.setAccessible(true);
        takePhoto.invoke(activity);
        Camera.Size preview = view.camera.getParameters().getPreviewSize();
        // A grey frame whose left half is white and right half black.
        byte[] frame = new byte[preview.width * preview.height * 3 / 2];
        // Chroma bytes of 128 mean no color offset; the luma part is overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < preview.width * preview.height; i++) {
            // Luma 255 in the left half and 0 in the right, which the view's conversion turns into
            // pure white and pure black.
            frame[i] = (byte) (i % preview.width < preview.width / 2 ? 255 : 0);
        }
        // Delivers the frame to the one-shot callback that the view's takePicture registered.
        shadowOf(view.camera).invokePreviewCallback(frame);
        // Runs work posted to the main looper, such as the task's completion step.
        shadowOf(Looper.getMainLooper()).idle();
        File[] saved = activity.getOutputMediaFile().getParentFile().listFiles();
        // Expects the save folder to hold only this picture.
        assertEquals(1, saved.length);
        return saved[0];
    }

    @Test
    public void testFocusesOnTheTouchedPoint() {
        launch();
        Camera camera = view.camera;
        Camera.Parameters parameters = camera.getParameters();
        // Reports focus-area support so focus takes the area branch instead of only calling
        // autofocus.
        shadowOf(parameters).setMaxNumFocusAreas(1);
        camera.setParameters(parameters);

        activity.test();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // The view's top left corner shows the sensor's left bottom corner in portrait.
        Rect area = camera.getParameters().getFocusAreas().get(0).rect;
        assertEquals(-1000, area.left);
        assertEquals(1000, area.bottom);
        assertTrue(area.toString(), area.right < -800 && area.top > 800);
    }

    @Test
    public void outputMediaFileIsATimedJpegInPictures() {
        launch();
        File file = activity.getOutputMediaFile();
        assertTrue(file.getParentFile().isDirectory());
        assertTrue(file.getPath(), file.getPath().matches(".*/Pictures/UltraSilentCam/IMG_\\d{8}_\\d{6}\\.jpg"));
    }
}
