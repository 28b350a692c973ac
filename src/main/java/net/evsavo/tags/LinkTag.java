/*
 * Link tag of XML type 10 that must enclose content; it moves a url attribute into select and
 * reports whether its type is a bookmark.
 */
package net.evsavo.tags;

import java.util.Map;

public class LinkTag extends BaseTag {

    public static final String LINK_HYPERLINK = "link";
    public static final String LINK_BOOKMARK = "bookmark";
    public static final String LINK_DRILLDOWN = "drill-down";

    LinkTag(LinkTag src) {
        super(src);
    }

    public LinkTag(Map map, boolean selfContained, int nestLevel, boolean ignoreErrors) throws TagException {
        super(map, 10, nestLevel);
        if (containsAttribute("url")) {
            // Unlike ImportTag, no "!" prefix is added here, and an existing select is replaced.
            attributes.put("select", getAttribute("url"));
            attributes.remove("url");
        }
        // A link must wrap content, so a self-contained one fails with code 11 unless errors are
        // ignored.
        if (selfContained && !ignoreErrors)
            throw new TagException(11, this);
    }

	@Override
	public LinkTag duplicate(int copyProps, int copyBody)
		{
		return new LinkTag(this);
		}

    @Override
    public String tagNodeName()
       {
        return "Link";
       }

    @Override
    public String toText(boolean obfuscatePasswords) throws TagException {
        return toTagText("<wr:link", 10, false, obfuscatePasswords);
    }

    @Override
    public String toDisplay(int type) {
        return toDisplay(type, "[link:");
    }

    @Override
    public int getXmlType() {
        return LINK;
    }

    @Override
    public String toString() {
        return "<wr:link >";
    }

    public boolean isBookmark() {
        // The comparison ignores case, so a type of "Bookmark" counts while "link" or "drill-down"
        // do not.
        return LINK_BOOKMARK.equals(getAttribute("type").toLowerCase());
    }
}
