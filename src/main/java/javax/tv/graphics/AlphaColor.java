package javax.tv.graphics;

import java.awt.Color;

import org.dvb.ui.DVBColor;

public class AlphaColor extends Color
{
    private static final double FACTOR = 0.7;

    /**
     * Creates a color with the specified red, green, blue, and alpha values in the 
     * range (0.0 - 1.0).
     * 
     * @param r The red component.
     * @param g The green component.
     * @param b The blue component.
     * @param a The alpha component.
     */
    public AlphaColor(float r, float g, float b, float a)
    {
        super(r,g,b,a);
    }

    /**
     * Creates a color with the specified red, green, blue, and alpha values in the 
     * range (0 - 255).
     * 
     * @param r The red component.
     * @param g The green component.
     * @param b The blue component.
     * @param a The alpha component.
     */
    public AlphaColor(int r, int g, int b, int a)
    {
        super(r,g,b,a);
    }

    /**
     * RGB value with alpha.
     * 
     * @param rgba The combined RGBA components.
     * @param hasalpha True if alpha bits are valid, false otherwise.
     */
    public AlphaColor(int rgba, boolean hasalpha)
    {
        super(rgba, hasalpha);
    }

    /**
     * Creates an AlphaColor object based on the given Color object.
     * 
     * @param c Color obect to derive the color values from.
     */
    public AlphaColor(Color c)
    {
        // The alpha bits of c are kept because hasalpha is true, so a translucent Color stays
        // translucent.
        super(c.getRGB(), true);
    }

    /**
     * Creates and returns a new Color that is a brighter version of this 
     * Color. This brighter version will have the same alpha value as this
     * color.
     */
    public Color brighter()
    {
        // Color.brighter and darker may drop alpha and return a plain Color, so the result is
        // rebuilt as a DVBColor carrying this color's alpha.
        Color supercolor = super.brighter();
        int a = this.getAlpha();
        // The superclass result is reused only when it is already a DVBColor with the same alpha;
        // otherwise a new object is built.
        if (supercolor instanceof DVBColor && supercolor.getAlpha() == a)
            return supercolor;
        else
            return new DVBColor(supercolor.getRed(),
                    supercolor.getGreen(),
                    supercolor.getBlue(),
                    a);
    }

    /**
     * Creates and returns a new Color that is a darker version of this Color.
     * This darker version will have the same alpha value as this
     * color.
     */
    public Color darker()
    {
        Color supercolor = super.darker();
        int a = this.getAlpha();
        // Same rule as brighter: the result is always a DVBColor whose alpha equals this color's
        // alpha.
        if (supercolor instanceof DVBColor && supercolor.getAlpha() == a)
            return supercolor;
        else
            return new DVBColor(supercolor.getRed(),
                    supercolor.getGreen(),
                    supercolor.getBlue(),
                    a);
    }

    /**
     * Returns a String representation of this Color, including the 
     * color component's alpha, red, green, and blue values.
     * @return A String representation of this Color.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // The runtime class name is printed, so subclasses show their own name, followed by r, g,
        // b and a values in the range 0 to 255.
        buf.append(this.getClass().getName());
        buf.append("[r=");
        buf.append(getRed());
        buf.append(",g=");
        buf.append(getGreen());
        buf.append(",b=");
        buf.append(getBlue());
        buf.append(",a=");
        buf.append(getAlpha());
        buf.append("]");
        return buf.toString();
    }
}
