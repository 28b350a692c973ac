/*
 * Holds an ordered, in-memory list of package relationships that can be built up, searched by id,
 * type or target path, and written out as an XML document whose root carries the relationships
 * namespace declaration. Lookups scan the list in insertion order and return the first hit, or
 * null when nothing matches. Path lookups treat backslashes as slashes and accept a target that is
 * a trailing path segment of a stored one, optionally ignoring short file extensions.
 */
package net.evsavo.format;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.XmlAttribute2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

/**
 * Relationship list in an Office 07 ZIP file.
 */
@javax.xml.bind.annotation.XmlRootElement(name="Relationships")
public class Relationships extends BaseXmlProperty implements Serializable, Iterable<Relationship> {
    /**
     * Keeps insertion order, which is also the order of the serialized Relationship elements;
     * duplicates are allowed.
     */
    @javax.xml.bind.annotation.XmlElement(name="Relationship")
    private List<Relationship> relationships;

    /**
     * Constructor.
     *
     */
    public Relationships() {
         super();
        relationships = new ArrayList<Relationship>();
    }

    static final XmlAttribute2 nsDecl = new XmlAttribute2("xmlns", "http://schemas.openxmlformats.org/package/2006/relationships");

    /**
     * Copy Constructor.
     *
     * @param src the relationship list being copied.
     */
	public Relationships(Relationships src) {
        // Copies the list but not its entries: both objects then share the same Relationship
        // instances, while adding to or clearing one list leaves the other unchanged.
        relationships = new ArrayList<Relationship>(src.relationships);
	}

    public int size() {
        return relationships.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public int countByType(String type) {
        int count = 0;
        for(Relationship r : this) {
            if (r.getType().equals(type))
                count++;
        }
        return count;
    }

    public Relationship addRelationship(String type, String target) {
        return addRelationshipWithMode(type, target, Relationship.NULL_VALUE);
    }

    public Relationship addRelationshipWithMode(String type, String target, String targetMode) {
        // The id comes from the current count alone, e.g. with two entries already present the new
        // one is rId3.
        final String id = "rId" + (size() + 1);
        Relationship r = new Relationship(id,type,target, targetMode);
        add(r);
        return r;
    }

    public void add(Relationship rel) {
        relationships.add(rel);
    }

    public void addAll(Relationships p) {
        for(Relationship r : p) {
            add(r);
        }
    }

    public Relationship getById(String id) {
        for (Relationship rel : this) {
            if (rel.getId().equals(id)) return rel;
        }
        return null;
    }

    public Relationship getByType(String type) {
        for (Relationship rel : this) {
            if (rel.getType().equals(type)) return rel;
        }
        return null;
    }

    public Relationship getByTarget(String target) {
        // Example: the lookup "media\image1.png" becomes "media/image1.png", a tail of
        // "word/media/image1.png"; pos is 21 - 16 - 1 = 4, which holds '/', so that entry matches.
        target = target.replace("\\", "/").trim();
        for (Relationship relOn : relationships) {
            // check if target is a tail of relationship
            String relTarget = relOn.getTarget().replace("\\", "/").trim();
            if (relTarget.endsWith(target)) {
                int pos = relTarget.length() - target.length() - 1;
                // The tail must begin at a path boundary: "myimage1.png" ends with "image1.png",
                // but pos 1 holds 'y', so the entry is skipped and the scan goes on. An exact
                // match gives pos -1 and is accepted.
                if (pos > 0 && relTarget.charAt(pos) != '/') {
                    DebugException2.breakIfDebug();
                    continue;
                }
                return relOn;
            }
        }
        return null;
    }

    public Relationship getByTargetIgnoringExt(String target, boolean ignoreExt) {
        if (!ignoreExt)
            return getByTarget(target);
        target = target.replace("\\", "/").trim();
        // The lookup target is cut at its first dot when that dot is at most five characters from
        // the end, e.g. "image1.png" (length 10, dot at 6) becomes "image1".
        int lastDot = target.indexOf('.');
        if (lastDot >= 0 && target.length()- lastDot <= 5) {
            target = target.substring(0, lastDot);
        }
        for (Relationship relOn : relationships) {
            // check if target is a tail of relationship
            String relTarget = relOn.getTarget().replace("\\", "/").trim();
            // Stored targets are cut at their last dot under the same five-character limit, then
            // matched with the same boundary rule as getByTarget.
            lastDot = relTarget.lastIndexOf('.');
            if (lastDot >= 0 && relTarget.length()- lastDot <= 5) {
                relTarget = relTarget.substring(0, lastDot);
            }
            if (relTarget.endsWith(target)) {
                int pos = relTarget.length() - target.length() - 1;
                if (pos > 0 && relTarget.charAt(pos) != '/') {
                    DebugException2.breakIfDebug();
                    continue;
                }
                return relOn;
            }
        }
        return null;
    }

    public void clear() {
        relationships.clear();
    }

    /**
     * Wraps an ArrayList iterator taken when this iterator is created, so adding to the list
     * during a for-each loop makes the next call to next throw ConcurrentModificationException;
     * remove deletes from the backing list.
     */
    private class RelIterator implements Iterator {
        Iterator<Relationship> delegate = relationships.iterator();

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        public Relationship nextRelationship() {
            return delegate.next();
        }

        @Override
        public void remove() {
            delegate.remove();
        }

        @Override
        public Object next() {
            return nextRelationship();
        }
    }

    @Override
    public Iterator<Relationship> iterator() {
        return new RelIterator();
    }

    /**
     * Convert the relationships into an xml document.
     */
    public XmlDocument toXml() {
        XmlDocument doc = XmlDocument.parse(String.format("<Relationships %s=\"%s\"/>", nsDecl.getQualifiedName(), nsDecl.getValue()));
        XmlElement2 root = doc.getRoot();
        root.addAttributeChecked(nsDecl.getQualifiedName(), nsDecl.getValue());
        // Each relationship's own XML root is appended as a child of the root, in list order.
        for (Relationship rel : this) {
            root.appendChild(rel.toXml().getRoot());
        }
        return doc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Relationships that = (Relationships) o;

        // The comparison depends on order, so the same relationships in a different order are not
        // equal; hashCode uses the same list, so the two stay consistent.
        if (!relationships.equals(that.relationships)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return relationships.hashCode();
    }
}
