package net.evsavo.document;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps color names to their real color, and back.
 */
public abstract class ColorMap implements Serializable {
	/**
	 * A mapping of color names to actual colors.
	 */
	static final Map<String, RgbColor> colorsByName = new HashMap<String, RgbColor>();

	/**
	 * Find and returns the name for the requested color.
	 * @param color	The color to translate.
	 * @return The name for this color. If unknown, returns null.
	 */
	public String findName(final RgbColor color)
	{
		// A linear scan over every entry that returns the first match; map order is undefined, so
		// any name may come back when several names share a color.
		for (final Map.Entry<String, RgbColor> entry : colorsByName.entrySet())
			if (entry.getValue().equals(color))
				return entry.getKey();

		return null;
	}

	/**
	 * Determines if the specified name is a color we have mapped.
	 * @param color The name of a color
	 * @return true if this is a mapped color, else false.
	 */
	public boolean hasColor(final String color) {
		// Lookups go through normalizeName, so the map keys must be stored in the same normalized
		// form.
		return colorsByName.containsKey(normalizeName(color));
	}

	/**
	 * Returns the color for the specified name.
	 * @param color The color to find
	 * @return null if not a known/mapped color, else the color.
	 */
	public RgbColor getColor(final String color)
	{
		return colorsByName.get(normalizeName(color));
	}

	/**
	 * Subclasses decide the form of the lookup keys, and the whole static map, shared by every
	 * subclass, relies on it.
	 */
	abstract String normalizeName(String name);

}
