package net.evsavo.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.document.RgbColor;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.ExcelDateFormatter;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberFormatter;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Utility function used to parse dates, numbers and then format it using the Excel-format pattern passed in.
 */
public class ValueFormatter {
  private ValueFormatter() {
  }

  /**
   * Parse a string into a number.
   *
   * @param num The string to convert to a number using the current culture format.
   * @return The number corresponding to num.
   * @throws java.text.ParseException if the num string was null or otherwise an invalid
   *                                  number as per the NumberFormat.parse() method.
   */
  public static Number parseNumber(String num) throws ParseException {
    // Parsing uses the default locale, not a locale passed in, and NumberFormat.parse stops at the
    // first character it cannot read.
    return NumberFormat.getInstance().parse(num);
  }

  /**
   * Formats an Object as a String using the format.
   *
   * @param format A set of up to four pattern, separated by semi-colons, representing how to output the text value. The
   *               pattern applies to the value in this order: primary ;secondary ;zero ;text. For instance,
   *               "$#,##0;($#,##0);\-;@_)" prints out in dollars, with commas. Negative numbers are put in ( ) parentheses,
   *               zero as '-', and text is output with a trailing space. There is not currently support for * or _
   *               (column width) or % (percent) or E, e scientific, or PMAD modes of the format as per Excel 2007.
   * @param text   The text (as a String, Double, or any other Object's toString() is applied).
   * @return The text formatted using the format information.
   * @throws EquationException If there is a formatting error.
   */
  public static FormattedValue formatValue(String format, Object text, Locale locale) throws EquationException {
    try {
      // An empty format falls back to the locale's default number or date pattern; any other value
      // is returned as its toString().
      if ((format == null) || (format.length() == 0)) {
        if (text instanceof Number) {
          format = EvsavoReports.getFormatNumber(locale);
        } else if (text instanceof Date) {
          format = EvsavoReports.getFormatDate(locale);
        } else
          return new FormattedValue(text.toString());
      }

      // A format containing "General" applies only to numbers and is rewritten to a pattern with
      // up to six decimal places, keeping any text around it.
      Matcher match = generalPattern.matcher(format);
      if (match.matches()) {
        if (!(text instanceof Number))
          return new FormattedValue(text.toString());
        format = match.group(1) + "#0.######" + match.group(3);
      }

      String[] formats = new String[4];
      StringTokenizer tok = new StringTokenizer(format, ";");
      int numFormats = 0;
      // Only the first four sections are kept. StringTokenizer skips empty tokens, so ";;0" counts
      // as one section, not three.
      while (tok.hasMoreElements() && (numFormats < 4))
        formats[numFormats++] = (String) tok.nextElement();
      for (int ind = 0; ind < 4; ind++) {
        // Missing negative and zero sections reuse the first section; a missing text section
        // becomes "General".
        if ((formats[ind] == null) || (formats[ind].length() == 0))
          formats[ind] = ((ind == 1) || (ind == 2) ? formats[0] : "General");
      }

        // The second section can name a locale after '@', for example "@de_DE" for language "de"
        // and country "DE"; the country is read from the fourth character on.
        if (formats.length > 1 && formats[1].startsWith("@")) {
            if (formats[1].length() > 4) {
                String localeStr = formats[1].substring(1);
                Locale overrideLocal = new Locale(localeStr.substring(0, 2), localeStr.substring(3));
                if (overrideLocal != null) {
                    locale = overrideLocal;
                }
            }
        }

      if (text instanceof Calendar)
        text = new EvsavoDateTime((Calendar) text);

      // Dates are formatted with the first section only, and only when a format was actually
      // supplied.
      if ((text instanceof EvsavoDateTime) && (numFormats > 0))
        return new FormattedValue(ExcelDateFormatter.formatDate(formats[0], (EvsavoDateTime) text, locale));

      if ((text instanceof Date) &&  (numFormats > 0))
        return new FormattedValue(ExcelDateFormatter.formatDate(formats[0], new EvsavoDateTime((Date) text), locale));

      // Text other than numbers and dates uses the fourth section, and only when all four sections
      // were given.
      if (!(text instanceof Number)) {
        if (numFormats < 4)
          return new FormattedValue(text.toString());
        StringBuffer buf = new StringBuffer();
        for (int ind = 0; ind < formats[3].length(); ind++) {
          switch (formats[3].charAt(ind)) {
            case '@':
              buf.append(text);
              break;

            // '_' and '*' take a following character; that character is skipped and a single space
            // is written instead.
            case '_':
            case '*':
              // pad with a space (column width cannot be calculated) and skip next character
              buf.append(' ');
              ind++; // skip next character
              break;

            default:
              buf.append(formats[3].charAt(ind));
              break;
          }
        }
        return new FormattedValue(buf.toString());
      } else {
        Number num = (Number) text;
        // The sign is tested on the float value, so a very small nonzero double can be treated as
        // zero.
        float f = num.floatValue();
        String fmt;
        if (f == 0) {
          // Zero uses the third section when one was given, otherwise the first.
          fmt = numFormats >= 3 ? formats[2] : formats[0];
        } else if (f < 0) {
          // the negative pattern supplies the sign, so format the absolute value
          if (numFormats >= 2) {
            fmt = formats[1];
            if (num instanceof Integer)
              num = -num.intValue();
            else if (num instanceof Double)
              num = -num.doubleValue();
            else if (num instanceof BigDecimal) {
              DebugException2.breakIfDebug();
              num = ((BigDecimal) num).negate();
            } else if (num instanceof BigInteger) {
              DebugException2.breakIfDebug();
              num = ((BigInteger) num).negate();
            } else if (num instanceof Long)
              num = -num.longValue();
            else if (num instanceof Short) {
              DebugException2.breakIfDebug();
              num = -num.shortValue();
            } else if (num instanceof Byte) {
              DebugException2.breakIfDebug();
              num = -num.byteValue();
            } else if (num instanceof Float) {
              DebugException2.breakIfDebug();
              num = -num.floatValue();
            } else {
              DebugException2.breakIfDebug();
              num = -num.doubleValue();
            }
          } else {
            fmt = formats[0];
          }
        } else {
          fmt = formats[0];
        }
        // Patterns without a digit placeholder outside quotes and brackets go to the Excel
        // formatter and return no color.
        if (!containsDigitPlaceholder(fmt)) {
            String rtn = ExcelDateFormatter.formatNumber(fmt, num, locale);
          return new FormattedValue(rtn, null);
        } else {
          return NumberFormatter.formatNumber(fmt, num, locale);
        }
      }
    } catch (IllegalArgumentException e) {
      throw new EquationException("formatting value '" + text + "' using pattern '" + format +
          "' caused error: " + e.getMessage(), e, 4);
    }
  }

