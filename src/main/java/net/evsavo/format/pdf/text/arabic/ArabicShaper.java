package net.evsavo.format.pdf.text.arabic;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

// This computes the contextual forms of the input Arabic string.

public class ArabicShaper {

	/**
	 * Keyed by the base Arabic code point; shapeChar looks up the char being shaped here, so a
	 * letter with no entry throws a NullPointerException whenever a form is needed.
	 */
	public static HashMap<Integer, ArabicForms> FORMS_BY_CODE_POINT = new HashMap<Integer, ArabicForms>();
	static {

		// isolated, end, mid and begin forms; -1 where the letter has no such form

		FORMS_BY_CODE_POINT.put(0x0627, new ArabicForms(0xfe8d, 0xfe8e, -1, -1));
		// Each entry gives its forms in constructor order: isolated, end, mid, begin.
		FORMS_BY_CODE_POINT.put(0x0628, new ArabicForms(0xfe8f, 0xfe90, 0xfe92, 0xfe91));
		FORMS_BY_CODE_POINT.put(0x062a, new ArabicForms(0xfe95, 0xfe96, 0xfe98, 0xfe97));
		FORMS_BY_CODE_POINT.put(0x062b, new ArabicForms(0xfe99, 0xfe9a, 0xfe9c, 0xfe9b));
		FORMS_BY_CODE_POINT.put(0x062c, new ArabicForms(0xfe9d, 0xfe9e, 0xfea0, 0xfe9f));
		FORMS_BY_CODE_POINT.put(0x062d, new ArabicForms(0xfea1, 0xfea2, 0xfea4, 0xfea3));
		FORMS_BY_CODE_POINT.put(0x062e, new ArabicForms(0xfea5, 0xfea6, 0xfea8, 0xfea7));
		FORMS_BY_CODE_POINT.put(0x062f, new ArabicForms(0xfea9, 0xfeaa, -1, -1));
		FORMS_BY_CODE_POINT.put(0x0630, new ArabicForms(0xfeab, 0xfeac, -1, -1));
		FORMS_BY_CODE_POINT.put(0x0631, new ArabicForms(0xfead, 0xfeae, -1, -1));
		FORMS_BY_CODE_POINT.put(0x0632, new ArabicForms(0xfeaf, 0xfeb0, -1, -1));
		FORMS_BY_CODE_POINT.put(0x0633, new ArabicForms(0xfeb1, 0xfeb2, 0xfeb4, 0xfeb3));
		FORMS_BY_CODE_POINT.put(0x0634, new ArabicForms(0xfeb5, 0xfeb6, 0xfeb8, 0xfeb7));
		FORMS_BY_CODE_POINT.put(0x0635, new ArabicForms(0xfeb9, 0xfeba, 0xfebc, 0xfebb));
		FORMS_BY_CODE_POINT.put(0x0636, new ArabicForms(0xfebd, 0xfebe, 0xfec0, 0xfebf));
		FORMS_BY_CODE_POINT.put(0x0637, new ArabicForms(0xfec1, 0xfec2, 0xfec4, 0xfec3));
		FORMS_BY_CODE_POINT.put(0x0638, new ArabicForms(0xfec5, 0xfec6, 0xfec8, 0xfec7));
		FORMS_BY_CODE_POINT.put(0x0639, new ArabicForms(0xfec9, 0xfeca, 0xfecc, 0xfecb));
		FORMS_BY_CODE_POINT.put(0x063a, new ArabicForms(0xfecd, 0xfece, 0xfed0, 0xfecf));
		FORMS_BY_CODE_POINT.put(0x0641, new ArabicForms(0xfed1, 0xfed2, 0xfed4, 0xfed3));
		FORMS_BY_CODE_POINT.put(0x0642, new ArabicForms(0xfed5, 0xfed6, 0xfed8, 0xfed7));
		FORMS_BY_CODE_POINT.put(0x0643, new ArabicForms(0xfed9, 0xfeda, 0xfedc, 0xfedb));
		FORMS_BY_CODE_POINT.put(0x0644, new ArabicForms(0xfedd, 0xfede, 0xfee0, 0xfedf));
		FORMS_BY_CODE_POINT.put(0x0645, new ArabicForms(0xfee1, 0xfee2, 0xfee4, 0xfee3));
		FORMS_BY_CODE_POINT.put(0x0646, new ArabicForms(0xfee5, 0xfee6, 0xfee8, 0xfee7));
		FORMS_BY_CODE_POINT.put(0x0647, new ArabicForms(0xfee9, 0xfeea, 0xfeec, 0xfeeb));
		FORMS_BY_CODE_POINT.put(0x0648, new ArabicForms(0xfeed, 0xfeee, -1, -1));
		FORMS_BY_CODE_POINT.put(0x064a, new ArabicForms(0xfef1, 0xfef2, 0xfef4, 0xfef3));
		FORMS_BY_CODE_POINT.put(0x0622, new ArabicForms(0xfe81, 0xfe82, -1, -1));
		FORMS_BY_CODE_POINT.put(0x0623, new ArabicForms(0xfe83, 0xfe84, -1, -1));
		FORMS_BY_CODE_POINT.put(0x0624, new ArabicForms(0xfe85, 0xfe86, -1, -1));
		FORMS_BY_CODE_POINT.put(0x0625, new ArabicForms(0xfe87, 0xfe88, -1, -1));
		FORMS_BY_CODE_POINT.put(0x0626, new ArabicForms(0xfe89, 0xfe8a, 0xfe8c, 0xfe8b));
		FORMS_BY_CODE_POINT.put(0x0629, new ArabicForms(0xfe93, 0xfe94, -1, -1));
		FORMS_BY_CODE_POINT.put(0x0649, new ArabicForms(0xfeef, 0xfef0, -1, -1));
	}

