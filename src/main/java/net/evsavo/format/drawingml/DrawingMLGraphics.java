package net.evsavo.format.drawingml;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.env.DebugException2;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.image.ShapeRenderer;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The Drawing parts for Microsoft Word and Excel contain Drawings, but we'll
 * also use this class for the Diagram parts.
 * 
 */
public class DrawingMLGraphics {

	/**
	 * EMUs per inch.
	 */
	private final static float EMU_PER_INCH = 914400;

	// the theme of the drawing most recently rendered.
	private static Theme theme;

	/**
	 * @return the theme used in this rendering of a drawing.
	 */
	public static Theme getTheme() {
		return theme;
	}

	/**
	 * Render an drawing to a byte array.
	 * 
	 * @param elemDrawing
	 * @param docHeader the doc header where other document pieces are stored.
	 * @return data of the image.
	 * @throws IOException 
	 * @throws TinyException 
	 */
	public static byte[] render(ElementDrawing elemDrawing, DocHeader docHeader) throws IOException, TinyException {
		// We currently don't support drawings of any kind in Android.

		if (SystemWrapper.isAndroid()) {
			DebugException2.breakIfDebug();
			return null;
		}

		// A diagram-drawing part selects the Drawing path. Otherwise the element's own XML is
		// rendered as a Picture.
		ElementDrawing.DrawingFile file = findFile(elemDrawing, "application/vnd.ms-office.drawingml.diagramDrawing+xml");
		byte[] image;
		if (file == null) {
			// There is no diagram-drawing part, we need to process this as a
			// picture
			String xml = elemDrawing.getXml();

			Picture pict = new Picture(xml, docHeader);
			Picture.Shape shape = pict.getShape();
			if (shape != null) {
				// Pixel positions are multiplied by 15 after rounding. For example, 10.4 becomes
				// 10 and then 150.
				elemDrawing.setLeft(Math.round(shape.getX()) * 15);
				elemDrawing.setTop(Math.round(shape.getY()) * 15);
			}
			image = ShapeRenderer.renderPicture(pict, 1);
		} else {
			// Get the theme for this drawing. We need to do this before we
			// parse the diagram data.
			theme = Theme.parse(elemDrawing.getAlternateXml());

			byte[] contents = file.getContents();
			// Decoded as UTF-8.
			Drawing drawing = new Drawing(new String(contents, "UTF-8"));

			image = ShapeRenderer.renderDrawing(drawing, 1);
		}

		return image;
	}

	/**
	 * Find one of the files associated with the drawing.
	 * 
	 * @param elemDrawing
	 *            the drawing to check.
	 * @param ct
	 *            the content type.
	 * @return file, or null if it could not be found.
	 */
	private static ElementDrawing.DrawingFile findFile(ElementDrawing elemDrawing, String ct) {
		// The first file whose content type matches exactly wins. The loop resets file to null on
		// each miss, so no match returns null.
		List drawingFiles = elemDrawing.getFiles();
		Iterator it = drawingFiles.iterator();
		ElementDrawing.DrawingFile file = null;
		while (it.hasNext()) {
			file = (ElementDrawing.DrawingFile) it.next();
			String contentType = file.getContentType();
			if (contentType.equals(ct))
				break;
			else
				file = null;
		}
		return file;
	}

	/**
	 * Convert a value in EMUs into pixels.
	 * 
	 * @param v
	 *            the value to convert.
	 * @param dpi
	 *            rendered dpi to use.
	 * @return pixel value.
	 */
	public static float emuToPx(long v, int dpi) {
		// For example, 914400 EMU at 96 dpi gives 96 pixels, since one inch is 914400 EMU.
		return v / (EMU_PER_INCH / (float) dpi);
	}

	/**
	 * Read the dpi to be used for this job, from the report properties.
	 * 
	 * @return DPI.
	 */
	public static int getDPI() {
		// Reads default.drawing.dpi freshly on every call.
		ReportProperties props = new ReportProperties();
		return props.getInt("default.drawing.dpi");
	}
}
