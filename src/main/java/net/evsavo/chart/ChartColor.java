package net.evsavo.chart;

import java.awt.Color;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.HSLColor;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.Theme;
import net.evsavo.document.xml.XmlValueProperty;
import net.evsavo.format.drawingml.color.ColorTransformation;

/**
 * Color holding theme tint and shade plus luminance and saturation adjustments. The with methods
 * return copies and leave this one unchanged.
 */
public class ChartColor extends ColorProperty {

    /**
     * Under the inverted alpha used by toArgbInt, a fully transparent color becomes 0xFF000000.
     */
    public static final int TRANSPARENT_ARGB = toArgbInt(new Color(0, 0, 0, 0));

    private ColorTransformation transformation;
    private Integer lumosityMod;
    private Integer lumosityOffset;
    private Integer satMod;

    public ChartColor(){
        this.transformation =new ColorTransformation();
    }

    public ChartColor(ChartColor src) {
        super(src);
        this.lumosityMod = src.lumosityMod;
        this.lumosityOffset = src.lumosityOffset;
        this.satMod = src.satMod;
        // The transformation is shared with the source, not copied.
        this.transformation = src.transformation;
    }

    public ChartColor(Integer lumosityMod, Integer lumosityOffset, Integer satMod, Integer themeShadePercent, String themeTintPercent) {
        this.lumosityMod = lumosityMod;
        this.lumosityOffset = lumosityOffset;
        this.satMod = satMod;

        if (themeShadePercent != null) {
            // Percent values in thousandths map onto 0 to 2.55E07: 50000 gives 50000 x 255 =
            // 12750000.
            double num  = ((themeShadePercent) * 2.55E07) / 100000.0;
            this.themeShade = (int) Math.round(num);
        }

        if (themeTintPercent != null && themeTintPercent.length() != 0) {
            double num = (Long.parseLong(themeTintPercent) * 2.55E07) / 100000.0;
            this.themeTint = (int) Math.round(num);
        }

        this.transformation=new ColorTransformation();
    }

    public  ChartColor withTransformation(ColorTransformation setTransformation)
    {
        ChartColor clr=new ChartColor(this);
        clr.transformation=setTransformation;
        return clr;
    }

    public  ChartColor withThemeColor(String themeColor)
    {
        ChartColor clr=new ChartColor(this);
        clr.themeColor=themeColor;
        return clr;
    }

    public ChartColor withRgb(String color)
    {
        ChartColor clr=new ChartColor(this);
        clr.reset();
        clr.rgb=new RgbProperty(color);
        return clr;
    }

    public ChartColor withColor(Color color)
    {
        ChartColor clr=new ChartColor(this);
        clr.reset();
        clr.rgb=new RgbProperty(color);
        return clr;
    }
    
    public int getLumosityMod() {
        // Unboxing throws NullPointerException when the value was never set; the same holds for
        // getLumosityOffset and getSatMod.
        return lumosityMod;
    }

    public int getLumosityOffset() {
        return lumosityOffset;
    }

    @Override
    public RgbColor resolve(Theme theme, RgbColor background) {
        RgbColor rgbColor;

        // The theme tint and shade path is taken only when neither luminance modifier is set and
        // the theme has a color scheme.
        if (lumosityMod == null && lumosityOffset == null && theme != null && theme.hasColors() && themeColor != null) {
            RgbColor clr = theme.getColor(themeColor);

            // Divides back to a fraction: 12750000 / 2.55E07 = 0.5.
            double tint = (themeTint != null ? (double) themeTint.intValue() : 0) / 2.55E07;
            double shade = (themeShade != null ? (double) themeShade.intValue(): 0) / 2.55E07;

            rgbColor = applyTintShade(clr, tint, shade);
        } else {
            rgbColor = super.resolve(theme, background);
        }

        // An alpha given with withAlpha or setAlpha is applied last, over either path.
        if( alpha == null ) {
            return rgbColor;
        }
        return new RgbColor(rgbColor, alpha);
    }

    @Override
    protected HSLColor toHsl(RgbColor clr) {
        final HSLColor hslclr = new HSLColor(clr);

        if (lumosityMod != null) {
            hslclr.modulateLightness(getLumosityMod());
        }

        if (lumosityOffset != null) {
            hslclr.offsetLightness(getLumosityOffset());
        }

        return hslclr;
    }

    @Override
    protected boolean hasThemeTintOrShade() {
        return themeTint != null || themeShade != null || lumosityMod != null;
    }

    public int toArgb(Theme t)
    {
        Color color = resolve(t, null).getJavaColor();
        if( transformation.isSet() ) {
            XmlValueProperty.XmlIntProperty alpha = transformation.getAlpha();
            if( alpha.isSet() ) {
                // A set transformation alpha replaces the resolved alpha before conversion.
                color = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha.getValue());
            }
        }

