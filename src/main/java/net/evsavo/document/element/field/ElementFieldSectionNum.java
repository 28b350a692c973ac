/*
 * Field whose result is the section count from the field data, formatted by the number-field base;
 * copies keep only what the base copies.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.Document;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;

/**
 *  This class wraps the Section Number field.<br/><br/>
 */
public class ElementFieldSectionNum extends ElementFieldNumber
{


  public ElementFieldSectionNum(boolean simple, String instrText, ListBody body)
  {
    super(simple, instrText, body);
  }

  public ElementFieldSectionNum(ElementFieldSectionNum src, int wantBody)
  {
    super(src, wantBody);
  }

  public ElementFieldSectionNum copy(int wantProperties, int wantBody)
  {
    return new ElementFieldSectionNum(this, wantBody);
  }

  /**
   * Only fd is read, while parent and document play no part. The text is recomputed from the count
   * on each call, so a count of 3 goes through formatNumber before being set.
   */
  @Override
  public void updateField(FieldData fd, ElementChar parent, Document document)
  {
    super.setResultText(formatNumber(fd.getSectionCount()));
  }

  @Override
  public String toString()
  {
    return "field-numpages{" + super.toString() + "}";
  }

  @Override
  public Element duplicate(int wantProperties, int wantBody)
  {
    return copy(wantProperties, wantBody);
  }
}
