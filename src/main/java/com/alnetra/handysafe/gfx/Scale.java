/*
 * A fixed-point affine transform whose coefficients are stored in thousandths. Transform scales
 * and offsets a point; TransformS only scales a size.
 */
package com.alnetra.handysafe.gfx;

import android.graphics.PointF;

public class Scale
{
    public static final int EDenominator = 1000;

    public int      iA11;
    public int      iA22;
    public int      iA31;
    public int      iA32;

    public static PointF Transform(float aX, float aY, Scale aScale)
    {
        // Example: iA11 2500, iA31 50000, aX 4 gives 4*2500/1000 + 50 = 60.
        float x = (aX * aScale.iA11) / EDenominator + aScale.iA31 / (float) EDenominator;
        float y = (aY * aScale.iA22) / EDenominator + aScale.iA32 / (float) EDenominator;
        return new PointF(x, y);
    }

    public static SizeF TransformS(float aX, float aY, Scale aScale)
    {
        float x = (aX * aScale.iA11) / EDenominator;
        float y = (aY * aScale.iA22) / EDenominator;

        return new SizeF(x, y);
    }
}
