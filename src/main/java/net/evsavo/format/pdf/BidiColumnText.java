/*
 * Lets a caller swap the bidirectional line breaker used by the column-text layout, for example
 * for a NoTrimBidiLine that keeps trailing spaces.
 */
package net.evsavo.format.pdf;

import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;

public class BidiColumnText extends ColumnText
{
    public BidiColumnText(PdfContentByte canvas)
    {
        super(canvas);
    }

    public void setBidiLine(NoTrimBidiLine bidiLine)
    {
        this.bidiLine = bidiLine;
    }
}