	/**
	 * Letters and presentation forms that do not join to the following letter. The list holds
	 * Character values, so contains() must be given a char, not an int.
	 */
	public static List<Character> joiningChars = 
			Arrays.asList('\u0627', '\ufe8d', '\ufe8e', '\u062f', '\ufeaa', '\u0630', '\ufeac', '\ufeab', '\u0631', '\ufeae', '\ufead', '\u0632', '\ufeaf', '\ufeb0', '\u0648', '\ufeee', '\ufe81', '\ufe82', '\u0622', '\ufeed', '\ufea9', '\u0623', '\ufe83', '\ufe84', '\u0624', '\ufe85', '\ufe86', '\u0625', '\ufe87', '\ufe88');

	/**
	 * Determines the form to be substituted for this input Arabic character.
	 * 
	 * @param code input code unit from the string with the character itself
	 * @param offset the index of the character in the given string
	 * @param text the input string
	 * @param fontName the input font
	 * @return the substituted arabic character
	 */
	public static char shapeChar(char code, int offset, String text, String fontName) {
		// Zero marks "no neighbour" at either end of the string; a NUL inside the text is treated
		// the same way.
		char prevChar = 0, nextChar = 0, ret = 0;

		if (offset > 0)
			prevChar = text.charAt(offset - 1);
		if (offset < text.length() - 1)
			nextChar = text.charAt(offset + 1);

		// A word starts after a space or at the start of the string, and the letter is followed by
		// something other than a space. A letter with no begin form, such as alef, stays unchanged.
		if ((prevChar == 0 || prevChar == ' ') && nextChar != 0 && nextChar != ' ') {
			if (FORMS_BY_CODE_POINT.get((int) code).beginForm != -1)
				ret = (char) FORMS_BY_CODE_POINT.get((int) code).beginForm;
			else
				ret = code;
		} else if (prevChar != 0 && nextChar != 0 && nextChar != ' ') {
			// With this font family the mid form is used only when the previous char is
			// non-joining, the reverse of the other fonts.
			if (fontName.contains("GE SS Text")) {
				if (FORMS_BY_CODE_POINT.get((int) code).midForm != -1 && joiningChars.contains(prevChar))
					ret = (char) FORMS_BY_CODE_POINT.get((int) code).midForm;
				else
					ret = code;
			} else {
				if (FORMS_BY_CODE_POINT.get((int) code).midForm != -1 && !joiningChars.contains(prevChar))
					ret = (char) FORMS_BY_CODE_POINT.get((int) code).midForm;
				// a letter with no mid form, such as alef, joins the previous letter by its end form
				else if (!joiningChars.contains(prevChar))
					ret = (char) FORMS_BY_CODE_POINT.get((int) code).endForm;
				// after a letter that does not join forward the letter starts anew by its begin form
				else if (FORMS_BY_CODE_POINT.get((int) code).beginForm != -1)
					ret = (char) FORMS_BY_CODE_POINT.get((int) code).beginForm;
				else
					ret = code;
			}
		} else if (prevChar != 0 && prevChar != ' ' && (nextChar == 0 || nextChar == ' ')) {
			// A word-final letter takes its end form only if the previous char joins forward. For
			// example, 0x0628 after 0x0644 gives 0xfe90.
			if (FORMS_BY_CODE_POINT.get((int) code).endForm != -1 && !joiningChars.contains(prevChar))
				ret = (char) FORMS_BY_CODE_POINT.get((int) code).endForm;
			else
				ret = code;
		}

		// No branch matched, which happens for a single-letter string or a letter between spaces,
		// so the input char is returned as is.
		if (ret == 0) {
			return code;
		} else {
			return ret;
		}
	}
}
