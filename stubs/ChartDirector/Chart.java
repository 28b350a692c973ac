/*
 * STAND-IN for ChartDirector.Chart (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

import java.util.Date;

public class Chart {

    public static final int NoValue_Marker = 0;
    /** The value ChartDirector uses for "no value". */
    public static final double NoValue = 1.7E308;
    public static final int Transparent = 0xff000000;
    public static final int AntiAlias = 1;
    public static final int NoAntiAlias = 0;
    public static final int AutoAntiAlias = 2;

    public static final int TopLeft = 7;
    public static final int TopCenter = 8;
    public static final int TopRight = 9;
    public static final int Left = 4;
    public static final int Center = 5;
    public static final int Right = 6;
    public static final int BottomLeft = 1;
    public static final int BottomCenter = 2;
    public static final int BottomRight = 3;

    public static final int PNG = 0;
    public static final int SVG = 5;
    public static final int PDF = 7;

    /** Version in ChartDirector's form: major << 24 | minor << 16 | patch. */
    public static int getVersion() {
        return (7 << 24) | (0 << 16);
    }

    /**
     * Ignored here; ChartDirector drops its unlicensed banner with it.
     */
    public static void setLicenseCode(String code) {
    }

    /** A flat border effect of the given width, as ChartDirector encodes it (negative = flat). */
    public static int flatBorder(int thickness) {
        return -0x10000 - thickness;
    }

    /** ChartDirector time: seconds since 0001-01-01; here the project passes epoch seconds. */
    public static Date NTime(double seconds) {
        return new Date((long) (seconds * 1000));
    }

    /**
     * Epoch seconds here, unlike ChartDirector, which counts from year one.
     */
    public static double CTime(Date date) {
        return date.getTime() / 1000.0;
    }
}
