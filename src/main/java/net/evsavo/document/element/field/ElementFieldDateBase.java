/*
 * Turns the \@ switch of a date field's instruction into a Java date pattern when the field is
 * built, then on each update rewrites the body with the date that the subclass's resolveDate
 * picks, formatted for the run's language. Leading and trailing spaces of the old result are kept,
 * and the body ends as an optional leading ElementChar plus one text element.
 */
package net.evsavo.document.element.field;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsavo.document.Document;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.DebugException2;
import net.evsavo.util.StringUtils;
import net.evsavo.util.LocaleParser;

/**
 * Base class for fields that display a date, formatted by an optional \@ switch.
 */
public abstract class ElementFieldDateBase extends ElementField {
    /**
     * Null when no \@ switch with an argument was found; formatDate then uses a short date plus a
     * medium time.
     */
    private String dateFormat = null;

    /**
     * Default constructor.
     * @param isSimple True if this field was from a simple field tag.
     * @param command
     *            The instruction/fieldcode of this field.
     * @param body
     *            The content of the field.
     */
    public ElementFieldDateBase(boolean isSimple, String command, ListBody body) {
        super(isSimple, null, command, body);

        String[] items = splitCommand(command);
        // Starts at 1 to skip the command word; \* and its argument are skipped as a pair, and if
        // \@ appears twice the last one wins.
        for (int ind = 1; ind < items.length; ind++) {
            if (items[ind].equals("\\*"))
                ind++;
            else if (items[ind].equals("\\@")  &&  ind < items.length-1) {
                ind++;
                // Maps Word tokens to SimpleDateFormat letters, so "dddd d MMM" becomes "EEEE d
                // MMM"; dddd is replaced before ddd, or it would become "EEEd".
                dateFormat = StringUtils.replace(items[ind].trim(), "am/pm", "a");
                dateFormat = StringUtils.replace(dateFormat, "AM/PM", "a");
                dateFormat = StringUtils.replace(dateFormat, "dddd", "EEEE");
                dateFormat = StringUtils.replace(dateFormat, "ddd", "EEE");
            }
        }
    }

    /**
     * Copy constructor.
     */
    protected ElementFieldDateBase(ElementFieldDateBase src, int copyMode) {
        super(src, copyMode);
        dateFormat = src.dateFormat;
    }

    @Override
    public void updateField(FieldData fd, ElementChar chr, Document document) {
        // A leading ElementChar in the body gives the run properties; otherwise the passed chr is
        // used, and formatDate calls resolveLang on whichever is chosen.
        ElementChar runProps = body.getFirst() instanceof ElementChar ? (ElementChar) body.getFirst() : null;
        String text = getResultText();
        StringBuffer date = new StringBuffer(formatDate(runProps != null ? runProps : chr, fd));
        // Copies the old padding, so " 3/4/24 " yields a new date with one space on each side and
        // an unchanged value returns early.
        for (int index = 0; index < text.length() && text.charAt(index) == ' '; ++index)
            date.insert(0, ' ');
        for (int index = text.length()-1; index >= 0 && text.charAt(index) == ' '; --index)
            date.append(' ');
        if (text.equals(date.toString()))
            return;
        // Offset 1 skips the leading ElementChar so it is never overwritten.
        int offset = runProps == null ? 0 : 1;

        if (body.size() > offset && body.get(offset) instanceof ElementText)
            ((ElementText) body.get(offset)).setText(date.toString());
        else {
            DebugException2.breakIfDebug();
            body.insertAt(offset, new ElementText(date.toString()));
        }
        // Removes every element after the text, for example leftover runs from an older, longer
        // result.
        if (body.size() > offset+1)
            body.removeRange(offset+1, body.size());
    }

    protected String formatDate(ElementChar chr, FieldData fd) {
        Date date = resolveDate(fd);
        Locale locale = chr.resolveLang().getLatin();
        if (locale == null)
            locale = Locale.getDefault();
        // on failure, retry with the locale mapped through its code.
        try {
            if (dateFormat == null)
                return DateFormat.getDateInstance(DateFormat.SHORT, locale).format(date) + ' ' +
                        DateFormat.getTimeInstance(DateFormat.MEDIUM, locale).format(date);
            return new SimpleDateFormat(dateFormat, locale).format(date);
        } catch (Exception ex) {
            int code = LocaleParser.getCode(locale);
            locale = LocaleParser.getLocale(code);
            if (dateFormat == null)
                return DateFormat.getDateInstance(DateFormat.SHORT, locale).format(date) + ' ' +
                        DateFormat.getTimeInstance(DateFormat.MEDIUM, locale).format(date);
            return new SimpleDateFormat(dateFormat, locale).format(date);
        }
    }

    protected abstract Date resolveDate(FieldData fd);
}
