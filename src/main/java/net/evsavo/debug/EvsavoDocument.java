package net.evsavo.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.DataSourceTags;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.DebugException2;
import net.evsavo.tags.BaseTag;

/**
 * Document structure.
 */
public class EvsavoDocument implements IHasBody {

  private List body = new ArrayList();

  /**
   * A document element.
   */
  public static class DocElement {}

  /**
   * A document element with a body.
   */
  public abstract class BodyElement extends DocElement implements IHasBody {
    private List body = new ListWrapper();
    /**
     * The body of this item
     */
    @Override
    public List getBody() {
      return body;
    }

  }

  /**
   * A tag.
   */
  public static class Tag extends DocElement {
    int xmlType;
    Map attributes;

    /**
     * The attributes are copied into a new map, so later changes to the tag's own map do not show
     * here.
     */
    public Tag(BaseTag tag) {
      xmlType = tag.getXmlType();
      attributes =  new HashMap();
      attributes.putAll(tag.getAttributes());
    }

    public int getXmlType() {
      return xmlType;
    }

    public Map getAttributes() {
      return attributes;
    }

    /**
     * The actual guid for this item.
     */
    public String getGuid() {
      // Returns null if the tag has no "id" attribute.
      return (String)attributes.get("id");
    }

    @Override
    public String toString() {
      return DataSourceTags.EnumToType(xmlType) + ' ' + attributes.toString();
    }
  }

  /**
   * Some content as text.
   */
  public class Text extends DocElement {
    String text;
    public Text(String text) {
      super();
      this.text = text;
    }

    public String getText() {
      return text;
    }

    @Override
    public String toString() {
      return text;
    }
  }

  /**
   * Chart in the document.
   */
  public class Chart extends DocElement {
    @Override
    public String toString() {
      return "chart";
    }
  }

  /**
   * Bitmap in the document.
   */
  public class Bitmap extends DocElement {
    @Override
    public String toString() {
      return "bitmap";
    }
  }

  /**
   * A paragraph.
   */
  public class Paragraph extends BodyElement {
    @Override
    public String toString() {
      return "paragraph";
    }
  }

  /**
   * A text box.
   */
  public class TextBox extends BodyElement {
    @Override
    public String toString() {
      return "text box";
    }
  }

  /**
   * A cell.
   */
  public class Cell extends BodyElement {
    @Override
    public String toString() {
      return "cell";
    }
  }

  /**
   * A row.
   */
  public class Row extends BodyElement {
    @Override
    public String toString() {
      return "row";
    }
  }

  /**
   * A table.
   */
  public class Table extends BodyElement {
    @Override
    public String toString() {
      return "table";
    }
  }

  /**
   * The main body of this item
   */
  @Override
  public List getBody() {
    return body;
  }

  private static boolean isParagraphBody(List parent, List child) {
    if (parent == null || parent.size() == 0)
      return false;
    Object last = parent.get(parent.size() - 1);
    return last instanceof Paragraph && ((Paragraph)last).getBody() == child;
  }

  /**
   * Build a document based on the passed document.
   */
  public EvsavoDocument(Document doc) {
    // stackBody holds the parent bodies to return to when a container closes, and stackTable holds
    // the open tables for row and cell lookup.
    ListWrapper stackBody = new ListWrapper();
    List bodyOn = body;
    ListWrapper stackTable = new ListWrapper();
    int headerCount = 0;

    for (DocIterator li = new DocIterator(doc); li.hasNext();) {
      Element element = li.advance();

      switch (element.getType()) {
        // Header contents are skipped. The start and end elements are counted so nested headers
        // balance.
        case Element.TYPE_HEADER:  //header start
          headerCount++;
          break;

        case Element.TYPE_HEADER_END:  //header end
          headerCount--;
          break;
      }

      if (headerCount > 0)  //we ignore the header
        continue;

      switch (element.getType()) {
        // This runs before the shared cell-end pop below. If the closing cell still has a paragraph open,
        // the paragraph's parent body is popped first, so the next pop returns to the body outside
        // the cell.
        case Element.TYPE_CELL_END:  //table cell end
          List srows = ((Table)stackTable.peekTail()).getBody();
          List scells = ((Row)srows.get(srows.size() - 1)).getBody();
          Cell scell = (Cell)scells.get(scells.size() - 1);
          for (Iterator it = scell.getBody().iterator(); it.hasNext();) {
            if (it.next() instanceof Paragraph && bodyOn != scell.getBody()) {
              bodyOn = (List)stackBody.popTail();
              break;
            }
          }
          break;

        case Element.TYPE_PARA:   //paragraph start
        case Element.TYPE_TABLE:  //table start
          // A paragraph is closed only when the next paragraph or table starts, by popping back to
          // its parent. An empty current body that is not a paragraph's is left open and reused.
          if (stackBody.size() > 0 && bodyOn != null && (bodyOn.size() > 0 || isParagraphBody((List)stackBody.peekTail(), bodyOn)))  //an empty container body that is not a paragraph's, so we just move on.
            bodyOn = (List)stackBody.popTail();
          break;
      }

      switch (element.getType()) {
        case Element.TYPE_CHART:  //chart
          bodyOn.add(new Chart());
          break;

        case Element.TYPE_PICT:   //bitmap
          DebugException2.breakIfDebug();
          bodyOn.add(new Bitmap());
          break;

        case Element.TYPE_TEXT:   //text
          bodyOn.add(new Text(((ElementText)element).getText()));
          break;

        case Element.TYPE_EXT:  //tag
          bodyOn.add(new Tag((BaseTag)element));
          break;

        case Element.TYPE_TABLE:  //table start
          Table table = new Table();
          bodyOn.add(table);
          stackTable.add(table);
          stackBody.add(bodyOn);
          break;

        case Element.TYPE_ROW:  //table row
          ((Table)stackTable.peekTail()).getBody().add(new Row());
          break;

        case Element.TYPE_CELL:   //table cell
          Cell cell = new Cell();
          List rows = ((Table)stackTable.peekTail()).getBody();
          ((Row)rows.get(rows.size() - 1)).getBody().add(cell);
          stackBody.add(bodyOn);
          bodyOn = cell.getBody();
          break;

        case Element.TYPE_TABLE_END:  //table end
          stackTable.popTail();
          bodyOn = (List)stackBody.popTail();
          break;

        case Element.TYPE_TEXTBOX:  //text box start
          TextBox textbox = new TextBox();
          bodyOn.add(textbox);
          stackBody.add(bodyOn);
          bodyOn = textbox.getBody();
          break;

        case Element.TYPE_TEXTBOX_END:  //text box end
        // Table-cell end also passes through the first switch above, so it may pop twice.
        case Element.TYPE_CELL_END:  //table cell end
          bodyOn = (List)stackBody.popTail();
          break;

        case Element.TYPE_PARA:   //paragraph start
          Paragraph para = new Paragraph();
          bodyOn.add(para);
          stackBody.add(bodyOn);
          bodyOn = para.getBody();
          break;
      }
    }
  }
}
