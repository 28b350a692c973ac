/*
 * Print field that adds no state of its own: each constructor hands its arguments straight to the
 * text-field base. Copying goes through copyField, which builds a new instance from the source and
 * the body choice.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;

/**
 *  This class wraps an individual Field.<br/><br/>
 */
public class ElementFieldPrint extends ElementFieldText
{

  public ElementFieldPrint(boolean simple, ElementChar parentElement, String instrText, ListBody body, String resultText)
          throws TinyException, TemplateParseException
  {
    super(simple, parentElement, instrText, body, resultText);
  }

  private ElementFieldPrint(boolean simple, ElementChar parentElement, String instrText, ListBody body, String resultText, String prefix)
  {
    super(simple, parentElement, instrText, body, resultText, prefix);
    DebugException2.breakIfDebug();
  }

  public ElementFieldPrint(ElementFieldPrint src, int wantBody)
  {
    super(src, wantBody);
  }

  /**
   * Both copy and duplicate route here, and only wantBody reaches the copy constructor, so the
   * properties choice has no effect in this class.
   */
  public ElementFieldPrint copyField(int wantProperties, int wantBody)
  {
    return new ElementFieldPrint(this, wantBody);
  }

  @Override
  public ElementFieldText copy(int wantProperties, int wantBody)
  {
    return copyField(wantProperties, wantBody);
  }

  @Override
  public Element duplicate(int wantProperties, int wantBody)
  {
    return copyField(wantProperties, wantBody);
  }
}
