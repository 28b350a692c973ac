package net.evsavo.env.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Document writer that builds a dom4j document and writes it to a stream when finished
 *
 */
public class Dom4jWriter extends Dom4jWriteElement implements XmlDocumentWriter
{
  private OutputStream output;
  private boolean literalText;
  private ArrayList<Dom4jWriteElement> openElements;

  /**
   * create a new document writer from a stream
   * @param reportStream stream to write to
   * @param literalText true to write text without escaping it
   * @return document writer
   */
  public static Dom4jWriter create(OutputStream reportStream, boolean literalText)
  {
    return new Dom4jWriter(DocumentHelper.createDocument(), reportStream, literalText) ;
  }

  private Dom4jWriter(Document doc, OutputStream reportStream, boolean literalText)
  {
    super(doc) ;
    // The root writer is its own document, so the inherited methods that call
    // document.closeElementsUntil work on this writer's stack.
    document = this ;
    output = reportStream ;
    this.literalText = literalText ;
    openElements = new ArrayList<Dom4jWriteElement>() ;
  }

  /**
   * Add a new XML comment to the document
   *
   * @return the element being processed
   * @param name the comment text
   */
  @Override
  public XmlWriter startElement(String name)
  {
    ((Document)node).addComment(name) ;
    return this ;
  }

  /**
   * add a new element to the document - this must be the first document element added
   *
   * @return the element being processed
   * @param name of the element, we assume there are no &gt; in it (if there are, you need to escape them yourself)
   */
  @Override
  public XmlWriter writeText(String name)
  {
    // Any open element means the root already exists; a second root would make the XML invalid.
    if (openElements.size() > 0)
      throw new IllegalArgumentException("Can only have one base element") ;
    return addChildElement(name) ;
  }

  /**
   * add a new namespaced element to the document - this must be the first document element added
   *
   * @return the element being processed
   * @param name of the element, we assume there are no &gt; in it (if there are, you need to escape them yourself)
   * @param uri namespace
   */
  @Override
  public XmlWriter addAttribute2(String name, String uri)
  {
    if (openElements.size() > 0)
      throw new IllegalArgumentException("Can only have one base element") ;
    return addChildElementNs(name, uri) ;
  }


  /**
   * add a processing instruction to the document - this must be before the root element (e.g. xml-stylesheet)
   *
   * @return the stream writer
   * @param name of the processing directive
   * @param value of the processing directive
   */
  @Override
  public XmlDocumentWriter openDocument(String name, String value)
  {
    // Processing instructions must come before the root element, so they are refused once any
    // element is open.
    if (openElements.size() > 0)
      throw new IllegalArgumentException("Must place processing instructions before elements") ;

    ((Document)node).addProcessingInstruction(name, value) ;
    return this ;
  }

  @Override
  public void finish() throws IOException
  {
    // Nothing is written before this point: the whole dom4j tree is serialized here in one pass
    // and the stream is flushed, not closed.
    if (literalText)
    {
      OutputFormat format = OutputFormat.createPrettyPrint() ;
      format.setIndent(true) ;
      format.setNewlines(true) ;
      format.setPadText(false) ;
      format.setTrimText(false) ;
      // Text is written without escaping, so callers that chose literalText must supply text that
      // is already well formed.
      NonEscapingXmlWriter writer = new NonEscapingXmlWriter(output, format) ;
      writer.setEscapeText(false);
      writer.write(node) ;
      writer.flush() ;
    }
    else
    {
      OutputFormat format = OutputFormat.createPrettyPrint() ;
      format.setTrimText(false) ;
      format.setIndent(true);
      format.setNewlines(true);
      format.setEncoding("UTF-8") ;
      XMLWriter writer = new XMLWriter(output, format) ;
      writer.write(node) ;
      writer.flush() ;
    }
  }


  /**
   * Pops the elements opened after the target until the target is on top. Matching is by getDepth,
   * which returns the element's serial number. If the target is not open, every entry is popped
   * and the call throws, leaving the stack empty.
   */
  void closeElementsUntil(Dom4jWriteElement element)
  {
    while (openElements.size() > 0)
    {
      Dom4jWriteElement elem = openElements.get(openElements.size() - 1) ;
      if (elem.getDepth() == element.getDepth())
        return ;
      openElements.remove(openElements.size() - 1) ;
    }
    throw new IllegalArgumentException("element " + element.getElementName() + " is already written") ;
  }

  void pushElement(Dom4jWriteElement add)
  {
    openElements.add(add) ;
  }

  /**
   * The number of open elements. It is 1 when only the root element is open, which addChildElement
   * uses to apply the default namespace.
   */
  int depth()
  {
    return openElements.size() ;
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder("Dom4jWriteElement ") ;
    for (Dom4jWriteElement elem : openElements)
      buf.append(elem.node.getName()).append('/') ;
    return buf.toString() ;
  }
}
