/*
 * Maps color names to fixed opaque RGB values and normalizes names typed as text. The static block
 * below fills the inherited name table when the class is first initialized, not once per instance.
 * So the two maps that RgbProperty creates from this class do not each add their own entries.
 * normalizeName is the only method that varies per instance.
 */
package net.evsavo.document;

class RgbPropertyColorMap extends ColorMap {
    @Override
    String normalizeName(String color) {
        return color.toLowerCase().trim();
    }

    static {
        //@formatter:off
        colorsByName.put("black",         new RgbColor(  0,   0,   0));
        colorsByName.put("blue",          new RgbColor(  0,   0, 255));
        colorsByName.put("cyan",          new RgbColor(  0, 255, 255));
        colorsByName.put("green",         new RgbColor(  0, 255,   0));
        colorsByName.put("magenta",       new RgbColor(255,   0, 255));
        colorsByName.put("red",           new RgbColor(255,   0,   0));
        colorsByName.put("yellow",        new RgbColor(255, 255,   0));
        colorsByName.put("white",         new RgbColor(255, 255, 255));

        // Each dark shade is registered with and without a hyphen, so "dark-blue" and "darkblue"
        // give the same value.
        colorsByName.put("dark-blue",     new RgbColor(  0,   0, 128));
        colorsByName.put("darkblue",      new RgbColor(  0,   0, 128));
        colorsByName.put("dark-cyan",     new RgbColor(  0, 128, 128));
        colorsByName.put("darkcyan",      new RgbColor(  0, 128, 128));
        colorsByName.put("dark-green",    new RgbColor(  0, 128,   0));
        colorsByName.put("darkgreen",     new RgbColor(  0, 128,   0));
        colorsByName.put("dark-magenta",  new RgbColor(128,   0, 128));
        colorsByName.put("darkmagenta",   new RgbColor(128,   0, 128));
        colorsByName.put("dark-red",      new RgbColor(128,   0,   0));
        colorsByName.put("darkred",       new RgbColor(128,   0,   0));
        colorsByName.put("dark-yellow",   new RgbColor(128, 128,   0));
        colorsByName.put("darkyellow",    new RgbColor(128, 128,   0));
        // Dark-gray is 128 on every channel, the same as gray, while light-gray equals silver at
        // 192.
        colorsByName.put("dark-gray",     new RgbColor(128, 128, 128));
        colorsByName.put("darkgray",      new RgbColor(128, 128, 128));
        colorsByName.put("light-gray",    new RgbColor(192, 192, 192));
        colorsByName.put("lightgray",     new RgbColor(192, 192, 192));

        // These names reuse values listed above: maroon equals dark-red, fuchsia equals magenta,
        // lime equals green, and aqua equals cyan.
        colorsByName.put("silver",        new RgbColor(192, 192, 192));
        colorsByName.put("gray",          new RgbColor(128, 128, 128));
        colorsByName.put("maroon",        new RgbColor(128,   0,   0));
        colorsByName.put("purple",        new RgbColor(128,   0, 128));
        colorsByName.put("fuchsia",       new RgbColor(255,   0, 255));
        colorsByName.put("lime",          new RgbColor(  0, 255,   0));
        colorsByName.put("olive",         new RgbColor(128, 128,   0));
        colorsByName.put("navy",          new RgbColor(  0,   0, 128));
        colorsByName.put("teal",          new RgbColor(  0, 128, 128));
        colorsByName.put("aqua",          new RgbColor(  0, 255, 255));
        //@formatter:on
    }
}
