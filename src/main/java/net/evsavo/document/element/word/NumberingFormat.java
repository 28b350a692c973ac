/*
 * Immutable number-format code with conversions between attribute names, internal FORMAT_
 * constants and a separate set of numeric type codes handled by toNumberFormatId and getTypeCode.
 * formatNumber renders a counter value in the chosen style through the static toLetters, toRoman
 * and toArabicAbjad helpers, and its static overload takes a FORMAT_ code directly. Formats
 * without a renderer of their own, including bullet, none and the default code, fall back to plain
 * decimal digits. equals and hashCode depend on the code alone.
 */
package net.evsavo.document.element.word;

import java.io.Serializable;

import net.evsavo.env.DebugException2;

/**
 * valid values for number formats: "decimal", "decimalZero", "bullet", "lowerLetter", "lowerRoman", "none", "upperLetter",
 * "upperRoman", "arabicAbjad"
 */
public final class NumberingFormat implements Serializable {

    public NumberingFormat(int value) {
        this.value = value;
    }

    public NumberingFormat(String type) {
        // Names must match exactly; an unknown name gives FORMAT_DEFAULT, which getName reports as
        // "decimal" and formatNumber prints as digits.
        if (type.equals("decimal"))
            this.value = FORMAT_DECIMAL;
        else if (type.equals("decimalZero"))
            this.value = FORMAT_DECIMAL_ZERO;
        else if (type.equals("bullet"))
            this.value = FORMAT_BULLET;
        else if (type.equals("lowerLetter"))
            this.value = FORMAT_LOWER_LETTER;
        else if (type.equals("lowerRoman"))
            this.value = FORMAT_LOWER_ROMAN;
        else if (type.equals("none"))
            this.value = FORMAT_NONE;
        else if (type.equals("upperLetter"))
            this.value = FORMAT_UPPER_LETTER;
        else if (type.equals("upperRoman"))
            this.value = FORMAT_UPPER_ROMAN;
        else if (type.equals("arabicAbjad"))
            this.value = FORMAT_ARABIC_ABJAD;
        else {
            DebugException2.breakIfDebug();
            this.value = FORMAT_DEFAULT;
        }
    }

    public NumberingFormat(NumberingFormat src) {
        this.value = src.value;
    }

    public int getValue() {
        return value;
    }

    /**
     * how to format the number.
     */
    public String formatNumber(int num) {
        switch (value) {
            case FORMAT_DECIMAL:
            // None still yields the plain digits here.
            case FORMAT_NONE:
                return Integer.toString(num);
            case FORMAT_DECIMAL_ZERO:
                // Pads to two digits: 5 gives "05", 12 gives "12".
                return (num < 10 ? "0" : "") + Integer.toString(num);
            case FORMAT_LOWER_LETTER:
                return toLetters(num);
            case FORMAT_LOWER_ROMAN:
                return toRoman(num);
            case FORMAT_UPPER_LETTER:
                return toLetters(num).toUpperCase();
            case FORMAT_UPPER_ROMAN:
                return toRoman(num).toUpperCase();
            case FORMAT_ARABIC_ABJAD:
                return toArabicAbjad(num);
            case FORMAT_BULLET:
            default:
                DebugException2.breakIfDebug();
                return Integer.toString(num);
        }
    }

    /** how to format the number. */
    public static String formatNumber(int format, int num) {
        // The cases use the FORMAT_ constants' numeric values, so 6 (none), 1 (bullet) and 0
        // (default) all land in the default branch and print plain digits.
        switch (format) {
            case 3:  // number with 0 at beginning
                return (num < 10 ? "0" : "") + Integer.toString(num);
            case 4: // lower case letter (a, b, c...)
                return toLetters(num);
            case 5: // lower case roman ... i, ii, iii...
                return toRoman(num);
            case 7:  // upper case letter (A, B, C...)
                return toLetters(num).toUpperCase();
            case 8: // upper case roman ... I, II, III...
                return toRoman(num).toUpperCase();
            case 9: // arab abjad
                return toArabicAbjad(num);
            case 2: // normal number
            default:
                DebugException2.breakIf(format != 2);
                return Integer.toString(num);
        }
    }


    public String getName() {
        switch (value) {
            case FORMAT_BULLET:
                return "bullet";
            case FORMAT_DECIMAL:
                return "decimal";
            case FORMAT_DECIMAL_ZERO:
                return "decimalZero";
            case FORMAT_LOWER_LETTER:
                return "lowerLetter";
            case FORMAT_LOWER_ROMAN:
                return "lowerRoman";
            case FORMAT_NONE:
                return "none";
            case FORMAT_UPPER_LETTER:
                return "upperLetter";
            case FORMAT_UPPER_ROMAN:
                return "upperRoman";
            case FORMAT_ARABIC_ABJAD:
                return "arabicAbjad";
            default:  // cover the _DEFAULT value
                return "decimal";
        }
    }

    /**
     * Maps an external type code to a FORMAT_ constant, for example 3 to FORMAT_UPPER_LETTER and
     * 255 to FORMAT_NONE; any code without a case, 5, 6, 7 and 22 among them, returns 0, which
     * equals FORMAT_DEFAULT.
     */
    public static int toNumberFormatId(int type) {
        switch (type) {
            case 0:
                return FORMAT_DECIMAL;
            case 1:
                return FORMAT_UPPER_ROMAN;
            case 2:
                return FORMAT_LOWER_ROMAN;
            case 3:
                return FORMAT_UPPER_LETTER;
            case 4:
                return FORMAT_LOWER_LETTER;
            case 23:
                return FORMAT_BULLET;
            case 255:
                return FORMAT_NONE;
        }
        // we don't have an ID code for these
        DebugException2.breakIf((type != 5) && (type != 6)
                && (type != 7) && (type != 22));
        return 0;
    }

