package potato.super_camera;

/**
 * State shared between the activity, the camera view and each save.
 */
public class FruitData {
    public int mShutter;
    public int mOrientationDevice;
    /**
     * Front set to 1 makes the save mirror the picture; mOrientationDevice sets its turn.
     */
    public int Front;
}