  public static class FormattedValue {
    private String text;
    private RgbColor color;

    public FormattedValue(String text, RgbColor color) {
      this.text = text;
      this.color = color;
    }

    public FormattedValue(String text) {
      this.text = text;
      this.color = null;
    }

    public String getText() {
      return text;
    }

    public RgbColor getColor() {
      return color;
    }
  }

  /**
   * The pattern is greedy, so the last "General" in the format is the one replaced.
   */
  static private Pattern generalPattern = Pattern.compile("(.*)(General)(.*)");

  static private String specialChars = "#0$%";
  /**
   * Returns true if the pattern has '#', '0', '$' or '%' outside single quotes and outside [...]
   * sections such as colors or conditions.
   */
  public static boolean containsDigitPlaceholder(String pattern)
  {
    boolean inBrackets = false;
    boolean inQuotes = false;

    for (int index = 0; index < pattern.length(); index++)
    {
      char ch = pattern.charAt(index);

      // The quote character toggles state before it is tested, so the quote itself never counts as
      // a placeholder.
      if (ch == '\'')
        inQuotes = !inQuotes;

      if (!inQuotes)
      {
        if (ch == '[')
          inBrackets = true;
        else if (ch == ']')
          inBrackets = false;
        else if (!inBrackets && specialChars.indexOf(ch) != -1)
          return true;
      }
    }

    return false;
  }
}
