package net.evsavo.xmlreport;

import java.util.Map;

/**
 * Processes tags one at a time.
 */
public interface TagProcessor {
    /**
     * Handles one tag and modifies state as appropriate.
     * @param xmlType the xml type of the tag.
     * @param atts Attributes for tag.
     * @return the result map.
     */
    Map processTag(int xmlType, Map atts);

}
