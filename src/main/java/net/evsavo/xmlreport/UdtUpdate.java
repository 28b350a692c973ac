package net.evsavo.xmlreport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;

/**
 * A class representing a user defined tag body item that needs to be updated. It uniquely identifies the item by the guid, and
 * has the updated item.
 */
public class UdtUpdate {
    private String guid;

    /**
     * @param guid The unique identifier for the user-defined tag item.
     */
    protected UdtUpdate(String guid) {
        this.guid = guid;
    }

    /**
     * @return The unique identifier for the user-defined tag item.
     */
    public String getGuid() {
        return guid;
    }

    /**
     * A user-defined tag item holding a document body.
     */
    public static class Doclet extends UdtUpdate {
        /**
         * Filled in by factory from the item's name attribute after construction, because the
         * constructor takes only the guid and the body.
         */
        public String name;
        private byte[] file;

        /**
         * @param guid    The unique identifier for the user-defined tag item.
         * @param newFile The updated body of the document.
         */
        public Doclet(String guid, byte[] newFile) {
            super(guid);
            file = newFile;
        }

        /**
         * @return The updated body of the document.
         */
        public byte[] getFile() {
            return file;
        }
    }

    /**
     * A user-defined tag item for a variable.
     */
    public class Variable extends UdtUpdate {
        /**
         * @param guid The unique identifier for the user-defined tag item.
         */
        public Variable(String guid) {
            super(guid);
        }
    }

    /**
     * A user-defined tag item for a datasource.
     */
    public class Datasource extends UdtUpdate {
        /**
         * @param guid The unique identifier for the user-defined tag item.
         */
        public Datasource(String guid) {
            super(guid);
        }
    }

    /**
     * Retrieves all the UDTs in the rdlx.
     *
     * @param rdlxFile The rdlx document to pull the updates from.
     * @return An array of UDTs from the rdlx file.
     * @throws TinyException This is thrown if there is an error reading the rdlx document.
     */
    public static Doclet[] factory(InputStream rdlxFile) throws TinyException {
        // Every element at user-defined-tags/items/item becomes one Doclet, in document order; the
        // whole stream is parsed before any item is built.
        XmlDocument doc = XmlDocument.parse(rdlxFile);
        List udts = new ArrayList();
        XmlNodeList list = doc.selectNodes("user-defined-tags/items/item");
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            XmlElement2 element = (XmlElement2) it.next();
            String guid = element.getAttributeValue("guid");
            String uue = element.selectValue("./body");
            String name = element.getAttributeValue("name");

            // The body element holds Base64 text, so the stored file is the decoded bytes, not the
            // text itself.
            Doclet podItem = new Doclet(guid, Base64Encoder.decode(uue.getBytes()));
            podItem.name = name;
            udts.add(podItem);
        }

        // Returns an empty array, not null, when no item matches the path.
        return (Doclet[]) udts.toArray(new Doclet[udts.size()]);
    }
}
