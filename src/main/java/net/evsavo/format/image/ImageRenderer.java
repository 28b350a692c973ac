package net.evsavo.format.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import net.evsavo.document.Document;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.graphics2D.BitmapConverter;
import net.evsavo.format.graphics2D.Graphics2DRenderer;
import net.evsavo.xmlreport.ProcessImage;

import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.java2d.ps.EPSDocumentGraphics2D;

public class ImageRenderer extends Graphics2DRenderer
{
  ProcessImage process;
  private BufferedImage bitmapImage;
  private ByteArrayOutputStream buffer;
  private ElementSection section;

  public ImageRenderer(Document wrDoc, ProcessImage process) throws IOException
  {
    super(wrDoc, process);
    this.process = process;

  }

  private void setupGraphics() throws IOException
  {
    // Rebuilds the drawing surface for the current section's page size, given in twips.
    ImageOutputBuilder iob = (ImageOutputBuilder) outputBuilder;

    section = iob.getSection();
    int width = section.getPaperWidth().getValue();
    int height = section.getPaperHeight().getValue();
    // Bit 1 of renderExtent limits output to the area inside the margins.
    if ((renderExtent & 1) != 0)
    { // only the area inside the margins
      width -= section.getMarginLeft() + section.getMarginRight();
      height -= section.getMarginTop() + section.getMarginBottom();
    }

    // EPS is written as vector graphics, every other format as a bitmap
    switch(iob.getFormatCode()) {
      case 12: // eps
        EPSDocumentGraphics2D epsGraphics = new EPSDocumentGraphics2D(false);
        epsGraphics.setGraphicContext(new GraphicContext());
        // scale from twips to points
        float scaleTwipsToPoints = (1f/20f);
        AffineTransform scaleToEmus = AffineTransform.getScaleInstance(scaleTwipsToPoints, scaleTwipsToPoints);
        epsGraphics.transform(scaleToEmus);
        buffer = new ByteArrayOutputStream();
        // The EPS page size is in points, twips / 20. For example, 12240 twips gives 612 points.
        epsGraphics.setupDocument(buffer, width / 20, height / 20);
        graphics = epsGraphics;
        break;
      default: // bitmap formats
          int dpi = iob.getDpi();
          // Twips become pixels at 1440 per inch, with at least one pixel. For example, 12240
          // twips at 96 dpi gives 816 pixels.
          int pixelsWidth = Math.max(1, width * dpi / 1440);
          int pixelsHeight = Math.max(1, height * dpi / 1440);
          bitmapImage = new BufferedImage(pixelsWidth, pixelsHeight, BufferedImage.TYPE_INT_ARGB);
          graphics = bitmapImage.createGraphics();
          // bitmap needs to be in correct dpi - so scale from twips to pixels at requested DPI
          float scaleEmusToPixels = (float)dpi / 1440f;
          scaleToEmus = AffineTransform.getScaleInstance(scaleEmusToPixels, scaleEmusToPixels);
          graphics.transform(scaleToEmus);
          graphics.setColor(Color.black);
    }


    if (iob.getFormatCode() != 12) {
      graphics.setBackground(Color.white);
      // The fill rectangle is in twips because the scale transform is already applied.
      graphics.clearRect(0, 0, width, height);
    }
    if ((renderExtent & 1) != 0)
    {
      // Shifts the origin so that content at the margin edge lands at 0,0.
      graphics.translate(-section.getMarginLeft(), -section.getMarginTop());
    }

    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
  }

