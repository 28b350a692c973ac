/*
 * Subject field adding no state of its own: its constructors pass their arguments straight to the
 * text-field base. Every copy path ends in copyField, which returns a new instance built from this
 * one with the requested body choice.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;

/**
 *  This class wraps an individual Field.<br/><br/>
 */
public class ElementFieldSubject extends ElementFieldText
{

  public ElementFieldSubject(boolean simple, ElementChar parentElement, String instrText, ListBody body, String resultText)
          throws TinyException, TemplateParseException
  {
    super(simple, parentElement, instrText, body, resultText);
  }

  private ElementFieldSubject(boolean simple, ElementChar parentElement, String instrText, ListBody body, String resultText, String prefix)
  {
    super(simple, parentElement, instrText, body, resultText, prefix);
  }

  public ElementFieldSubject(ElementFieldSubject src, int wantBody)
  {
    super(src, wantBody);
  }

  /**
   * Returns the concrete type so callers avoid a cast; copy narrows it to the base text type and
   * duplicate to Element.
   */
  public ElementFieldSubject copyField(int wantProperties, int wantBody)
  {
    return new ElementFieldSubject(this, wantBody);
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
