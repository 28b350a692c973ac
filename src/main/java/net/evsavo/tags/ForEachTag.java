package net.evsavo.tags;

import java.util.Map;

/**
 * A single tag for looping function.
 */
public class ForEachTag extends BaseTag {
	/**
	 * The name of the varStatus object for this For Each tag.
	 */
	public static final String PROP_VAR_STATUS = "varStatus";

	/**
	 * The first value of the data item.
	 */
	public static final String PROP_BEGIN = "begin";

	/**
	 * The number to step the data item between each value.
	 */
	public static final String PROP_STEP = "step";

	/**
	 * The last value of the data item.
	 */
	public static final String PROP_END = "end";
	/**
	 * Names of break and order attributes; the break values sheet, page, odd and even follow.
	 */
	public static final String PROP_RESTART = "restart";
	public static final String PROP_BREAK = "break";

	/**
	 * A name for the loop variable.
	 */
	public static final String PROP_NAME = "name";

	public static final String PROP_BREAK_SHEET = "sheet";
	public static final String PROP_BREAK_PAGE = "page";
	public static final String PROP_BREAK_ODD = "odd";
	public static final String PROP_BREAK_EVEN = "even";
	public static final String PROP_ORDER = "order";

	/**
	 * Signals the ForEach to introduce a block region on the template surrounding the contents
	 */
	public static final String PROP_BLOCK = "block"; // block attribute for forEach

	/**
	 * How formulas are expanded: by row (the default) or by block.
	 */
	public static final String FORMULA_EXPANSION = "formula-expansion";

	/**
	 * Create a new tag with the attributes and node value from the src.
	 * 
	 * @param src
	 */
	public ForEachTag(ForEachTag src) {
		super(src);
	}

	/**
	 * Parse a ForEach tag.
	 * 
	 * @param map
	 * @param selfContained
	 * @param nestLevel
	 *            Level - used to identify a tag and its end tag pair.
	 * @param ignoreErrors
	 */
	public ForEachTag(Map map, boolean selfContained, int nestLevel, boolean ignoreErrors) throws TagException {
		super(map, 6, nestLevel);
		// A sort attribute is folded into the select node, with semicolons turned into commas, and
		// then dropped; for example sort "a;b" turns node x into "x order by a,b".
		if (map.containsKey("sort")) {
			String sort = ((String) map.get("sort")).replace(';', ',');
			setNode(getNode() + " order by " + sort);
			attributes.remove("sort");
		}

		// A forEach needs a matching end tag, so a self-contained one is an error unless errors
		// are ignored.
		if (selfContained && !ignoreErrors)
			throw new TagException(11, this);
	}

	@Override
	public ForEachTag duplicate(int copyProps, int copyBody) {
		return new ForEachTag(this);
	}

	@Override
	public String tagNodeName() {
		return "ForEach";
	}

	@Override
	public String toText(boolean obfuscatePasswords) throws TagException {
		return toTagText("<wr:forEach", 6, false, obfuscatePasswords);
	}

	@Override
	public String toDisplay(int type) {
		return toDisplay(type, "[forEach:");
	}

	@Override
	public int getXmlType() {
		return FOREACH;
	}

	@Override
	public String toString() {
		return "<wr:forEach[" + level + "]>";
	}

	/**
	 * True if the order attribute is set to column.
	 */
	public boolean isColumnOrder() {
		return "column".equals(getAttribute(ForEachTag.PROP_ORDER));
	}

	public boolean isRowOrder() {
		return !isColumnOrder();
	}

	public boolean isBlock() {
		return "true".equals(getAttribute(ForEachTag.PROP_BLOCK));
	}

	/**
	 * True if the order attribute is missing or set to legacy.
	 */
	public boolean isLegacy() {
		// A missing order attribute counts as legacy, so a plain forEach is both legacy and row
		// order.
		return !containsAttribute(ForEachTag.PROP_ORDER) || "legacy".equals(getAttribute(ForEachTag.PROP_ORDER));
	}

	public boolean isFormulaExpansionRow() {
		// Row expansion is the default when the attribute is absent.
		return !containsAttribute(FORMULA_EXPANSION) || "row".equals(getAttribute(FORMULA_EXPANSION));
	}

	public boolean isFormulaExpansionBlock() {
		return "block".equals(getAttribute(FORMULA_EXPANSION));
	}
	
	public boolean isRestartLists() {
		return (containsAttribute(PROP_RESTART) && "true".equals(getAttribute(PROP_RESTART)));
	}

	public boolean containsIrregularStep() {
		// An empty step means a step of one; a value that is not a number makes parseInt throw
		// NumberFormatException.
		return (getAttribute(PROP_STEP).length() > 0 && Integer.parseInt(getAttribute(PROP_STEP)) > 1);
	}

	/** The xml types of the forEach style tags. */
	public static int[] FOREACH_TAG_TYPES = { FOREACH, REPEAT, ROWEXPAND, COLUMNEXPAND };

	/**
	 *
	 * @param xmlTagType
	 * @return True if xmlTagType is one of the forEach style tag types.
	 */
	public static boolean isForEachTag(int xmlTagType) {
		// 6 is forEach, 29 rowExpand and 31 columnExpand, taken from the subclasses' getXmlType.
		return (xmlTagType == FOREACH || xmlTagType == REPEAT || xmlTagType == ROWEXPAND || xmlTagType == COLUMNEXPAND);
	}
}
