/*
 * Defines a switch tag that, unlike the set, query and out tags, must not be self-contained and
 * passes its nesting level on to BaseTag. It serializes with "<wr:switch" and code 21.
 */
package net.evsavo.tags;

import java.util.Map;

/**
 * A switch template tag.
 */
public class SwitchTag extends BaseTag {

    SwitchTag(final SwitchTag src) {
        super(src);
    }

    public SwitchTag(final Map map, final boolean selfContained, final int nestLevel, final boolean ignoreErrors) throws TagException {
        super(map, 21, nestLevel);

        // Throws for the self-contained form unless ignoreErrors is set.
        if (selfContained && !ignoreErrors)
            throw new TagException(11, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SwitchTag duplicate(final int copyProps, final int copyBody) {
        return new SwitchTag(this);
    }

    @Override
    public String tagNodeName() {
        return "Switch";
    }

    @Override
    public String toText(final boolean obfuscatePasswords) throws TagException {
        return toTagText("<wr:switch", 21, false, obfuscatePasswords);
    }

    @Override
    public String toDisplay(final int type) {
        return toDisplay(type, "[switch:");
    }

    @Override
    public int getXmlType() {
        return SWITCH;
    }

    public static final String PROP_NOT_EMPTY = "notEmpty";

    @Override
    public String toString() {
        // Includes the nesting level and the nickname attribute, for example <wr:switch[2]
        // nickname=x>.
        return "<wr:switch[" + this.level + "] nickname=" + getAttribute("nickname") + ">";
    }
}
