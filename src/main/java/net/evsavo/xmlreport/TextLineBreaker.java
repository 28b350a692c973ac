package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.pdf.HyphenationHelper;
import net.evsavo.util.StringUtils;

/**
 * Used to iterate a set of text and determine line breaks.
 */
public abstract class TextLineBreaker {
    /**
     * Set either runs or text and fonts. If set runs, these are a list of FormatBase objects which
     * have either a font, followed by some text, or some text (which is using the last font).
     */
    public abstract void setRuns(ArrayList<TextFormats.FormatBase> runs);

    /**
     * Lazy work done here.
     */
    protected abstract void prepare() throws IOException, OutputLimitationException;

    /**
     * Measure the width of this text with this formatting. Used when hyphenating.
     *
     * @param tbl    text metrics of characters since formatting.
     * @param format the new formatting.
     * @return width between last formatting and new formatting.
     */
    protected abstract float measureWidth(TextMetrics tbl, TextFormats.FontFormat format) throws IOException, OutputLimitationException;

    /**
     * FontFormat and TextRun items mixed; each TextRun uses the most recent FontFormat before it.
     */
    protected ArrayList<TextFormats.FormatBase> runs;
    /**
     * Index of the next character to place; breakLine() advances it, so every call continues where
     * the last line ended.
     */
    protected int position;
    protected String fontName;
    protected String text;
    protected int length;
    /**
     * Width of each character in points, indexed by position in text; filled by prepare().
     */
    protected float[] charWidths;

    /**
     * @return fontName -- The name of the font
     */
    public String getFontName() {
        return fontName;
    }
    /**
     * @return the text of the runs.
     */
    public String getText() {
        return text;
    }

    /**
     * Return the current character position in the text.
     * @return position
     */
    public int getPosition() {
        return position;
    }

    /**
     * @return length -- The length of the text
     */
    public int getLength() {
        return length;
    }

