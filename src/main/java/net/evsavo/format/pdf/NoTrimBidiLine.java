/*
 * Bidirectional line breaker whose right-trim methods return the end index unchanged, so trailing
 * whitespace stays in each line.
 */
package net.evsavo.format.pdf;

import com.itextpdf.text.pdf.BidiLine;

public class NoTrimBidiLine extends BidiLine
{
    public int trimRight(int startIdx, int endIdx)
    {
        return endIdx;
    }

    public int trimRightEx(int startIdx, int endIdx)
    {
        return endIdx;
    }
}