    /** convert to the type code. */
    public int getTypeCode() {
        // Mostly the inverse of toNumberFormatId, but FORMAT_DECIMAL_ZERO, FORMAT_ARABIC_ABJAD and
        // FORMAT_DEFAULT all map to 0, so a round trip turns them into FORMAT_DECIMAL.
        switch (value) {
            case FORMAT_BULLET:
                return 0x0017;
            case FORMAT_UPPER_ROMAN:
                return 1;
            case FORMAT_LOWER_ROMAN:
                return 2;
            case FORMAT_UPPER_LETTER:
                return 3;
            case FORMAT_LOWER_LETTER:
                return 4;
            case FORMAT_NONE:
                return 0x00FF;
            case FORMAT_DECIMAL:
            case FORMAT_DECIMAL_ZERO:
            default:
                return 0;
        }
    }


    public static String toLetters(int num) {
        // Zero and negative values come back as digits, e.g. -3 gives "-3".
        if (num <= 0)
            return Integer.toString(num);

        StringBuffer rtn = new StringBuffer();
        // The letter is fixed once and then repeated once per 26, so 1 is "a", 26 is "z", 27 is
        // "aa", 28 is "bb" and 53 is "aaa".
        char ch = (char) ('a' + ((num - 1) % 26));
        while (num > 0) {
            rtn.insert(0, ch);
            num -= 26;
        }
        return rtn.toString();
    }

    public static String toRoman(int num) {
        // Only 1 to 4999 are converted; other values are returned as digits.
        if ((num <= 0) || (num >= 5000))
            return Integer.toString(num);

        char unit[] = {'i', 'x', 'c', 'm'};
        char five[] = {'v', 'l', 'd'};

        // Twenty slots are enough because the longest output, "mmmmcmxcix" for 4999, has ten
        // characters; digits are written from the right end backwards.
        char result[] = new char[20];
        int resultpost = 19;

        // Each pass takes the lowest decimal digit, with post as its power of ten; a 9 writes the
        // next unit and leaves a 1 to prefix it, and a 4 writes the five and leaves a 1, so 1994
        // builds "iv", then "xc", then "cm", then "m", read as "mcmxciv".
        for (int post = 0, n = num; n > 0; post++, n /= 10) {
            int digit = (short) (n % 10);
            if (digit == 9) {
                result[resultpost--] = unit[post + 1];
                digit = 1;
            }
            if (digit == 4) {
                // There is no five symbol for thousands, so a 4 in that place is written as four
                // "m" characters, making 4000 "mmmm".
                if (post >= 3) {
                    while (digit-- > 0)
                        result[resultpost--] = unit[3];
                    continue;
                }
                result[resultpost--] = five[post];
                digit = 1;
            }
            boolean five_true = digit >= 5;
            digit %= 5;
            while (digit-- > 0)
                result[resultpost--] = unit[post];
            if (five_true)
                result[resultpost--] = five[post];
        }
        // resultpost ends one before the first written character, so the substring drops the
        // unused slots.
        return new String(result).substring(resultpost + 1);
    }

    private static char ARABIC_ABJAD_CHARS[] = {
		'\u0623', '\u0628', '\u062c', '\u062f', '\u0647', '\u0648', '\u0632', '\u062d', '\u0637', '\u064a', '\u0643', '\u0644', '\u0645', '\u0646', '\u0633', '\u0639', '\u0641', '\u0635', '\u0642', '\u0631', '\u0634', '\u062a', '\u062b', '\u062e', '\u0630', '\u0636', '\u063a', '\u0638'
    };
    
    public static String toArabicAbjad(int num) {
    	if (num <= 0)
    		return Integer.toString(num);

    	int n = num;
    	// Zero-based index into the 28-entry table; each full pass over the table adds one more
    	// copy of the same character, so 1 gives entry 0 once, 28 gives entry 27 once and 30 gives
    	// entry 1 twice.
    	n--;
    	
    	int repeat = 1;
    	while (n >= ARABIC_ABJAD_CHARS.length) {
    		repeat++;
    		n -= ARABIC_ABJAD_CHARS.length;
    	}
    	
    	StringBuilder buf = new StringBuilder();
    	while (repeat-- > 0) {
    		buf.append(ARABIC_ABJAD_CHARS[n]);
    	}
    	
    	return buf.toString();
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        NumberingFormat that = (NumberingFormat) o;

        if (value != that.value) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The code itself serves as the hash, matching equals on value alone.
        return value;
    }

    public static final int FORMAT_DEFAULT = 0;
    public static final int FORMAT_BULLET = 1;
    public static final int FORMAT_DECIMAL = 2;
    public static final int FORMAT_DECIMAL_ZERO = 3;
    public static final int FORMAT_LOWER_LETTER = 4;
    public static final int FORMAT_LOWER_ROMAN = 5;
    public static final int FORMAT_NONE = 6;
    public static final int FORMAT_UPPER_LETTER = 7;
    public static final int FORMAT_UPPER_ROMAN = 8;
    public static final int FORMAT_ARABIC_ABJAD = 9;
    // note: if you add something you need to add it to toNumberFormatId() or verify that RTF doesn't have it

    private final int value;


    /**
     * Shared instance for the none format; the single final field makes it reusable.
     */
    public static final NumberingFormat NONE = new NumberingFormat(FORMAT_NONE);

}
