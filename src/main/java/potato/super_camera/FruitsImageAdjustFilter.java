/*
 * An empty class with no fields or methods.
 */
package potato.super_camera;

public class FruitsImageAdjustFilter {
}
