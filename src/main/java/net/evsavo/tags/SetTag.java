/*
 * Defines a set tag with node name Set, serialized with the "<wr:set" prefix and code 14. BaseTag
 * holds its attributes at nesting level 0.
 */
package net.evsavo.tags;

import java.util.Map;

/**
 * A set template tag.
 */
public class SetTag extends BaseTag {
    public SetTag(final Map map, final boolean selfContained, final boolean ignoreErrors) throws TagException {
        super(map, 14, 0);

        // Throws when the tag is not self-contained, unless ignoreErrors is set; self-contained
        // tags pass.
        if (!selfContained && !ignoreErrors)
            throw new TagException(12, this);
    }

    SetTag(final SetTag src) {
        super(src);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SetTag duplicate(final int copyProps, final int copyBody) {
        return new SetTag(this);

    }

    @Override
    public String tagNodeName() {
        return "Set";
    }

    @Override
    public String toText(final boolean obfuscatePasswords) throws TagException {
        return toTagText("<wr:set", 14, true, obfuscatePasswords);
    }

    @Override
    public String toDisplay(final int type) {
        return toDisplay(type, "[set]");
    }

    @Override
    public int getXmlType() {
        return SET;
    }

    @Override
    public String toString() {
        return "<wr:set ... />";
    }
}
