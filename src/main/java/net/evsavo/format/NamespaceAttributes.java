package net.evsavo.format;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.SaxAttributes;
import net.evsavo.util.StringUtils;

/**
 * The attributes of an element, keyed by their prefixed name when the namespace is known.
 */
public class NamespaceAttributes {
    /**
     * Keys are "prefix:local" for mapped namespaces and the source's own qualified name otherwise,
     * so both forms can appear side by side.
     */
    Map<String, String> values = new HashMap<String, String>();
    /**
     * Built lazily on the first keyAt or valueAt call and then reused. This is only sound
     * because values is filled in the constructor and never changed afterwards.
     */
    Map.Entry[] entries;

    public NamespaceAttributes(SaxAttributes attrs) {
        for (int i = 0; i < attrs.getLength(); i++) {
            String qName = attrs.getQName(i);
            // The namespace URI is looked up by qualified name, not by index i.
            String uri = attrs.getUri(qName);
            // Attributes are keyed by a fixed prefix chosen by namespace URI, not by the
            // prefix the source document used. So "ns0:val" in the wordprocessingml namespace
            // is stored as "w:val".
            String prefix = BaseFormat.namespacePrefixes.get(uri);
            if (prefix == null) {
                // An attribute in an unmapped namespace keeps its qualified name. If that name
                // is empty, it falls back to the local name.
                if (StringUtils.isNullOrEmpty(qName)) {
                    DebugException2.breakIfDebug();
                    qName = attrs.getLocalName(i);
                }
                // Two attributes that end up with the same key overwrite each other, and the
                // last one read wins.
                values.put(qName, attrs.getValue(i));
            } else {
                String name = attrs.getLocalName(i);
                // If the parser gives no local name, it is taken from the qualified name after
                // the colon. With no colon, indexOf returns -1, so the whole name is kept:
                // "val" stays "val", and "w:val" becomes "val".
                if (StringUtils.isNullOrEmpty(name)) {
                    name = attrs.getQName(i);
                    name = name.substring(name.indexOf(':') + 1);
                }
                // Several URIs share one prefix ("w", "x", "c"), so attributes from those
                // namespaces collapse onto the same key.
                values.put(prefix + ':' + name, attrs.getValue(i));
            }
        }
    }

    /**
     * Lookups use the stored key. "w:val" finds an attribute written as "ns0:val" in the
     * wordprocessingml namespace, and "ns0:val" finds nothing.
     */
    public boolean contains(String qName) {
        return values.containsKey(qName);
    }

    public String get(String qName) {
        return values.get(qName);
    }

    /**
     * Counts keys after merging, so it can be smaller than the number of attributes read. keyAt
     * and valueAt range over this count.
     */
    public int size() {
        return values.size();
    }

    public String keyAt(int i) {
        // Index order follows HashMap iteration, not the attribute order in the document. The
        // index must be in the range 0 to size()-1.
        buildEntries();
        return (String) entries[i].getKey();
    }

    /**
     * Shares the array with keyAt, so valueAt(i) is the value of keyAt(i).
     */
    public String valueAt(int i) {
        buildEntries();
        return (String) entries[i].getValue();
    }

    private void buildEntries() {
        if (entries == null)
            entries = values.entrySet().toArray(new Map.Entry[size()]);
    }

}
