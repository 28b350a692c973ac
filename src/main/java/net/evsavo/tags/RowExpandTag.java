package net.evsavo.tags;

import java.util.Map;

public class RowExpandTag extends ForEachTag {
	/* Whether vertically merged cells are kept merged across iterations. */
	public static final String PROP_VERT_MERGE_ACROSS_ITERATIONS = "vertical-merge-across-iterations";
	
	/**
	 * Creates a new row expand tag from another row expand tag.
	 * 
	 * @param src
	 */
	public RowExpandTag(RowExpandTag src) {
		super(src);
	}

	/**
	 * Create a new row expand tag from an external tag.
	 * 
	 * @param map
	 * @param selfContained
	 * @param nestLevel
	 * @param ignoreErrors
	 * @throws TagException 
	 */
	public RowExpandTag(Map map, boolean selfContained, int nestLevel, boolean ignoreErrors) throws TagException {
		super(map, selfContained, nestLevel, ignoreErrors);
		// An order value other than row is logged and removed, because this tag always expands by
		// row.
		if (containsAttribute(ForEachTag.PROP_ORDER) && !"row".equals(getAttribute(ForEachTag.PROP_ORDER)))  {
			log.warn("The order property on a new Row Expand tag has been set to something other than row [" + getAttribute(ForEachTag.PROP_ORDER) + " and has been removed.");
			attributes.remove(ForEachTag.PROP_ORDER);
		}
		if (selfContained && !ignoreErrors) 
			throw new TagException(11, this);
	}


	@Override
	public RowExpandTag duplicate(int copyProps, int copyBody) {
		return new RowExpandTag(this);
	}

	@Override
	public String tagNodeName() {
		// The display name is Repeat, not Row Expand.
		return "Repeat";
	}

	@Override
	public String toText(boolean obfuscatePasswords) throws TagException {
		return toTagText("<wr:rowExpand", 29, false, obfuscatePasswords);
	}

	@Override
	public String toDisplay(int type) {
		return toDisplay(type, "[rowExpand:");
	}
	
	@Override
	public int getXmlType() {
		return ROWEXPAND;
	}

	@Override
	public String toString() {
		return "<wr:rowExpand[" + level + "]>";
	}

	@Override
	public boolean isColumnOrder() {
		return false;
	}

	@Override
	public boolean isRowOrder() {
		return true;
	}

	@Override
	public boolean isLegacy() {
		return false;
	}
}
