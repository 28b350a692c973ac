package net.evsavo.util;

/**
 * Represents a bitmap (or other) image other than where the image data (pixels, vector, etc) is. This is used to create
 * a low memory version of the image for manipulation, holding on to how big it is, format, etc.
 *
 */
public class ImageInfo {
	private int sizeX;
	private int sizeY;
	private int dpiX;
	private int dpiY;
	/**
	 * Stored as given; this class never validates sizes, dpi or format, nor interprets the format
	 * value.
	 */
	private int format;

	/***
	 * Constructor. Takes the size of the image and the DPI to create the output image with.
	 *
	 * @param sizeX width
	 * @param sizeY height
	 * @param dpiX Horizontal DPI.
	 * @param dpiY Vertical DPI.
	 * @param format the image format
	 */
	public ImageInfo(int sizeX, int sizeY, int dpiX, int dpiY, int format) {
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.dpiX = dpiX;
		this.dpiY = dpiY;
		this.format = format;
	}

	/***
	 * Copy constructor. Takes another ImageInfo and creates a new object with the same values (except for the image data itself).
	 *
	 * @param src the ImageInfo to copy the values from.
	 */
	public ImageInfo(ImageInfo src) {
		// Reads src's fields directly, so a null src throws NullPointerException. Subclass data
		// such as FullImage bytes is not carried over.
		this.sizeX = src.sizeX;
		this.sizeY = src.sizeY;
		this.dpiX = src.dpiX;
		this.dpiY = src.dpiY;
		this.format = src.format;
	}

	public int getSizeX() {
		return sizeX;
	}
	public int getSizeY() {
		return sizeY;
	}
	public int getDpiX() {
		return dpiX;
	}
	public int getDpiY() {
		return dpiY;
	}
	public int getFormat() {
		return format;
	}
}
