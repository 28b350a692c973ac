package net.evsavo.env.xml;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlWriter;

import org.codehaus.stax2.XMLStreamWriter2;

/**
 * Document writer that streams the xml out through a StAX writer
 *
 */
public class StaxWriter extends XmlElementWriter implements XmlDocumentWriter, XmlWriterContext
{
  private XMLStreamWriter2 writer;
  private ArrayList<NamespaceScope> scopes ;

  private static WstxOutputFactory outputFactory = new WstxOutputFactory();

  static
  {
    // Repairing is off, so the writer emits namespaces exactly as declared; the scope stack below
    // tracks the declarations so prefixes can be resolved.
    outputFactory.setProperty("javax.xml.stream.isRepairingNamespaces", Boolean.FALSE);
  }

  /**
   * create a new document writer from a stream
   *
   * @param reportStream stream to write to
   * @param literalText not used
   * @return document writer
   */
  public static XmlDocumentWriter create(OutputStream reportStream, boolean literalText)
  {
    try
    {
      return new StaxWriter(reportStream);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * create a writer and write the xml declaration.
   *
   * @param reportStream stream to use
   * @throws XMLStreamException            exception creating the stream writer
   * @throws UnsupportedEncodingException unsupported UTF-8 in this JVM
   */
  private StaxWriter(OutputStream reportStream) throws XMLStreamException, UnsupportedEncodingException
  {
    // The document writer is its own context, so inherited element methods reach this writer's
    // stack.
    context = this;
    // The same encoding is given to the byte writer and the StAX writer, so the declaration
    // matches the bytes written. The declaration is written here, so processing instructions
    // follow it.
    writer = outputFactory.createXMLStreamWriter(new OutputStreamWriter(reportStream, "UTF-8"), "UTF-8");
    writer.writeStartDocument("1.0", "UTF-8", true);

    scopes = new ArrayList<NamespaceScope>() ;
  }

  public XMLStreamWriter2 getWriter()
  {
    return writer ;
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
    if (scopes.size() > 0)
      throw new IllegalArgumentException("Can only have one base element") ;
   try
   {
     return writeStartElement(name);
    }
    catch (Exception ex)
    {
      throw new IllegalArgumentException(ex.getMessage() + " in addElement(" + name + ")");
    }
  }

  /**
   * Start a new report with the given document element namespaced.
   *
   * @param name of the element, we assume there are no &gt; in it (if there are, you need to escape them yourself)
   * @param uri  namespace
   * @return the element being processed
   */
  @Override
  public XmlWriter addAttribute2(String name, String uri)
  {
    if (scopes.size() > 0)
      throw new IllegalArgumentException("Can only have one base element") ;
    try
    {
      return startNamespacedElement(name, uri);
    }
    catch (Exception ex)
    {
      throw new IllegalArgumentException(ex.getMessage() + " in addElement(" + name + "," + uri + ")");
    }
  }

  /**
   * add a processing instruction to the document - this must be before the root element (e.g. xml-stylesheet)
   *
   * @return the stream writer
   * @param name name of the processing directive
   * @param value value of the processing directive
   */
  @Override
  public XmlDocumentWriter openDocument(String name, String value)
  {
    if (scopes.size() > 0)
      throw new IllegalArgumentException("Must place processing instructions before elements") ;
    try
    {
      writer.writeProcessingInstruction(name, value) ;
      return this ;
    }
    catch (Exception ex)
    {
      throw new IllegalArgumentException(ex.getMessage() + " in addProcessingInstruction(" + name + "," + value + ")");
    }
  }

  @Override
  public void finish() throws IOException
  {
    try
    {
      // Closes every still-open element, innermost first, before ending the document; the stream
      // is flushed but not closed.
      while (scopes.size()  > 0)
      {
        scopes.remove(scopes.size() - 1) ;
        writer.writeEndElement();
      }
      writer.writeEndDocument() ;
      writer.flush() ;
    }
    catch (XMLStreamException ex)
    {
      throw new IllegalArgumentException(ex) ;
    }
  }

  /**
   * Like the dom4j version, but end tags are written as elements are popped, so a closed element
   * cannot be written to again.
   */
  public void makeCurrent(XmlElementWriter element) throws XMLStreamException
  {
    while (scopes.size() > 0)
    {
      XmlElementWriter elem = scopes.get(scopes.size() - 1).getElement() ;
      if (elem.getDepth() == element.getDepth())
        return ;
      scopes.remove(scopes.size() - 1) ;
      writer.writeEndElement();
    }
    // Reached when the target is not open; by then every end tag has been written and the stack is
    // empty.
    throw new IllegalArgumentException("tried to use element already written") ;
  }

  public void pushElement(XmlElementWriter element)
  {
    scopes.add(new NamespaceScope(element)) ;
  }

  public void addNamespace(String prefix, String uri)
  {
    // Adds the declaration to the innermost open element; at least one element must be open, or
    // the index is out of range.
    scopes.get(scopes.size() - 1).putNamespace(prefix, uri) ;
  }

  public String getNamespaceUri(String prefix)
  {
    // Searches innermost first, so a nearer declaration of a prefix shadows an outer one; returns
    // null when the prefix is unbound.
    ListIterator<NamespaceScope> scopeIterator = scopes.listIterator(scopes.size());
    while (scopeIterator.hasPrevious())
    {
      NamespaceScope scope = scopeIterator.previous() ;
      String uri = scope.lookupNamespace(prefix);
      if (uri != null)
        return uri;
    }
    return null ;
  }

  protected static class NamespaceScope
  {
    private XmlElementWriter element ;
    private Map<String, String> namespaces ;

    public NamespaceScope(XmlElementWriter element)
    {
      this.element = element ;
    }

    public XmlElementWriter getElement()
    {
      return element;
    }

    public void putNamespace(String prefix, String uri)
    {
      // The map is created on first use, so elements without declarations carry no map.
      if (namespaces == null)
        namespaces = new HashMap<String, String>();
      namespaces.put(prefix, uri) ;
    }

    public String lookupNamespace(String prefix)
    {
      if (namespaces == null)
        return null ;
      return namespaces.get(prefix) ;
    }
  }
}
