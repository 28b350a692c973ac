package net.evsavo.util;

/**
 * Represents an image together with its data. The actual data (pixels for a bitmap) is in a byte[].
 *
 * @see ImageInfo
 *
 */
public class FullImage extends ImageInfo {
	/**
	 * Stored as passed in, not copied, so later changes to the caller's array show through
	 * getData.
	 */
	private byte[] imageData;

	/***
	 * Constructor. Takes the data itself (not TIF containing it, and not file with TIF in it - just the TIF, BMP, etc
	 * data).
	 *
	 * @param format the image format
	 * @param imageData the (TIF, BMP, etc) data itself.
	 */
	public FullImage(int sizeX, int sizeY, int dpiX, int dpiY, int format, byte[] imageData) {
		super(sizeX, sizeY, dpiX, dpiY, format);
		this.imageData = imageData;
	}

	/***
	 * Constructor. Takes the data itself (not TIF containing it, and not file with TIF in it - just the TIF, BMP, etc
	 * data).
	 *
	 * @param imageInfo the ImageInfo class from which the non-data image info (size, dpi, format) will be used to set this.
	 * @param imageData the (TIF, BMP, etc) data itself.
	 */
	public FullImage(ImageInfo imageInfo, byte[] imageData) {
		// Takes only size, dpi and format from imageInfo; a FullImage passed here does not share
		// its bytes.
		super(imageInfo);
		this.imageData = imageData;
	}

	public byte[] getData() {
		return imageData;
	}
}
