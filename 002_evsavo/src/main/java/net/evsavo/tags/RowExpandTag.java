/*
 * Defines a repeating-section tag fixed to row order. ForEachTag parses the attributes first. The
 * constructor then drops any order attribute that is not "row", logging a warning, and rejects a
 * self-contained tag unless ignoreErrors is set. The order flags below report row order only, and
 * text output uses the "<wr:rowExpand" prefix with type code 29, the same value getXmlType
 * returns.
 */
package net.evsavo.tags;

import java.util.Map;

/**
 * A template tag that allows a section of the template to be repeated
 * for each row of data or each parameter.
 */
public class RowExpandTag extends ForEachTag {

    public RowExpandTag(final RowExpandTag src) {
        super(src);
    }

    public RowExpandTag(final Map map, final boolean selfContained, final int nestLevel, final boolean ignoreErrors) throws TagException {
        super(map, selfContained, nestLevel, ignoreErrors);

        // An order of "row" is kept, which agrees with isRowOrder. Any other value, for example
        // order="column", is logged and removed from the attributes.
        if ((super.containsAttribute("order")) &&
            (!"row".equals(super.getAttribute("order"))))
        {
            log.warn("The order property on a new Row Expand tag has been set to something other than row [" + super.getAttribute("order") +
                    " and has been removed.");
            attributes.remove("order");
        }

        if (selfContained && !ignoreErrors)
            throw new TagException(11, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RowExpandTag duplicate(final int copyProps, final int copyBody) {
        return new RowExpandTag(this);

    }

    @Override
    public String tagNodeName() {
        return "Repeat";
    }

    @Override
    public String toText(final boolean obfuscatePasswords) throws TagException {
        return toTagText("<wr:rowExpand", 29, false, obfuscatePasswords);
    }

    @Override
    public String toDisplay(final int type) {
        return toDisplay(type, "[rowExpand:");
    }

    @Override
    public int getXmlType() {
        return 29;
    }

    @Override
    public String toString() {
        return "<wr:rowExpand[" + this.level + "]>";
    }


    @Override
    public boolean isColumnOrder()
    {
        return false;
    }

    @Override
    public boolean isRowOrder()
    {
        return true;
    }

    @Override
    public boolean isLegacy()
    {
        return false;
    }

}
