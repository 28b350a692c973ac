package net.evsavo.format.htm;

/**
 * Converts from twips to pixels and half-points.
 * <p/>
 * twips is 1/20 of a point, and therefore 1/1440 of an inch.
 */
public class UnitConverter {

    /**
     * Converts HTML pixels to half-points.
     *
     * @param pixels The number of pixels.
     * @return The same size in halfpoints.
     */
    public static int toHalfPoints(int pixels) {
        // One pixel is taken as 0.75 points, which is 1.5 half-points, so 10 pixels gives 15.
        return Math.round((((float) pixels) * 0.75f * 2));
    }


    /**
     * Converts twips to pixels. Any non-zero size is at least 1 pixel.
     * twips is 1/20 of a point, and therefore 1/1440 of an inch.
     *
     * @param twips     The number of twips.
     * @param screenDPI The pixels per inch.
     * @return The same size in pixels.
     */
    public static int twipsToPixels(int twips, int screenDPI) {
        // Zero is returned as 0; only a non-zero size is raised to at least 1.
        if (twips == 0)
            return 0;

        // Adding 720 (half of 1440) rounds to the nearest pixel: 1440 twips at 96 dpi gives 96,
        // and 10 twips gives 1.
        int rtn = ((twips * screenDPI) + 720) / 1440;
        // This also turns any negative result into 1.
        if (rtn < 1)
            rtn = 1;
        return rtn;
    }


    /**
     * Formats twips as points with one decimal digit plus an optional 5, so 30 twips gives "1.5pt"
     * and 25 gives "1.25pt".
     */
    public static String twipsToPointString(int twips) {
        double convert = (twips / 20) + (0.1 * ((twips % 20) / 2)) + (0.1 * (((twips & 1) != 0) ? 5 : 0));
        // Any size strictly between 0 and 1 point in magnitude is written as 1pt or -1pt.
        if ((convert < 1.0) && (convert > 0.0))
            return "1pt";
        else if ((convert > -1.0) && (convert < 0.0))
            return "-1pt";
        else {
            int sign = 1;
            if (convert < 0.0)
                sign = -1;
            // The sign is applied to the remainder, since in Java a remainder takes the sign of
            // twips.
            return Integer.toString(twips / 20) + '.' + Integer.toString((sign * (twips % 20)) / 2) +
                    (((twips & 1) != 0) ? "5" : "") + "pt";
        }
    }

}
