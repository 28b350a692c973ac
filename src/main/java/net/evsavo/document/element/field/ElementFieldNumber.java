package net.evsavo.document.element.field;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.word.NumberingFormat;
import net.evsavo.env.DebugException2;

/**
 * Used for all number (such as page number) fields. Element type: field-number
 */
public abstract class ElementFieldNumber extends ElementField {
    // number format: arabic (default), roman (lower and upper), alphabetic (lower and upper), or CUSTOM_FORMAT
    protected int numFormat = 2;
    // number format using the DecimalFormat pattern
    public static final int CUSTOM_FORMAT = -1;
   private String pattern;
    /**
     * One DecimalFormat is shared by all instances. formatNumber changes its pattern before each
     * use, so it locks the formatter while setting the pattern and formatting.
     */
    private static DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance();

    /**
     * Create an ElementFieldNumber.
     * @param isSimple  true if created from a simple field
     * @param instruction   instruction code inside the field brackets.
     */
    protected ElementFieldNumber(boolean isSimple, String instruction, ListBody body) {
        super(isSimple, null, instruction, body);

        final String[] items = splitCommand(this.instruction);
        for (int ind = 1; ind < items.length; ind++) {
            if (items[ind].equals("\\*")) {
                // A trailing \* with no format stops parsing, and any switches after it are never
                // read.
                if (ind == items.length - 1) {
                    DebugException2.breakIfDebug();
                    return;
                }
                ++ind;

                //* MERGEFORMAT
                //  Preserves: formatting during updates
                //    * arabic, Arabic
                //      Formats the result as Arabic numerals.
                //    * alphabetic
                //      Formats:a,b,c,d,...
                //    * ALPHABETIC
                //      Formats:A,B,C,D,...
                //    * roman
                //      Formats: i, ii, iii, iv, ...
                //    * ROMAN, Roman
                //      Formats: I, II, III, IV, ...
                if (items[ind].equals("MERGEFORMAT")) {
                    // leave as is
                } else if (items[ind].equals("arabic") || items[ind].equals("Arabic")) {
                    numFormat = 2;
                } else if (items[ind].equals("roman")) {
                    numFormat = 5;
                } else if (items[ind].equals("ROMAN") || items[ind].equals("Roman")) {
                	numFormat = 8;
                } else if (items[ind].equals("alphabetic")) {
                	numFormat = 4;
                } else if (items[ind].equals("ALPHABETIC")) {
                	// Unknown \* names keep the current format.
                	numFormat = 7;
                }
            } else if (items[ind].startsWith("\\#")) {
                // \# numeric picture: the next item (or this one if it is the last) is used as the DecimalFormat pattern.
                if (ind < items.length - 1)
                    ++ind;
                pattern = items[ind];
                numFormat = CUSTOM_FORMAT;
            }
        }
    }

    /**
     * Copy Constructor
     * @param src ElementField to use as the base.
     */
    protected ElementFieldNumber(ElementFieldNumber src, int copyMode) {
        super(src, copyMode);
        numFormat = src.numFormat;
        pattern = src.pattern;
    }

    public String getPattern() {
        return pattern;
    }
    /**
     * Returns numFormat
     * @return numFormat.
     */
    public int getNumFormat() {
        return numFormat;
    }

    protected String formatNumber(int num) {
        if (numFormat != CUSTOM_FORMAT)
            return NumberingFormat.formatNumber(numFormat, num);
        // Resets the pattern on the shared formatter on every call.
        synchronized (decimalFormat) {
            decimalFormat.applyPattern(pattern);
            return decimalFormat.format(num);
        }
    }

    /**
     * Returns true if this is an element containing text (ElementText, ElementChar or ElementField(Field)).
     * @return true if this is an element containing text.
     */
    public boolean isTextElement() {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementFieldNumber))
            return false;
        if (!super.equals(obj))
            return false;
        // equals and hashCode use numFormat but not the \# pattern. Two custom-format fields with
        // different patterns can therefore be equal.
        return ((ElementFieldNumber)obj).numFormat == numFormat;
    }

    /**
     * Returns a hashCode based on the entire contents of the element. All numeric values (ints/etc) which
     * are identical will produce the same hashCode (exception: x,y coords are not considered).
     * I.e., if a.equals(b), then a.hashCode() == b.hashCode().
     *
     * If this is not correctly implemented, some functions (including Map.containsValue()) will fail.
     *
     * @return a hashCode based on the entire contents of the element.
     */
    @Override
    public int hashCode() {
        return super.hashCode() ^ numFormat;
    }

    /**
     * Returns a brief, human-friendly string describing the this object.
     * <p/>
     * Subclasses override this as needed.
     *
     * @return a brief, human-friendly string describing the this object.
     */
    @Override
    public String toString() {
        return super.toString() + ", numFmt:" + numFormat;
    }

}
