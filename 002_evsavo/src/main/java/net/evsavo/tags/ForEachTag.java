package net.evsavo.tags;

import java.util.Map;

public class ForEachTag extends BaseTag {

    public static final String PROP_VAR_STATUS = "varStatus";

    /**
     * If present, this tells the for Each tag to begin at the item at this index, rather than the first one.
     */
    public static final String PROP_BEGIN = "begin";

    /**
     * If present, this tells the for Each tag to step through items this many rows, rather than one at a time.
     */
    public static final String PROP_STEP = "step";

    /**
     * If present, this tells the for Each tag to ignore all records after this one.
     */
    public static final String PROP_END = "end";

    public static final String PROP_RESTART = "restart";

    public static final String PROP_BREAK = "break";

    public static final String PROP_NAME = "name";

    public static final String PROP_BREAK_SHEET = "sheet";
    public static final String PROP_BREAK_PAGE = "page";
    public static final String PROP_BREAK_ODD = "odd";
    public static final String PROP_BREAK_EVEN = "even";

    public static final String PROP_ORDER = "order";

    public static final String PROP_BLOCK = "block";

    /**
     * How formulas expand: "row" (also the default when absent) or "block".
     */
    public static final String FORMULA_EXPANSION = "formula-expansion";

    public ForEachTag(ForEachTag src) {
        super(src);
    }

    public ForEachTag(Map map, boolean selfContained, int nestLevel, boolean ignoreErrors) throws TagException {
        super(map, 6, nestLevel);
        // The sort value is appended as an order-by clause to the select node and then dropped, so
        // it is not written out again.
        if (map.containsKey("sort")) {
            // the sort attribute is separated by ; instead of , so we fix that here.
            String sort = ((String)map.get("sort")).replace(';', ',');
            // For example, sort "name;date" turns node "x" into "x order by name,date".
            setNode(getNode() + " order by " + sort);
            attributes.remove("sort");
        }
        // An opening forEach needs a body, so a self-contained one is an error unless errors are
        // ignored.
        if (selfContained && !ignoreErrors)
            throw new TagException(11, this);
    }

	@Override
	public ForEachTag duplicate(int copyProps, int copyBody)
		{
		return new ForEachTag(this);
		}

    @Override
    public String tagNodeName()
       {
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
        return 6;
    }

    @Override
    public String toString() {
        return "<wr:forEach[" + level + "]>";
    }

    public boolean isColumnOrder() {
        return "column".equals(getAttribute(PROP_ORDER));
    }

    public boolean isRowOrder() {
        // Any order other than "column", absence included, counts as row order.
        return !isColumnOrder();
    }

    public boolean isBlock() {
        return "true".equals(getAttribute(PROP_BLOCK));
    }

    public boolean isLegacy() {
        // Legacy applies when order is absent or "legacy", so an absent order is both legacy and
        // row order.
        return !containsAttribute(PROP_ORDER) || "legacy".equals(getAttribute(PROP_ORDER));
    }

    public boolean isFormulaExpansionRow() {
        return !containsAttribute(FORMULA_EXPANSION) || "row".equals(getAttribute(FORMULA_EXPANSION));
    }

    public boolean isFormulaExpansionBlock() {
        return "block".equals(getAttribute(FORMULA_EXPANSION));
    }

    public boolean containsIrregularStep() {
        // A non-numeric step throws NumberFormatException; an empty step means no irregular step.
        // Step "2" returns true, "1" false.
        return getAttribute(ForEachTag.PROP_STEP).length() > 0 && Integer.parseInt(getAttribute(ForEachTag.PROP_STEP)) > 1;
    }

    /**
     * Lists the XML types that behave as for-each openers; keep it in step with isForEachTag.
     */
    public static int[] FOREACH_TAG_TYPES = new int[] {6, 27, 29, 31};

    public static boolean isForEachTag(int xmlTagType) {
        return xmlTagType == 6 || xmlTagType == 27 || xmlTagType == 29
                || xmlTagType == 31;
    }
}