    /**
     * Break the text into a line.
     *
     * @param width       in twips.
     * @param noCharOk    true if ok to return less then one word on the line.
     * @param hyphenation true to do hyphenation.
     * @return  metrics of what is on the line.
     * @throws IOException              if error getting image of character glyphs.
     * @throws OutputLimitationException if feature included that is not licensed.
     */
    public TextMetrics breakLine(int width, boolean noCharOk, boolean hyphenation) throws IOException, OutputLimitationException
    {
        // Called on every line so the character widths are ready before charWidths or text is
        // read.
        prepare();
        // Twips to points: 20 twips per point, so a width of 1440 gives 72.
        float wid = width / 20f;
        // Start of the line; stays there unless a split character or a hyphenation point moves it.
        int posRtn = position;
        // Start of this line; used to force at least one character and to rewind when nothing
        // fits.
        int posWs = position;
        float w = 0;

        TextMetrics tblAll = new TextMetrics();

        TextMetrics rtn = null;

        float widDash = 0f;

        // These restart at 0 on each call, so the first pass walks every run from the start and
        // finds the font in effect at the resume position.
        int offsetEndFormatOn = 0;
        int indexAfterTextAfterFormat = 0;
        TextFormats.FontFormat formatOn = null;

        // Hyphenation uses the default locale until a FontFormat is passed in this call.
        Locale locale = Locale.getDefault();

        while (position < length) {
            // move formatting pointer fwd to current char.
            formatOn = null;
            // Walk the runs until the offset reaches the current character; formatOn ends up as
            // the last FontFormat found, or null if none was passed this time.
            while( offsetEndFormatOn <= position && indexAfterTextAfterFormat < runs.size()) {
                TextFormats.FormatBase item = runs.get(indexAfterTextAfterFormat++);
                if (item instanceof TextFormats.FontFormat)
                    formatOn = (TextFormats.FontFormat)item;
                else {
                    TextFormats.TextRun tr = (TextFormats.TextRun)item;
                    offsetEndFormatOn += tr.getText().length();
                }
            }
            TextFormats.FontFormat formatStart = formatOn;
            if( formatStart != null ) {
                locale = formatStart.getLocale();
                // widDash is measured with the format that is active, so the hyphen width uses the
                // current font.
                widDash = measureWidth(tblAll, formatStart);
            }


            // charWidths must have an entry for every index below length.
            w += charWidths[position];

            char chOn = text.charAt(position);

            // Stops once the line is over width, but not on a space character, so trailing spaces
            // stay on the line. Unless noCharOk, at least one character is taken.
            if (w > wid && (noCharOk || position > posWs) && !Character.isSpaceChar(chOn))
                break;

            // The advance includes trailing spaces taken past the width.
            tblAll.setAdvance(w);
            tblAll.setCharacterCount(tblAll.getCharacterCount()+1);

            // Past this point the character belongs to the line.
            position++;
            // A split character sets a break point; rtn stores the metrics up to and including it.
            if( StringUtils.isSplitCharacter(chOn)) {
                // The break falls after the split character, so posRtn is the index that follows
                // it.
                posRtn = position;
                if (rtn == null)
                    rtn = new TextMetrics(tblAll);
                else
                    rtn.copyFrom(tblAll);
            }

        }
        // All the text fit, so the line is everything measured.
        if (position == length) {
            posRtn = position;
            rtn = tblAll;
        }
        else if (hyphenation && rtn != null) {
            // if can fit some of next word, process hyphenation.
            int posStartWord = text.lastIndexOf(' ', position) + 1;
            int posEndWord = text.indexOf(' ', posStartWord);
            // No space after the word means it runs to the end of the text.
            if( posEndWord == -1 )
                posEndWord = length;
            String word = text.substring(posStartWord, posEndWord);
            // Each entry is a count of characters from the word start, and entries are checked
            // from the last one back.
            int[] arr = HyphenationHelper.hyphenate(locale, word);
            // Tries hyphenation points from the last to the first, so the longest part that fits
            // is used.
            for( int index = arr.length-1; index >= 0; index-- ) {
                int entry = arr[index];
                if( posRtn + entry > position )
                    continue; // need to hyphenate more to get on line.
                // see if it will fit.
                float fWidTest = rtn.getAdvance() + widDash;
                // Adds the widths from the last break point through the chosen hyphen point, plus
                // the dash.
                for( int pos = posRtn; pos < posStartWord + entry; pos++ )
                    fWidTest += charWidths[pos];

                // The width includes the dash; the dash itself is recorded only as the hyphen
                // advance.
                if( fWidTest <= wid ) {
                    posRtn += entry;
                    // With an advance of 50, a dash of 3 and two characters of 10, the test is 73,
                    // the advance becomes 70 and the hyphen advance becomes 73.
                    rtn.setAdvance(fWidTest - widDash);
                    rtn.setCharacterCount(rtn.getCharacterCount() + entry);
                    rtn.setSoftHyphen(true);
                    rtn.setHyphenAdvance(rtn.getAdvance() + widDash);
                    break;
                }
            }
        }

        if (rtn == null) {
            // Nothing could be broken: with noCharOk the line is empty and position is reset;
            // otherwise the line takes everything measured.
            if (noCharOk) {
                // Nothing is taken, so the next call starts at the same character.
                position = posWs;
                rtn = new TextMetrics();
            }
            else
                rtn = tblAll;
        }
        else {
            // Characters measured after the break are measured again on the next line.
            position = posRtn;
        }

        return rtn;
    }

    /**
     * Measure the width of a range of characters.
     *
     * @param posMin position in (character) to measure.
     * @param posMax position out (1 after final character) to measure.
     * @return number of twips in the text.
     * @throws IOException              if error getting image of character glyphs.
     * @throws OutputLimitationException if feature included that is not licensed.
     */
    public int measureRange(int posMin,  int posMax) throws IOException, OutputLimitationException
        {
        // An empty range returns 0 without calling prepare().
        if( posMin == posMax )
            return 0;
        // If posMin is greater than posMax, the loop does not run and the result is 0.
        prepare();
        float w = 0;
        for( int posOn = posMin; posOn < posMax; posOn++ )
            w += charWidths[posOn];
        // Points back to twips, with the fraction dropped: 3.6 points gives 72.
        return (int)(w * 20.0);
        }
}
