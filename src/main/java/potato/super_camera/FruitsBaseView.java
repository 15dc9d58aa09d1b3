/*
 * A SurfaceView subclass that only passes its context and layout attributes on to SurfaceView.
 */
package potato.super_camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class FruitsBaseView extends SurfaceView {
    public FruitsBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
