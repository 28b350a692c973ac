package net.evsavo.format.htm.convert;

import java.awt.Color;

/**
 * Provides a color value.
 *
 */
interface ColorProvider {
    /**
     * Package-private, so only classes in this converter package can implement or call it.
     */
    Color getColor();
}
