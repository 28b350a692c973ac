/*
 * Print-date field built on the shared date-field base, which is left to do the formatting; this
 * class only chooses the date source and marks itself for refresh at output time.
 */
package net.evsavo.document.element.field;

import java.util.Date;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;

/**
 *  This class wraps the Print Date field.<br/><br/>
 */
public class ElementFieldPrintDate extends ElementFieldDateBase
{
  private String dateFormat = null;

  public ElementFieldPrintDate(boolean simple, String instrText, ListBody body)
  {
    super(simple, instrText, body);
  }

  public ElementFieldPrintDate(ElementFieldPrintDate src, int wantBody)
  {
    super(src, wantBody);
    this.dateFormat = src.dateFormat;
  }

  public ElementFieldPrintDate copy(int wantProperties, int wantBody)
  {
    return new ElementFieldPrintDate(this, wantBody);
  }

  public boolean isUpdatedOnOutput()
  {
    return true;
  }

  /**
   * Takes the date straight from the field data passed in, with no lookup of its own.
   */
  @Override
  protected Date resolveDate(FieldData fd)
  {
    return fd.getDate();
  }

  @Override
  public String toString()
  {
    return "field-printdate{" + super.toString() + "}";
  }

  @Override
  public Element duplicate(int wantProperties, int wantBody)
  {
    return copy(wantProperties, wantBody);
  }

}