        return toArgbInt(color);
    }

    /**
     * Tint and shade are applied in linear light: components go to linear, are adjusted, then
     * return to sRGB.
     */
    private RgbColor applyTintShade(RgbColor color, double tint, double shade) {
        double dRed = color.getRed() / 255.0;
        double dGreen = color.getGreen() / 255.0;
        double dBlue = color.getBlue() / 255.0;

        dRed = toLinear(dRed);
        dGreen = toLinear(dGreen);
        dBlue = toLinear(dBlue);

        if( themeTint != null) {
            dRed = applyTint(tint, dRed);
            dGreen = applyTint(tint, dGreen);
            dBlue = applyTint(tint, dBlue);
        }
        if( themeShade != null) {
            dRed = applyShade(shade, dRed);
            dGreen = applyShade(shade, dGreen);
            dBlue = applyShade(shade, dBlue);
        }

        dRed = toSrgb(dRed);
        dGreen = toSrgb(dGreen);
        dBlue = toSrgb(dBlue);

        int red = (int) Math.round(dRed  * 255.0);
        int green = (int) Math.round(dGreen  * 255.0);
        int blue = (int) Math.round(dBlue  * 255.0);

        return new RgbColor(red, green, blue);
    }

    /**
     * Standard sRGB decoding; values outside 0 to 1 are clamped.
     */
    private double toLinear(Double value) {
        if( value < 0) {
            return 0;
        } else if( value <= 0.04045 ) {
            return value / 12.92;
        } else if( value <= 1 ) {

            return Math.pow((value + 0.055) / 1.055, 2.4);
        }
        return 1;
    }

    /**
     * The inverse sRGB curve, also clamped to 0 to 1.
     */
    private double toSrgb(double value) {
        if(value < 0 )
        {
            return 0;
        }
        else if(value <= 0.0031308)
        {
            return value * 12.92;
        }

        else if(value < 1)
        {
            return  1.055 * Math.pow(value, 1/2.4) - 0.055;
        }

        return 1;
    }


    /**
     * Shade scales the component, with the result clamped to 0 to 1; 0.8 x 0.5 gives 0.4.
     */
    private double applyShade(double shade, double color) {
        if (color * shade < 0) {
            return 0;
        } else if (color * shade > 1) {
            return 1;
        }
        return color * shade;
    }

    /**
     * A positive tint gives color x tint + (1 - tint), so 0.5 with tint 0.5 gives 0.75; a negative
     * one scales by 1 + tint.
     */
    private double applyTint(double tint, double color) {
        if (tint > 0) {
            return color * (tint) + (1 - tint);
        }

        return color * (1.0 + tint);
    }

    public int getSatMod() {
        return satMod;
    }

    /**
     * Alpha is stored as 255 minus alpha, so opaque colors have a zero top byte.
     */
    public static int toArgbInt(Color c) {
        // i.e. same as c.getRGB() except for an inverted alpha channel.
        int cdColor = ((255 - c.getAlpha()) << 24);
        cdColor += (c.getRed() << 16);
        cdColor += (c.getGreen() << 8);
        cdColor += c.getBlue();
        return cdColor;
    }

    public static String toHex(int argbColor) {
        // An int with a nonzero top byte prints as eight digits, not six.
        return String.format("%06X", argbColor);

    }

    public static Color toColor(int rgbColor) {
        // Only the low 24 bits are kept, so any alpha is dropped.
        final String hex = String.format("#%06X", 0xFFFFFF & rgbColor);
        return Color.decode(hex);
    }

    /**
     * Clears all color sources before an explicit RGB is set, so the theme path is no longer
     * taken.
     */
    private void reset() {
        this.rgb = new RgbProperty();
        this.themeColor = null;
        this.themeShade = null;
        this.themeTint = null;
        this.index = -1;
    }


    public ChartColor withLumosity(int lumosity)
    {
        ChartColor clr=new ChartColor(this);
        clr.lumosityMod =lumosity;
        return clr;
    }

    public ChartColor withSatMod(int satMod) {
        ChartColor clr=new ChartColor(this);
        clr.satMod =satMod;
        return clr;
    }
    public ChartColor withLumosityOffset(int lumosityOffset)
    {
        ChartColor clr=new ChartColor(this);
        clr.lumosityOffset =lumosityOffset;
        return clr;
    }

    public ChartColor withAlpha(int alpha)
    {
        ChartColor clr=new ChartColor(this);
        clr.alpha=alpha;
        return clr;
    }

    public ChartColor withTint(String tintPercent)
    {
        ChartColor clr=new ChartColor(this);
        if (tintPercent != null && tintPercent.length() != 0) {
            // Empty or null leaves the tint unchanged; non-numeric text throws
            // NumberFormatException.
            double num = (Long.parseLong(tintPercent) * 2.55E07) / 100000.0;
            clr.themeTint = (int) Math.round(num);
        }
        return clr;
    }

    public ChartColor withShade(int shadePercent)
    {
        ChartColor clr=new ChartColor(this);
        double num  = ((shadePercent) * 2.55E07) / 100000.0;
        clr.themeShade = (int) Math.round(num);
        return clr;
    }

    public void setShade(int value) {
        double n = (value * 2.55E07) / 100000.0;
        this.themeShade =(int) Math.round(n);

    }

    public void setAlpha(int alphaValue) {
        this.alpha  = alphaValue;

    }
}
