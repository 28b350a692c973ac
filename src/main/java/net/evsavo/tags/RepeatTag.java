/*
 * Defines the legacy-order repeating-section tag. ForEachTag parses the attributes, then the
 * constructor strips any order other than "legacy" and any block attribute, logging each, and
 * rejects a self-contained tag unless ignoreErrors is set. The overrides report legacy mode with
 * row, column and block order all off. Text output uses "<wr:repeat" with code 27.
 */
package net.evsavo.tags;

import java.util.Map;

/**
 * A template tag that allows a section of the template to be repeated
 * for each row of data or each parameter.
 */
public class RepeatTag extends ForEachTag {

    public RepeatTag(final RepeatTag src) {
        super(src);
    }

    public RepeatTag(final Map map, final boolean selfContained, final int nestLevel, final boolean ignoreErrors) throws TagException {
        super(map, selfContained, nestLevel, ignoreErrors);

        // Only order="legacy" is kept, which agrees with isLegacy returning true. For example,
        // order="row" is logged and removed.
        if ((super.containsAttribute("order")) &&
            (!"legacy".equals(super.getAttribute("order"))))
        {
            log.warn("The order property on a new Repeat tag has been set to something other than legacy [" + super.getAttribute("order") +
                    " and has been removed.");
            attributes.remove("order");
        }
        // A block attribute is dropped whatever its value, which agrees with isBlock returning
        // false.
        if (super.containsAttribute("block"))
        {
            log.warn("The block property on a new Repeat tag has been set to [" + super.getAttribute("block") +
                    "] and has been removed.");
            attributes.remove("block");
        }

        if (selfContained && !ignoreErrors)
            throw new TagException(11, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepeatTag duplicate(final int copyProps, final int copyBody) {
        return new RepeatTag(this);

    }

    @Override
    public String tagNodeName() {
        return "Repeat";
    }

    @Override
    public String toText(final boolean obfuscatePasswords) throws TagException {
        return toTagText("<wr:repeat", 27, false, obfuscatePasswords);
    }

    @Override
    public String toDisplay(final int type) {
        return toDisplay(type, "[repeat:");
    }

    @Override
    public int getXmlType() {
        return REPEAT;
    }

    @Override
    public String toString() {
        return "<wr:repeat[" + this.level + "]>";
    }

    @Override
    public boolean isColumnOrder()
    {
        return false;
    }

    @Override
    public boolean isRowOrder()
    {
        return false;
    }

    @Override
    public boolean isBlock()
    {
        return false;
    }

    @Override
    public boolean isLegacy()
    {
        return true;
    }

}
