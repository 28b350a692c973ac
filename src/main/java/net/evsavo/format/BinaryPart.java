package net.evsavo.format;

/**
 * A package part whose contents are held as raw bytes.
 */
public class BinaryPart extends OverrideContentType {
	private final byte[] bytes;

	public BinaryPart(String partName, String contentType, byte[] bytes) {
		super(partName, contentType);

		this.bytes = bytes;
	}

	public BinaryPart(BinaryPart src) {
		super(src);

		// The array is shared with the source, not copied, so changes to one show in the other.
		bytes = src.bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

}
