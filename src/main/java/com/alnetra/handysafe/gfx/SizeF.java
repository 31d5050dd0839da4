/*
 * The float counterpart of Size, with value equality over width and height.
 */
package com.alnetra.handysafe.gfx;

@SuppressWarnings("serial")
public class SizeF
{
    public float iWidth;
    public float iHeight;
    
    public SizeF(float aWidth, float aHeight) {
        iWidth = aWidth;
        iHeight = aHeight;
    }
    
    public SizeF() {
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(iHeight);
        result = prime * result + Float.floatToIntBits(iWidth);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SizeF other = (SizeF) obj;
        // Comparing the bit patterns keeps equals consistent with hashCode: NaN equals NaN, while
        // 0.0 and -0.0 differ.
        if (Float.floatToIntBits(iHeight) != Float.floatToIntBits(other.iHeight))
            return false;
        if (Float.floatToIntBits(iWidth) != Float.floatToIntBits(other.iWidth))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "SizeF [iHeight=" + iHeight + ", iWidth=" + iWidth + "]";
    }

    
    
}
