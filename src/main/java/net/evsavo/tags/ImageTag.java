/*
 * Image output tag built on OutTag that forces its type to BITMAP and derives its XML type, direct
 * or indirect, from reference-type. Only the indirect form sets up a connection string.
 */
package net.evsavo.tags;

import java.util.Map;

public class ImageTag extends OutTag {

    public static final String PROP_REFERENCE = "reference-type";
    public static final String DIRECT = "direct";
    public static final String INDIRECT = "indirect";

    ImageTag(ImageTag src) {
        super(src);
    }

    public ImageTag(Map map, boolean selfContained, boolean ignoreErrors) throws TagException {
        super(map, selfContained, ignoreErrors);
        // The type is set after the OutTag constructor runs, so any type given in the map is
        // overwritten.
        attributes.put("type", "BITMAP");
        if (getXmlType() == IMAGE_INDIRECT) {
            handleConnectionString();
        }
    }

    @Override
    public ImageTag duplicate(int copyProps, int copyBody)
        {
        return new ImageTag(this);
        }

    @Override
    public String tagNodeName()
       {
         return "Image";
       }

    @Override
    public String toText(boolean obfuscatePasswords) throws TagException {
        // The type code follows getXmlType, so the same tag renders differently once
        // reference-type changes.
        return toTagText("<wr:imageBitmap", getXmlType(), true, obfuscatePasswords);
    }

    @Override
    public String toDisplay(int type) {
        return toDisplay(type, "[imageBitmap]");
    }

    @Override
    public int getXmlType() {
        // An absent reference-type or exactly "direct" gives IMAGE_DIRECT; any other value, such
        // as "indirect" or "Direct", gives IMAGE_INDIRECT.
        if(containsAttribute(PROP_REFERENCE)) {
           if(!getAttribute(PROP_REFERENCE).equals(DIRECT)) {
              return IMAGE_INDIRECT;
           }
        }
        return IMAGE_DIRECT;
    }

    @Override
    public String toString() {
        return "<wr:imageBitmap ... />";
    }

    /**
     * Return the text representation of this tag as it should be embedded in an object, reduced to the object
     * attributes.
     *
     * @return string representing this tag with only its object attributes
     */
    @Override
    public String textTagInObject() {
       // The reduction works on a new tag built from this one rather than on this tag.
       ImageTag tag = new ImageTag(this);
       tag.reduceToObjectAttributes();
       return tag.getFullTag();
    }
}
