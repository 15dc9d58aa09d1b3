/*
 * Forwards recording, touch focus and picture saving to a FruitsCameraView; savePicture wraps the
 * file and listener in a new SavePictureTask on every call. Instances come only from
 * Builder.build, which also stores the view's context in FruitsParams.context.
 */
package potato.super_camera;

import java.io.File;

public class FruitsEngine {
    private final FruitsCameraView cameraView;

    private FruitsEngine(FruitsCameraView cameraView) {
        this.cameraView = cameraView;
    }

    public void startRecord() {
        cameraView.startRecord();
    }

    public void stopRecord() {
        cameraView.stopRecord();
    }

    public void touch(int x, int y) {
        cameraView.focus(x, y);
    }

    public void savePicture(File file, SavePictureTask.OnPictureSaveListener listener) {
        cameraView.takePicture(new SavePictureTask(file, listener));
    }

    public static class Builder {
        public FruitsEngine build(FruitsCameraView cameraView) {
            FruitsParams.context = cameraView.getContext();
            return new FruitsEngine(cameraView);
        }
    }
}
