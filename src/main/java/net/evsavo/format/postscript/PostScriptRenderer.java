package net.evsavo.format.postscript;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xmlgraphics.java2d.GraphicContext;

public class PostScriptRenderer extends net.evsavo.format.graphics2D.Graphics2DRenderer {
    private net.evsavo.xmlreport.ProcessPostScript process;
    private net.evsavo.document.element.ElementSection section;

    /**
     * Creates a renderer.
     *
     * @param wrDoc   the parsed Evsavo document.
     * @param out     the output stream.
     * @param process the settings/parameters controlling the run.
     * @throws IOException if there is I/O problem reading the template.
     */
    public PostScriptRenderer(net.evsavo.document.Document wrDoc, OutputStream out, net.evsavo.xmlreport.ProcessPostScript process) throws IOException {
        super(wrDoc, process);
        this.process = process;
        section = wrDoc.getHeader().getSection();

        // Page size in points comes from the first section; reset() updates it for later pages.
        int width = (int) net.evsavo.util.UnitConverter.twipsToPoints(section.getPaperWidth().getValue());
        int height = (int) net.evsavo.util.UnitConverter.twipsToPoints(section.getPaperHeight().getValue());

        PsGraphics psGraphics = new PsGraphics(false, out, width, height);
        GraphicContext ctx = new GraphicContext();

        psGraphics.setGraphicContext(ctx);


        // The renderer draws in twips, so this scale must be applied before anything is drawn. For
        // example, 1440 twips becomes 72 points.
        graphics = psGraphics;
        {
            // scale from twips (1440 per inch) to points (72 per inch)
            float scaleTwipsToPoints = 1 / 20f;
            java.awt.geom.AffineTransform scaleToEmus = java.awt.geom.AffineTransform.getScaleInstance(scaleTwipsToPoints, scaleTwipsToPoints);
            graphics.transform(scaleToEmus);
        }

        graphics.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(java.awt.RenderingHints.KEY_FRACTIONALMETRICS, java.awt.RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
    }

    /**
     * Output is buffered inside the PostScript graphics until finish, so this always returns
     * false.
     */
    @Override
    public boolean isEmpty() {
        //Is not rendering anything until flush so can't tell
        return false;
    }

    /**
     * Terminates the rendering job.
     *
     * @throws IOException if there is an error writing to the output stream.
     */
    @Override
    public void flush() throws IOException {
        ((org.apache.xmlgraphics.java2d.ps.PSDocumentGraphics2D) graphics).finish();
    }

    @Override
    public void reset() throws IOException {
        // Starts a new page first and then resizes it using the builder's current section, so each
        // section keeps its own paper size.
        PsGraphics psGraphics = (PsGraphics) graphics;
        psGraphics.nextPage();
        PostScriptOutputBuilder iob = (PostScriptOutputBuilder) outputBuilder;
        section = iob.getSection();
        int width = (int) net.evsavo.util.UnitConverter.twipsToPoints(section.getPaperWidth().getValue());
        int height = (int) net.evsavo.util.UnitConverter.twipsToPoints(section.getPaperHeight().getValue());
        psGraphics.setSize(width, height);
    }

    /**
     * Writes the text straight into the PostScript stream with no escaping or validation.
     */
    public void writeCommand(String command) throws IOException {
        ((org.apache.xmlgraphics.java2d.ps.PSDocumentGraphics2D) graphics).getPSGenerator().writeln(command);
    }

    private class PsGraphics extends org.apache.xmlgraphics.java2d.ps.PSDocumentGraphics2D {
        /**
         * Copy constructor
         *
         * @param gc the graphics to copy
         */
        public PsGraphics(org.apache.xmlgraphics.java2d.ps.PSDocumentGraphics2D gc) {
            super(gc);
        }

        /**
         * Construct a new PSGraphics2D for generating a document containing
         * PostScript code.
         *
         * @param textAsShapes set to true so that text will be rendered using vector
         *                     graphics instead of using text operators.
         * @param out          OutputStream to PostScript file to be generated
         * @param width        minimum width of the document
         * @param height       minimum height of the document
         * @throws IOException Thrown if an error occurred writing the stream
         *                     header
         */
        public PsGraphics(boolean textAsShapes, OutputStream out,
                          int width, int height)
                throws IOException {
            super(textAsShapes, out, width, height);
        }

        /**
         * Construct a new PSGraphics2D for generating a PostScript DOM
         *
         * @param textAsShapes set to true so that text will be rendered using vector
         *                     graphics instead of using text operators.
         */
        public PsGraphics(boolean textAsShapes) {
            super(textAsShapes);
        }

        /**
         * Overwrites the inherited page dimensions, given in points, for pages started after this
         * call.
         */
        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
