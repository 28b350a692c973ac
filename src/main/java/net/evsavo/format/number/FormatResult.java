package net.evsavo.format.number;

import java.util.HashMap;

/**
 * Result from parsing a format string: the text, its color and whether it is visible. */
public class FormatResult {
	/**
	 * Keys are case-sensitive, so 'Red' is accepted and 'red' is not. Values are RRGGBB hex.
	 */
	private static HashMap colorMap = new HashMap<>();

	static {
		colorMap.put("Black", "000000");
		colorMap.put("Green", "00FF00");
		colorMap.put("White", "FFFFFF");
		colorMap.put("Blue", "0000FF");
		colorMap.put("Magenta", "FF00FF");
		colorMap.put("Yellow", "FFFF00");
		colorMap.put("Cyan", "00FFFF");
		colorMap.put("Red", "FF0000");
	}

	// string with text for general format type.
	private String text;
	// boolean for whether text is visible or not
	private boolean visible = true;
	// color if text is to be colored.
    private String colorValue;

    /**
     * The color value for the text - null if none specified
     * @return the color value as RRGGBB
     */
    public String getColorValue() {
        // Null until setColor succeeds.
        return colorValue;
    }

    /** Set the color value if a valid color. Throws IllegalArgumentException if not a color.
     *
     * @param color the color value
     */
    public void setColor(String color) {
        // An unknown name throws and keeps the earlier color.
        if (!colorMap.containsKey(color))
            throw new IllegalArgumentException("Invalid color.");
        colorValue = (String) colorMap.get(color);
    }

    /**
	 * Get the formatted text. */
	public String getText() {
		return text;
	}

	/** Set the text.
	 *
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Whether this text is visible in output.
	 *
	 * @return Returns the visible.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Set if this text is visible in output.
	 *
	 * @param visible The visible to set.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}


}
