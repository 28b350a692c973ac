package net.evsavo.format.image;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.evsavo.document.Document;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.graphics2D.Graphics2DOutputBuilder;
import net.evsavo.xmlreport.ProcessImage;

/**
 * Builds image output from a Document, one image per rendered page.
 */
public class ImageOutputBuilder extends Graphics2DOutputBuilder
{
  private List<byte[]> images;
  private String formatName;
  private int formatCode;
  private int dpi;

  /**
   * Null entries mark unsupported codes, so a format code must index a non-null name. For example,
   * 1 is "png" and 12 is "eps".
   */
  public static final List<String> FORMAT_NAMES = Collections.unmodifiableList(Arrays.asList(null, "png", "jpg", "tif", "bmp", "gif", null, null, null, null, "svg", null, "eps"));

  /** The bitmap formats among FORMAT_NAMES, by format code. */
  public static final java.util.Map<Integer, String> BITMAP_FORMATS = java.util.Map.of(1, "png", 2, "jpg", 3, "tif", 4, "bmp", 5, "gif");

  /**
   * Create an ImageBuilder.
   *
   * @param wrDoc
   *          the document from the ProcessReport
   * @param process
   *          the image process that receives the generated pages
   * @param format
   *          number representing the export format, an index into FORMAT_NAMES
   * @param dpiSet
   *          the desired resolution in the images to be generated
   */
  public ImageOutputBuilder(Document wrDoc, ProcessImage process, int format, int dpiSet) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
    // The renderer is built before the format is checked, so an invalid format still constructs
    // one before the exception is thrown.
    super(wrDoc, process, new ImageRenderer(wrDoc, process));
    if (format < 0 || FORMAT_NAMES.size() <= format || FORMAT_NAMES.get(format) == null)
      throw new IllegalArgumentException("ImageOutput does not support format " + format);
    if (SystemWrapper.isAndroid())
      throw new UnsupportedOperationException("Printer output is not supported on Android (no java.awt.* support)");

    formatCode = format;
    formatName = FORMAT_NAMES.get(format);
    images = new ArrayList<byte[]>();
    // A dpi of zero or less falls back to the "default.drawing.dpi" property.
    dpi = (dpiSet > 0 ? dpiSet : process.getProperties().getInt("default.drawing.dpi"));

    // Fields must be set before reset, because the renderer reads the format code and dpi from
    // this builder when it sets up graphics.
    pageWriter.reset();
    super.writeDocumentInfo();
    // With deferred rendering, renderPendingPage is left to the caller.
    if (!wrDoc.getHeader().isRenderingDeferred())
      super.renderPendingPage();
  }

  /**
   * Get the type of image files created.
   *
   * @return number representing the export format, an index into FORMAT_NAMES
   */
  public int getFormatCode()
  {
    return formatCode;
  }

  /**
   * Get the type of image files created.
   *
   * @return type of image files created, one of FORMAT_NAMES.
   */
  public String getFormatName()
    {
    return formatName;
  }

  /**
   * @return the desired resolution in the images to be generated
   */
  public int getDpi()
  {
    return dpi;
  }

  /**
   * @return the generated images
   */
  public List<byte[]> getImages()
  {
    return images;
  }
}
