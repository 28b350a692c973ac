package net.evsavo.document.element.field;

import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;

/**
 *  This class wraps an individual Field.<br/><br/>
 */
public class ElementFieldStyleRef extends ElementField
{
  /** The name of the style we are looking for. */
  private String styleName = null;


  protected ElementFieldStyleRef(boolean simple, ElementChar parentElement, String instrText, ListBody body)
          throws TinyException, TemplateParseException
  {
    super(simple, parentElement, instrText, body);

    // STYLEREF "Book Title"
    instrText.split("\"");
    // ind=8 is start of first cmd after STYLEREF
    int ind;
    // Skips spaces after the 8-character STYLEREF keyword; an instruction of 8 characters or fewer
    // yields an empty style name.
    for (ind = 8; ind < instrText.length(); ind++)
    {
      char ch = instrText.charAt(ind);
      if (ch != ' ')
        break;
    }
    StringBuffer buff = new StringBuffer();
    boolean inquote = false;
    // Quotes toggle quoting and are dropped, so "Book Title" becomes Book Title; an unquoted space
    // ends the name.
    while (ind < instrText.length())
    {
      char ch = instrText.charAt(ind++);
      if (ch == '"')
        inquote = !inquote;
      else if (ch == ' ' && !inquote)
        break;
      else
        buff.append(ch);
    }
    styleName = buff.toString();
  }


  public ElementFieldStyleRef(ElementFieldStyleRef src, int wantBody)
  {
    super(src, wantBody);
    this.styleName = src.styleName;
  }


  public ElementFieldStyleRef copy(int wantProperties, int wantBody)
  {
    return new ElementFieldStyleRef(this, wantBody);
  }


  @Override
  public void updateField(FieldData fd, ElementChar parent, Document document)
  {
    this.updateFieldUntil(fd, parent, document, null);
  }


  /**
   *  Searches the document for text in the style. If endElement is null the first matching
   *  character run is used, otherwise the search stops at the first matching run at or after
   *  endElement. A paragraph in the style ends the search and takes its body.
   */
  @Override
  public void updateFieldUntil(FieldData fd, ElementChar parent, Document document, Element endElement)
  {
    DocIterator iter = new DocIterator(document);
    String style = null;
    boolean hitElement = false;
    while (iter.hasNext())
    {
      Element elm = iter.advance();
      // Marks when the walk reaches endElement; later matching runs then stop the search.
      if (elm.equals(endElement))
        hitElement = true;

      if (elm instanceof ElementPara)
      {
        // check the paragraph style too
        String styleId = ((ElementPara)elm).getParaProps().getStyle();
        // A matching paragraph style wins at once and replaces this field's body with that
        // paragraph's body, leaving the result text unchanged.
        if (styleId != null && matchesStyle(styleId, fd))
        {
          body = ((ElementPara)elm).getListBody();
          break;
        }
      }
      if (!(elm instanceof ElementChar))
        continue;

      String styleId = ((ElementChar)elm).getStyle();
      if (styleId != null && matchesStyle(styleId, fd))
      {
        // Only a run whose next element is text supplies a value; with endElement set, each match
        // overwrites the value until endElement is reached.
        if (elm.getNext() instanceof ElementText)
        {
          style = ((ElementText)elm.getNext()).getText();
          if (endElement == null)
            hitElement = true;
        }
        if (hitElement)
          break;
      }
    }

    // If nothing matched, the previous result text is kept.
    if (style != null)
      super.setResultText(style);
  }

  // check if specified style matches the name we're looking for.
  private boolean matchesStyle(String styleId, FieldData fd)
  {
    // Assumes every styleId resolves in the document header; the name matches on either the style
    // id or its display name.
    ParaStyle style = fd.getDocHeader().getStyleByName(styleId);
    return this.styleName.equals(style.getStyleId()) || this.styleName.equals(style.getDisplayName());
  }

  @Override
  public Element duplicate(int wantProperties, int wantBody)
  {
    return copy(wantProperties, wantBody);
  }
}
