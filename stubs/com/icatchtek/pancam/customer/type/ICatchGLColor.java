/* Stands in for the iCatch SDK class ICatchGLColor (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.pancam.customer.type;

/** The clear colour of the SDK's renderer (red, green, blue, alpha). Frames are not rendered here. */
public class ICatchGLColor {
    public static final ICatchGLColor BLACK = new ICatchGLColor(0f, 0f, 0f, 1f);

    private final float red;
    private final float green;
    private final float blue;
    private final float alpha;

    private ICatchGLColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }
}
