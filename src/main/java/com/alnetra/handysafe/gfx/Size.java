/*
 * A mutable integer width and height with value equality: both fields must match, and equal sizes
 * produce equal hash codes, because height and then width are folded in with the multiplier 31.
 */
package com.alnetra.handysafe.gfx;

@SuppressWarnings("serial")
public class Size
{
    public int iWidth;
    public int iHeight;
    
    public Size() {
    }
    
    public Size(int aWidth, int aHeight) {
        iWidth = aWidth;
        iHeight = aHeight;
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + iHeight;
        result = prime * result + iWidth;
        return result;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class check, so an instance of a subclass never equals a plain Size.
        if (getClass() != obj.getClass())
            return false;
        Size other = (Size) obj;
        if (iHeight != other.iHeight)
            return false;
        if (iWidth != other.iWidth)
            return false;
        return true;
    }
    
    @Override
    public String toString()
    {
        return "Size [iHeight=" + iHeight + ", iWidth=" + iWidth + "]";
    }
    
    
}
