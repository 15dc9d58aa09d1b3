/*
 * Holds one static Context, which FruitsEngine.Builder.build sets.
 */
package potato.super_camera;

import android.content.Context;

public class FruitsParams {
    public static Context context;
}
