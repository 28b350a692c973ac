/*
 * Chooses the attribute subclass to build from a raw value by CSS property name, ignoring case;
 * names other than the six handled ones give null.
 */
package net.evsavo.format.htm.convert;

import net.evsavo.format.TemplateParseException;

abstract class CssAttribute {

	private final String name;


	public static CssAttribute create(String name, String value) throws TemplateParseException {

		// A null name throws NullPointerException; "FONT-SIZE" becomes "font-size" and matches.
		name = name.toLowerCase();

		if (name.equals("background-color"))
			return new BackgroundColorAttribute(value);
		else if (name.equals("color"))
			return new ColorAttribute(value);
		else if (name.equals("font-family"))
			return new FontFamilyAttribute(value);
		else if (name.equals("font-size"))
			return new FontSizeAttribute(value);
		else if (name.equals("width"))
			return new CssWidthAttribute(value);
		else if (name.equals("text-decoration"))
			return new TextDecorationAttribute(value);

		else
			return null;
	}

	protected CssAttribute(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
