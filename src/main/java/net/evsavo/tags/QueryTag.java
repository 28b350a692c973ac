/*
 * Defines a tag with node name RetrieveData that serializes with the "<wr:query" prefix and code
 * 11. All attribute handling is left to BaseTag, at nesting level 0.
 */
package net.evsavo.tags;

import java.util.Map;

/**
 * A template tag that retrieves data.
 */
public class QueryTag extends BaseTag {
    public QueryTag(final Map map, final boolean selfContained, final boolean ignoreErrors) throws TagException {
        super(map, 11, 0);

        // Throws when the tag is not self-contained, unless ignoreErrors is set.
        if (!selfContained && !ignoreErrors)
            throw new TagException(12, this);
    }

    QueryTag(final QueryTag src) {
        super(src);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryTag duplicate(final int copyProps, final int copyBody) {
        return new QueryTag(this);

    }

    @Override
    public String tagNodeName() {
        return "RetrieveData";
    }

    @Override
    public String toText(final boolean obfuscatePasswords) throws TagException {
        return toTagText("<wr:query", 11, true, obfuscatePasswords);
    }

    @Override
    public String toDisplay(final int type) {
        return toDisplay(type, "[retrieveData]");
    }

    @Override
    public int getXmlType() {
        return QUERY;
    }

    @Override
    public String toString() {
        return "<wr:query ... />";
    }
}
