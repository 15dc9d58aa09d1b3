/*
 * Checks SavePictureTask's rotation and front-camera mirroring by saving a 16x8 frame, red in its
 * left half and blue in its right, with chosen device orientations and front flags, then reading
 * the JPEG back to see where the red ended up. doInBackground is called directly on the test
 * thread and returns the saved file's path, while a task built from a context and FruitData
 * instead of a file returns null.
 */
package potato.super_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavePictureTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void turnsByDeviceOrientationAndMirrorsTheFrontCamera() throws Exception {
        // The 16x8 frame's left half is red, so where red lands tells the turn.
        BufferedImage upright = save(270, 0);
        assertEquals(16, upright.getWidth());
        assertTrue(isRed(upright, 3, 4));

        // At 90 degrees the image turns half a circle, so red moves to the right, x = 12.
        BufferedImage upsideDown = save(90, 0);
        assertEquals(16, upsideDown.getWidth());
        assertTrue(isRed(upsideDown, 12, 4));

        // At 0 degrees the image turns a quarter: it becomes 8 wide and 16 tall, with red at the
        // top.
        BufferedImage quarterTurned = save(0, 0);
        assertEquals(8, quarterTurned.getWidth());
        assertTrue(isRed(quarterTurned, 4, 3));

        // The front flag adds a mirror on top of the quarter turn, which moves red to the bottom,
        // y = 12.
        BufferedImage mirrored = save(0, 1);
        assertEquals(8, mirrored.getWidth());
        assertTrue(isRed(mirrored, 4, 12));

        SavePictureTask withoutFile = new SavePictureTask(RuntimeEnvironment.getApplication(), new FruitData());
        assertNull(withoutFile.doInBackground(frame()));
    }

    private BufferedImage save(int orientation, int front) throws Exception {
        FruitData data = new FruitData();
        data.mOrientationDevice = orientation;
        data.Front = front;
        File file = folder.newFile();
        SavePictureTask task = new SavePictureTask(file, null);
        task.setSharedData(data);
        assertEquals(file.toString(), task.doInBackground(frame()));
        return ImageIO.read(file);
    }

    private static Bitmap frame() {
        Bitmap frame = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // Paints the left 8 of the 16 columns red, leaving the right half blue.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                frame.setPixel(x, y, Color.RED);
            }
        }
        return frame;
    }

    private static boolean isRed(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x, y);
        // JPEG is lossy, so the check uses thresholds instead of exact colors: red channel above
        // 200 and blue channel below 60.
        return (rgb >> 16 & 0xff) > 200 && (rgb & 0xff) < 60;
    }
}
