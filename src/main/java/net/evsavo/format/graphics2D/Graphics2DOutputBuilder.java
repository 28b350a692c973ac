/*
 * Page output builder for Graphics2D rendering. It hands the document, process and renderer to
 * PageOutputBuilder, then refuses to run on Android, where java.awt is unavailable.
 */
package net.evsavo.format.graphics2D;

import java.io.IOException;

import net.evsavo.document.Document;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.xmlreport.ProcessGraphics2D;

public class Graphics2DOutputBuilder extends PageOutputBuilder {


    public Graphics2DOutputBuilder(Document wrDoc, ProcessGraphics2D process, Graphics2DRenderer pageWriter) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        super(wrDoc, process, pageWriter);

        // The check comes after super, so PageOutputBuilder's constructor work has already run
        // when the exception is thrown.
        if (SystemWrapper.isAndroid()) {
            throw new UnsupportedOperationException("Graphics2D output is not supported on Android (no java.awt.* support)");
        }

    }
}
