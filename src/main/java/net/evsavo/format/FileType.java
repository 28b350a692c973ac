package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.evsavo.util.StreamUtils;

/**
 * The type of file. */
public enum FileType {
	DOCM,
	DOCX,
	HTML,
	OFFICEML,
	PDF,
	PPTM,
	PPTX,
	UNKNOWN,
	XLSM,
	XLSX
	;

    /**
     * @return list of available format types.
     */
    public static FileType[] all() {
        // Callers get their own array and may change it freely.
        return FileType.values().clone();
    }

    public static FileType byName(String name) {
        // Needs the exact, case-sensitive constant name; throws IllegalArgumentException for an
        // unknown name and NullPointerException for null.
        return Enum.valueOf(FileType.class, name);
    }

    /**
     * Guess type of document by inspecting its contents.
     *
     * @param providedType type provided by user that may specify type of data
     * @param stream stream of data to be inspected
     * @return type of file
     * @throws java.io.IOException if processing of stream has failed
     */
    public static FileType detect(int providedType, InputStream stream) throws IOException {
        // explicit output types passed by the caller
        switch (providedType) {
        // These caller codes decide the type without reading the stream; any other code falls
        // through to content sniffing.
        case 8: return FileType.DOCX;
        case 9: return FileType.XLSX;
        case 10: return FileType.PPTX;
        case 11: return FileType.XLSM;
        case 12: return FileType.DOCM;
        case 13: return FileType.PPTM;
        case 3: return FileType.HTML;
        default: {}
        }

        // Only the first 255 bytes are inspected. Content that fails every test, including an
        // empty stream, ends up as HTML.
        byte[] bytes = StreamUtils.readAtMost(stream, 255);
        boolean isPDF = bytes.length > 4 && bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F';
        // ZIP signature, used by Office Open XML packages
        boolean isZIP = bytes.length > 4
                && bytes[0] == 'P' && bytes[1] == 'K'
                && bytes[2] == 3 && bytes[3] == 4;
        if (isZIP) return FileType.OFFICEML;

        if (isPDF) return FileType.PDF;
        // Lowercased so the XML and HTML tag checks ignore case.
        String fragment = new String(bytes, StandardCharsets.US_ASCII).trim().toLowerCase();
        // office 2003 formats detection
        boolean isOffice2003 = bytes.length > 2 && bytes[0] == (byte)0xD0/*-48*/ && bytes[1] == (byte)0xCF/*-49*/;
        // office 2007 formats detection
        boolean isOffice2007 = fragment.contains("<?xml") && !fragment.contains("<htm");
        // RTF
        boolean isRTF = fragment.startsWith("{\\rtf");
        // These formats are recognized only so they are reported as UNKNOWN instead of falling
        // through to HTML.
        if (isOffice2003 || isOffice2007 || isRTF) return FileType.UNKNOWN;
        // other types
        return FileType.HTML;
    }

}
