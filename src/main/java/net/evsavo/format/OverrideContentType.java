/*
 * Content-type entry keyed by a part name, with kind Override and key label PartName. BinaryPart
 * extends it to carry raw bytes. The copy constructor shares the source's name and type strings.
 */
package net.evsavo.format;

/**
 * A content type override entry.
 */
public class OverrideContentType extends ContentTypeEntry {
    public OverrideContentType(String partName, String contentType) {
        super(partName, contentType);
    }

	public OverrideContentType(OverrideContentType src) {
		super(src);
	}

	@Override
    public String getKind() {
        return "Override";
    }

    @Override
    public String getKeyLabel() {
        return "PartName";
    }

    public String getPartName() {
        return getValue();
    }
}
