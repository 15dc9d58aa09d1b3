/*
 * Writes a bitmap to a JPEG file off the UI thread, mirroring or rotating it first, then hands the
 * file to the media scanner. setSharedData copies the orientation and front-camera state into
 * static fields, so the latest call governs every instance. doInBackground needs a file from the
 * second constructor; without one it returns null and onPostExecute does nothing. On success, the
 * listener, if set, receives the path once the scan completes.
 */
package potato.super_camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SavePictureTask extends AsyncTask<Bitmap, Integer, String> {

    public interface OnPictureSaveListener {
        void onSaved(String uri);
    }



    /**
     * Static, so there is one value for all instances. The latest setSharedData call sets it, and
     * saveBitmap reads it on the background thread.
     */
    private static float orientation =0;
    /**
     * A value of 1 selects the mirrored front-camera path; any other value uses the rotation
     * table.
     */
    private static int front =0;

    private File file;

    private OnPictureSaveListener onPictureSaveListener;

    private Context context;
    private FruitData mSharedData = new FruitData();

    /**
     * Sets the context and the shared data but no file, so execute() on this instance yields null.
     */
    public SavePictureTask(Context context, FruitData mSharedDataGlobal) {
        this.context = context;
        this.mSharedData = mSharedDataGlobal;
    }

    public SavePictureTask(File file, OnPictureSaveListener onPictureSaveListener) {
        this.onPictureSaveListener = onPictureSaveListener;
        this.file = file;
    }

    public void setSharedData(FruitData mSharedData){
        this.mSharedData = mSharedData;
        // The values are copied at call time; later changes to the shared object do not reach a
        // save unless this method runs again.
        this.orientation = mSharedData.mOrientationDevice;
        this.front = mSharedData.Front;
        Log.d("test", "orientation:" + this.orientation);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(final String result) {
        // A null result means there was no file or the write failed. In that case no scan runs and
        // the listener is never called.
        if (result != null)
            MediaScannerConnection.scanFile(FruitsParams.context, new String[]{result}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if (onPictureSaveListener != null)
                        onPictureSaveListener.onSaved(result);
                }
            });
    }

    @Override
    protected String doInBackground(Bitmap... params) {

        if (file == null)
            return null;

        // Only the first bitmap passed to execute is saved.
        return saveBitmap(params[0]);
    }

    private String saveBitmap(Bitmap bitmap) {

        // Removes any old file with the same name before the stream writes the new image.
        if (file.exists())
            file.delete();

        try {

            Log.d("test", "[SAVE]front:" + front);
            if(front==1){
                // Front camera: mirror the image horizontally
                Matrix mat2 = new Matrix();
                mat2.setRotate(270);
                // setScale replaces the whole matrix and drops the 270 rotation, so the applied
                // transform is a horizontal mirror followed by a 90 degree turn.
                mat2.setScale(-1, 1);

                mat2.postRotate(90);
                Bitmap imgFlip = Bitmap.createBitmap(bitmap, 0,0,bitmap.getWidth(),bitmap.getHeight(),mat2,false);

                FileOutputStream out2 = new FileOutputStream(file);
                try {
                    // Quality 100 is the highest JPEG setting. The close in finally runs even if
                    // compress or flush throws.
                    imgFlip.compress(Bitmap.CompressFormat.JPEG, 100, out2);
                    out2.flush();
                } finally {
                    out2.close();
                }

                // Only the transformed copy is recycled in this branch; the source bitmap is left
                // as it is.
                imgFlip.recycle();
            }

            else{
                Matrix mat2 = new Matrix();
                // Chooses the rotation from the stored angle. For example, 270 gives 0 and 90
                // gives 180, while 0, 180 and -1 give 90. Boundary values such as 240 or 300 also
                // fall into the 90 case.
                if(orientation>240&&orientation<300) {
                    mat2.setRotate(0);
                }
                else if(orientation >60&&orientation< 120) {mat2.setRotate(180);}
                else{mat2.setRotate(90);}

                Bitmap imgFlip = Bitmap.createBitmap(bitmap, 0,0,bitmap.getWidth(),bitmap.getHeight(),mat2,false);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    imgFlip.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
                imgFlip.recycle();
                // Both bitmaps are recycled here, so the caller cannot draw the passed bitmap
                // after this branch.
                bitmap.recycle();
            }

            return file.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
