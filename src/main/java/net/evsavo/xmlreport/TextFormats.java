package net.evsavo.xmlreport;

import java.util.Locale;

/**
 * Used to keep track of text formatting, primarily for hyphenation.
 */
public class TextFormats {

    /**
     * Pass to TextLineBreaker.setRuns() as a list of formats, followed by strings of text in that format.
     */
    public static class FormatBase {
        /**
         * Not read or written by any code in this file.
         */
        protected boolean active = false;
    }

    /**
     * Fonts have formats, which causes the text to be a different width, which means the runs (posisition in lines)
     * may need to change.
      */
    public static class FontFormat extends FormatBase {
        /**
         * Is formatting bold.
         */
        private boolean bold;
        /**
         * Is formatting italic.
         */
        private boolean italic;
        /**
         * Is formatting small caps.
         */
        private boolean smallCaps;
        /**
         * Is formatting all caps.
         */
        private boolean allCaps;
        /**
         * Font scaling (100 = normal).
         */
        private int scaling;
        /**
         * In twips.
         */
        private int spacing;
        /**
         * The font name.
         */
        private String fontName;
        /**
         * In half-points.
         */
        private int fontSize;
        /**
         * 0=latin, 1=complex(bidirectional), 2=East Asian.
         */
        private int fontType;
        /**
         * Defaults to default locale.
         */
        private Locale locale;

        /**
         * Create a font for layout purposes.
         *
         * @param bold       is format bold.
         * @param italic     is formatting italic.
         * @param smallCaps  is formatting small caps.
         * @param allCaps    is formatting all caps.
         * @param scaling    font scaling (100 = normal).
         * @param spacing    in twips.
         * @param fontName   the font name.
         * @param fontSize   in half-points.
         * @param fontType   the font type 0=latin, 1=complex(bidirectional), 2=East Asian.
         * @param locale Locale object with language and region of locale. Defaults to default locale if null.
         */
        public FontFormat(boolean bold, boolean italic, boolean smallCaps, boolean allCaps, int scaling, int spacing, String fontName, int fontSize, int fontType, Locale locale) {
            // Every field takes part in equals() and hashCode(), so two formats with the same
            // settings are equal.
            this.bold = bold;
            this.italic = italic;
            this.smallCaps = smallCaps;
            this.allCaps = allCaps;
            this.scaling = scaling;
            this.spacing = spacing;
            this.fontName = fontName;
            this.fontSize = fontSize;
            this.fontType = fontType;
            // A null locale is replaced by the default locale at construction, so getLocale()
            // never returns null.
            this.locale = (locale != null ? locale : Locale.getDefault());
        }

        /**
         * Is formatting bold.
         */
        public boolean isBold() {
            return bold;
        }

        /**
         * Is formatting italic.
         */
        public boolean isItalic() {
            return italic;
        }

        /**
         * Is formatting small caps.
         */
        public boolean isSmallCaps() {
            return smallCaps;
        }

        /**
         * Is formatting all caps.
         */
        public boolean isAllCaps() {
            return allCaps;
        }

        /**
         * Font scaling (100 = normal).
         */
        public int getScaling() {
            return scaling;
        }

        /**
         * In twips.
         */
        public int getSpacing() {
            return spacing;
        }

        /**
         * The font name.
         */
        public String getFontName() {
            return fontName;
        }

        /**
         * Return font size in half-points.
         */
        public int getFontSize() {
            return fontSize;
        }

        /**
         * Return the font type
         *
         * @return 0=latin, 1=complex(bidirectional), 2=East Asian.
         */
        public int getFontType() {
            return fontType;
        }

        /**
         * Java Locale object with language and region of locale. Defaults to default locale.
         */
        public Locale getLocale() {
            return locale;
        }


        @Override
        public boolean equals(Object o) {
            // Compares exact classes rather than instanceof, so a subclass instance never equals a
            // FontFormat.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FontFormat that = (FontFormat) o;

            if (bold != that.bold) return false;
            if (italic != that.italic) return false;
            if (smallCaps != that.smallCaps) return false;
            if (allCaps != that.allCaps) return false;
            if (scaling != that.scaling) return false;
            if (spacing != that.spacing) return false;
            if (fontSize != that.fontSize) return false;
            if (fontType != that.fontType) return false;
            // Font name and locale are compared in a null-safe way, and two nulls count as equal.
            if (fontName != null ? !fontName.equals(that.fontName) : that.fontName != null) return false;
            if (locale != null ? !locale.equals(that.locale) : that.locale != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier hash over the same fields equals() compares, keeping both
            // consistent.
            int result = (bold ? 1 : 0);
            result = 31 * result + (italic ? 1 : 0);
            result = 31 * result + (smallCaps ? 1 : 0);
            result = 31 * result + (allCaps ? 1 : 0);
            result = 31 * result + scaling;
            result = 31 * result + spacing;
            result = 31 * result + (fontName != null ? fontName.hashCode() : 0);
            result = 31 * result + fontSize;
            result = 31 * result + fontType;
            result = 31 * result + (locale != null ? locale.hashCode() : 0);
            return result;
        }
    }

    /**
     * Text in a run with a specific format.
     */
    public static class TextRun extends FormatBase {
        /**
         * The length of this text moves the format offset forward in TextLineBreaker.breakLine().
         */
        private String text;

        public TextRun(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

}
