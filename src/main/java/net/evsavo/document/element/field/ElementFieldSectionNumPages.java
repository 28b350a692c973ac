/*
 * Field whose result is the page count of the current section in the field data, formatted by the
 * number-field base; it holds no state beyond what the base copies.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.Document;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;

/**
 *  This class wraps the Number Pages field.<br/><br/>
 */
public class ElementFieldSectionNumPages extends ElementFieldNumber
{


  public ElementFieldSectionNumPages(boolean simple, String instrText, ListBody body)
  {
    super(simple, instrText, body);
  }

  public ElementFieldSectionNumPages(ElementFieldSectionNumPages src, int wantBody)
  {
    super(src, wantBody);
  }

  public ElementFieldSectionNumPages copy(int wantProperties, int wantBody)
  {
    return new ElementFieldSectionNumPages(this, wantBody);
  }


  /**
   * Reads fd.getSection(), so the field data must carry a section when this runs; parent and
   * document are not used.
   */
  @Override
  public void updateField(FieldData fd, ElementChar parent, Document document)
  {
    super.setResultText(formatNumber(fd.getSection().getNumPages()));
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
