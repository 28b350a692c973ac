package net.evsavo.format.htm.convert;

class TableTag extends AttributedTag
{
	/**
	 * Constructor.
	 * 
	 * @param tagAttrs
	 *            The attributes of the tag.
	 */
	public TableTag(String tagAttrs) {
		super("table", tagAttrs);
	}

	/**
	 * TextElement children are dropped silently. All other children go to the superclass
	 * unchanged.
	 */
	@Override
	public void addChild(HtmlElementBase newChildElement) {
		// Text elements placed directly in the table are ignored.
		if (newChildElement instanceof TextElement)
			return;
		else
			super.addChild(newChildElement);
	}
}