	private void writeOutput() throws IOException
  {
    ImageOutputBuilder iob = (ImageOutputBuilder) outputBuilder;

    // Appends the finished page to the builder's image list.
    switch(iob.getFormatCode()) {
      case 12: // eps
        ((EPSDocumentGraphics2D) graphics).finish();
        buffer.flush();
        ((ImageOutputBuilder) outputBuilder).getImages().add(buffer.toByteArray());
        buffer.close();
        buffer = null;
        break;
      default:
        ByteArrayOutputStream bitmap = new ByteArrayOutputStream();
        // Bit 4 of renderExtent converts the bitmap before it is saved.
        if ((this.process.getRenderExtent() & 4) != 0)
        {
          bitmapImage = BitmapConverter.convert(bitmapImage);
        } // end if

        // The first attempt passes 2 and keeps alpha. If it fails, the image is flattened onto
        // white and saved again with 1. Only a second failure throws.
        if (!ImageHandler.saveAsBitmap(bitmapImage, iob.getFormatName(), iob.getDpi(), 2, bitmap))
        {
          // If saving with alpha failed, retry with an opaque RGB image on white.
          bitmap.close();
          bitmap = new ByteArrayOutputStream();
          BufferedImage rgbImage = new BufferedImage(bitmapImage.getWidth(), bitmapImage.getHeight(), BufferedImage.TYPE_INT_RGB);
          drawImageOn(rgbImage, bitmapImage, Color.WHITE);
          if (!ImageHandler.saveAsBitmap(rgbImage, iob.getFormatName(), iob.getDpi(), 1, bitmap))
          {
            throw new IOException("Cannot write Graphics2D object to stream in the format " + iob.getFormatName());
          } // end if
        } // end if

        bitmap.flush();
        ((ImageOutputBuilder) outputBuilder).getImages().add(bitmap.toByteArray());
        bitmap.close();
    } // end switch
  } // end method writeOutput()

  /**
   * Set the DPI (dots per inch) on an image. This goes in and pokes
   * values in the header of the image itself.
   *
   * @param metadata
   *          metadata of image
   * @param dpi
   *          new resolution
   */
  public static void setDpi(IIOMetadata metadata, int dpi)
      throws IIOInvalidTreeException
  {
    // 25.4 mm per inch. The standard pixel size is millimetres per dot, as the TIFF writer reads
    // it; the JDK's PNG writer reads it as dots per millimetre, and its JPEG writer writes
    // 1 / (10 * size) dots per centimetre.
    String format = metadata.getNativeMetadataFormatName();
    double pixelSize = "javax_imageio_png_1.0".equals(format) ? dpi / 25.4 : "javax_imageio_jpeg_image_1.0".equals(format) ? 0.254 / dpi : 25.4 / dpi;

    IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
    horiz.setAttribute("value", Double.toString(pixelSize));

    IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
    vert.setAttribute("value", Double.toString(pixelSize));

    IIOMetadataNode dim = new IIOMetadataNode("Dimension");
    dim.appendChild(horiz);
    dim.appendChild(vert);

    IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
    root.appendChild(dim);

    metadata.mergeTree("javax_imageio_1.0", root);
  }

  public static void fillBackground(BufferedImage image, Color color) {
    Graphics2D g = image.createGraphics();
    g.drawImage(image, 0, 0, color, null);
  }

  public static void drawImageOn(BufferedImage rgbImage, BufferedImage image, Color color) {
    Graphics2D g = rgbImage.createGraphics();
    g.drawImage(image, 0, 0, color, null);
	}

	@Override
	public void flush() throws IOException {
		// Pages switched off in renderPages are drawn but never written.
		if (isPageEnabled()) {
			writeOutput();
		}

		// Every image collected so far is copied to the process pages.
		for (byte[] bitmap : ((ImageOutputBuilder) outputBuilder).getImages()) {
			process.getPages().add(bitmap);
		}
	}

	@Override
	public void reset() throws IOException {
		// Writes the previous page, if one was drawn, before setting up a fresh surface. On the
		// first call graphics is null, so nothing is written.
		if (graphics != null && isPageEnabled())
			writeOutput();

		setupGraphics();
	}

	/**
	 * @return <code>true</code> this page should be rendered/saved to stream.
	 */
	private boolean isPageEnabled() {
		if (renderPages == null)
			return true;

		// Pages beyond the end of the renderPages array count as enabled.
		if (outputBuilder.pageNumber >= renderPages.length)
			return true;

		return renderPages[outputBuilder.pageNumber];
	}

  /**
   * @return <code>false</code> - every page rendered here counts as not empty.
   */
  @Override
  public boolean isEmpty() {
    return false;
  }
}
