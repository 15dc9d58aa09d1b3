/*
 * Opens the first back-facing camera when the view's surface is created, shows its preview turned
 * 90 degrees for portrait, and releases the camera when the surface is destroyed. takePicture
 * takes the next preview frame through a one-shot callback, converts its NV21 bytes to an ARGB
 * bitmap and hands it, with the shared FruitData, to a SavePictureTask. focus maps a view point
 * into the camera's -1000..1000 area space before starting autofocus. startRecord unlocks the
 * camera for a MediaRecorder that writes an MP4, and stopRecord releases the recorder, reconnects
 * the camera and has the media scanner index the file. camera is only non-null between
 * surfaceCreated and surfaceDestroyed, and recorder only between startRecord and stopRecord, so
 * every other call must fall inside those spans.
 */
package potato.super_camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the back camera's preview in portrait, takes preview frames as silent photos and records
 * video from the camera.
 */
public class FruitsCameraView extends FruitsBaseView implements SurfaceHolder.Callback {
    private static final String TAG = "FruitsCameraView";
    private static final int FOCUS_AREA_HALF_SIZE = 100;

    Camera camera;
    /**
     * A default instance lets takePicture pass data even when setSharedData is never called;
     * setSharedData swaps in the object the activity updates.
     */
    private FruitData mSharedData = new FruitData();
    MediaRecorder recorder;
    private String videoPath;

    public FruitsCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setSharedData(FruitData sharedData) {
        mSharedData = sharedData;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        camera = Camera.open();
        // The sensor is landscape, so a 90 degree turn shows the preview upright in the
        // portrait-only activity.
        camera.setDisplayOrientation(90);
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "preview display", e);
        }
        // The preview must be running for the one-shot frame callback and autofocus to deliver
        // anything.
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The activity is portrait only, so the running preview keeps its orientation.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        camera.stopPreview();
        camera.release();
        // Cleared so the released camera is not reused; every later call on the view needs a new
        // surfaceCreated first.
        camera = null;
    }

    /** Takes the next preview frame, with no shutter, and saves it with the task. */
    void takePicture(final SavePictureTask task) {
        // A one-shot callback fires for a single frame only, so each takePicture call yields
        // exactly one picture.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                // The task gets the view's FruitData object itself, so orientation and front
                // values are whatever they hold when the task reads them.
                task.setSharedData(mSharedData);
                // An AsyncTask can be executed once, so each call needs a fresh task, which
                // FruitsEngine.savePicture supplies.
                task.execute(nv21ToBitmap(data, size.width, size.height));
            }
        });
    }

    /**
     * NV21 stores width*height luma bytes, then interleaved V,U pairs, one pair per 2x2 block of
     * pixels. For a 4x2 frame, pixel (3,1) reads luma from index 7 and its chroma pair from index
     * 8 + 0*4 + 2 = 10 (V) and 11 (U); the coefficients are the full-range BT.601 ones.
     */
    private static Bitmap nv21ToBitmap(byte[] data, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = data[y * width + x] & 0xff;
                // Each chroma row covers two pixel rows and holds width bytes, hence (y / 2) *
                // width; x & ~1 rounds x down to even so both pixels of a pair share one V,U pair.
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                // With neutral chroma (bytes of 128, so u = v = 0) the color is plain grey: luma
                // 255 gives white and luma 0 gives black.
                int r = clamp(luma + 1.402f * v, 0, 255);
                int g = clamp(luma - 0.344f * u - 0.714f * v, 0, 255);
                int b = clamp(luma + 1.772f * u, 0, 255);
                // Alpha is forced to 0xff so every pixel is opaque.
                pixels[y * width + x] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value, int min, int max) {
        // Clamps first, then the cast truncates toward zero, so 254.9 becomes 254.
        return (int) Math.max(min, Math.min(max, value));
    }

    /** Focuses on a point of the view, given in the view's pixels. */
    void focus(int x, int y) {
        Camera.Parameters parameters = camera.getParameters();
        // Without focus-area support the area step is skipped and autofocus runs on the camera's
        // default area.
        if (parameters.getMaxNumFocusAreas() > 0) {
            // The preview is turned 90 degrees, so the view's y runs along the sensor's x and the
            // view's x against the sensor's y; the sensor's area runs from -1000 to 1000.
            int sensorX = y * 2000 / getHeight() - 1000;
            // Example on a 1080x1920 view: a touch at (0, 0) gives sensor point (-1000, 1000), so
            // the area is left -1000, top 900, right -900, bottom 1000 after clamping.
            int sensorY = 1000 - x * 2000 / getWidth();
            Rect area = new Rect(
                    clamp(sensorX - FOCUS_AREA_HALF_SIZE, -1000, 1000),
                    clamp(sensorY - FOCUS_AREA_HALF_SIZE, -1000, 1000),
                    clamp(sensorX + FOCUS_AREA_HALF_SIZE, -1000, 1000),
                    clamp(sensorY + FOCUS_AREA_HALF_SIZE, -1000, 1000));
            // A single area with weight 1000, the largest weight the camera API accepts.
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            camera.setParameters(parameters);
        }
        // A null callback means the focus result is never reported back.
        camera.autoFocus(null);
    }

    void startRecord() {
        // Videos go to an UltraSilentCam folder inside the shared Movies directory; mkdirs creates
        // it when missing.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "UltraSilentCam");
        dir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA).format(new Date());
        videoPath = new File(dir, "VID_" + timeStamp + ".mp4").getPath();

        // The camera must be unlocked before MediaRecorder.setCamera so the recorder can take it
        // over.
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        // MediaRecorder needs sources set before the output format, and the format before encoders
        // and the output file; prepare must come after all of them.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // Matches the 90 degree display turn so players show the video upright.
        recorder.setOrientationHint(90);
        recorder.setOutputFile(videoPath);
        recorder.setPreviewDisplay(getHolder().getSurface());
        // An IOException from prepare is only logged and start is then skipped.
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            Log.e(TAG, "record", e);
        }
    }

    void stopRecord() {
        // stop must precede release; afterwards the recorder object cannot be reused, hence the
        // null.
        recorder.stop();
        recorder.release();
        recorder = null;
        try {
            // reconnect takes the camera back from the recorder and locks it again for the view's
            // own use.
            camera.reconnect();
        } catch (IOException e) {
            Log.e(TAG, "reconnect", e);
        }
        // Adds the new video to the media store so galleries list it; no MIME types or completion
        // callback are passed.
        MediaScannerConnection.scanFile(getContext(), new String[]{videoPath}, null, null);
    }
}
