/*
 * Holds one letter's four form code points; the shaper's table uses -1 where a form is absent.
 */
package net.evsavo.format.pdf.text.arabic;

public class ArabicForms {
	public ArabicForms(int isolatedForm, int endForm, int midForm, int beginForm) {
		this.isolatedForm = isolatedForm;
		this.endForm = endForm;
		this.midForm = midForm;
		this.beginForm = beginForm;
	}

	public int isolatedForm, endForm, midForm, beginForm;
}
