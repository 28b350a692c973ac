/*
 * Represents a page-reference field: the constructor pulls a bookmark name and a hyperlink switch
 * out of the instruction text, and the page number is later written in as the field's result text
 * through setPageNumber. A paragraph can be attached with setParagraph, and copies carry the
 * bookmark, flag and paragraph over.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.env.DebugException2;
import net.evsavo.util.AssertException;

/**
 *  This class wraps the Page Ref field.<br/><br/>
 */
public class ElementFieldPageRef extends ElementField
{
  private String bookmark;
  private boolean hyperlink = false;
  /** The paragraph that this bookmark is on (if any). */
  private ElementPara paragraph;

  public ElementFieldPageRef(boolean simple, String instrText, ListBody body)
  {
    super(simple, null, instrText, body);
    String[] list = splitCommand(instrText);
    // Index 0 is skipped, so the first split token is never read as a switch or a bookmark. The
    // first other non-switch token becomes the bookmark, and a second one fails the assertion. A
    // backslash-star token stops the scan, so the tokens after it are not read.
    for (int ind = 1; ind < list.length; ind++)
    {
      if (list[ind].equals("\\p"))        // page before/after
        DebugException2.breakIfDebug();
      else if (list[ind].equals("\\h"))   // is hyperlink
        hyperlink = true;
      else if (list[ind].equals("\\*"))    // numeric format
        break;
      else {
        // first non-switch string is the name of the bookmark
        AssertException._assert(this.bookmark == null);
        this.bookmark = list[ind];
      }
    }
    AssertException._assert(this.bookmark != null);
  }


  public ElementFieldPageRef(ElementFieldPageRef src, int wantBody)
  {
    super(src, wantBody);
    this.bookmark = src.bookmark;
    this.hyperlink = src.hyperlink;
    // The paragraph reference is shared with the source, not copied.
    this.paragraph = src.paragraph;
  }


  public ElementFieldPageRef copy(int wantProperties, int wantBody)
  {
    return new ElementFieldPageRef(this, wantBody);
  }

  public String getBookmark()
  {
    return bookmark;
  }

  public boolean isHyperlink()
  {
    return hyperlink;
  }

  /**
   * Writes the plain decimal form, so 7 becomes "7", with no number formatting applied.
   */
  public void setPageNumber(int pageNumber)
  {
    super.setResultText(Integer.toString(pageNumber));
  }

  public ElementPara getParagraph()
  {
    return paragraph;
  }

  public void setParagraph(ElementPara paragraph)
  {
    this.paragraph = paragraph;
  }


  public boolean isUpdatedOnOutput()
  {
    return true;
  }

  @Override
  public String queryableName()
  {
    return "fieldpageref";
  }

  @Override
  public String toString()
  {
    return "field-pageref{" + super.toString() + ",name:" + this.bookmark + "}";
  }

  @Override
  public Element duplicate(int wantProperties, int wantBody)
  {
    return copy(wantProperties, wantBody);
  }

}
