package net.evsavo.env.xml;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.Map;

import net.evsavo.datasource.dom4j.Dom4jDataSource;
import net.evsavo.util.SaxFactories;
import net.evsavo.util.StringUtils;
import net.evsavo.util.xml.XmlWriter;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

/**
 * XmlWriter that writes into a dom4j element
 *
 */
public class Dom4jWriteElement implements XmlWriter
{
  protected Branch node;
  private boolean hasAttributes;
  private boolean hasChildren;
  protected Dom4jWriter document;
  private String defaultNamespace;
  /**
   * One counter is shared by every writer, so each element gets its own number, and equal serials
   * mean the same element on the open stack.
   */
  private static int nextId = 1;
  private int serial;

  protected Dom4jWriteElement(Element xmlElement, Dom4jWriter doc)
  {
    node = xmlElement;
    document = doc;
    hasChildren = false;
    hasAttributes = false;
    serial = nextId++;
  }

  /**
   * Used for the document node; the subclass sets document to itself after this runs.
   */
  protected Dom4jWriteElement(Branch xmlElement)
  {
    node = xmlElement;
    hasChildren = false;
    hasAttributes = false;
    serial = nextId++;
  }

  /**
   * unique serial number of this element - used to find this element among the open elements
   *
   * @return the serial number
   */
  @Override
  public int getDepth()
  {
    return serial;
  }

  /**
   * Add a new XML comment to this element
   *
   * @return the element being processed
   * @param name the comment text
   */
  @Override
  public XmlWriter startElement(String name)
  {
    ((Element)node).addComment(name);
    return this;
  }

  /**
   * add a new child element to this element
   *
   * @return the element being processed
   * @param name of the element, we assume there are no &gt; in it (if there are, you need to escape them yourself)
   */
  @Override
  public XmlWriter writeText(String name)
  {
    try
    {
      // Writing to an element first closes any of its open descendants. If the element is already
      // closed, this throws, and the message is extended with the call's details.
      document.closeElementsUntil(this);
      return addChildElement(name);
    }
    catch (IllegalArgumentException ex)
    {
      throw new IllegalArgumentException(ex.getMessage() + " in addElement(" + name + ")");
    }
  }

  /**
   * add a new child element to this element, in the default namespace if this is the document element
   *
   * @return the element being processed
   * @param name of the element, we assume there are no &gt; in it (if there are, you need to escape them yourself)
   */
  protected XmlWriter addChildElement(String name)
  {
    hasChildren = true;
    Element d4jElem;
    // A stack size of 1 means this is the root element with nothing else open, so only the root's
    // direct children are created in the default namespace declared on it.
    if (defaultNamespace != null && document.depth() == 1)
    {
      d4jElem = node.addElement(name, defaultNamespace);
    }
    else
    {
      d4jElem = node.addElement(name);
    }
    Dom4jWriteElement elem = new Dom4jWriteElement(d4jElem, document);
    document.pushElement(elem);
    return elem;
  }

  /**
   * add a new namespaced child element to this element
   *
   * @param name  of the element, we assume there are no &gt; in it (if there are, you need to escape them yourself)
   * @param nsUri namespace
   * @return the Dom4jWriteElement
   */
  @Override
  public XmlWriter addAttribute2(String name, String nsUri)
  {
    try
    {
      document.closeElementsUntil(this);
      return addChildElementNs(name, nsUri);
    }
    catch (IllegalArgumentException ex)
    {
      throw new IllegalArgumentException(ex.getMessage() + " in addElement(" + name + "," + nsUri + ")");
    }
  }

  /**
   * add a new namespaced child element to this element
   *
   * @param name  of the element, we assume there are no &gt; in it (if there are, you need to escape them yourself)
   * @param nsUri namespace
   * @return the element being processed
   */
  protected XmlWriter addChildElementNs(String name, String nsUri)
  {
    hasChildren = true;
    // Children are pushed onto the shared open stack, so they stay writable until a call on one of
    // their ancestors closes them.
    Dom4jWriteElement elem = new Dom4jWriteElement(node.addElement(name, nsUri), document);
    document.pushElement(elem);
    return elem;
  }

  /**
   * add a copy of the given element as a child of this element
   *
   * @param element the xml element to add
   * @return the element being processed
   */
  @Override
  public XmlWriter addElement(XmlElement2 element)
  {
    XmlWriter writeElem;
    if (element.hasNamespace())
    {
      writeElem = addAttribute2(element.getQualifiedName(), element.getNamespaceUri());
    }
    else
    {
      writeElem = writeText(element.getQualifiedName());
    }
    // Namespace declarations must go before attributes, because setAttribute throws once
    // attributes or children exist.
    Iterator<Map.Entry<String, String>> nsIter = element.getNamespaces().entrySet().iterator();
    while (nsIter.hasNext())
    {
      Map.Entry<String, String> ns = nsIter.next();
      writeElem.setAttribute(ns.getKey(), ns.getValue());
    }
    for (XmlAttribute2 attr : element.getAttributeList())
    {
      writeElem.addNamespace2(attr.getQualifiedName(), attr.getValue());
    }
    if (!StringUtils.isNullOrEmpty(element.getText()))
    {
      writeElem.endElement(element.getText());
    }
    // The child elements are copied after the text, inside the copied element.
    writeElem.appendItem(element.getElements());
    return writeElem;
  }

  /**
   * Copy all the items in the node list to this element.
   *
   * @param list to copy to this element.
   * @return number of elements copied.
   */
  @Override
  public int appendItem(XmlNodeList list)
  {
    Iterator<XmlElement2> it = list.iterator();
    while (it.hasNext())
    {
      XmlElement2 element = it.next();
      addElement(element);
    }
    // Returns the list size; any failure throws before this point, so the count only covers fully
    // copied lists.
    return list.size();
  }

  /**
   * Adds a namespace declaration to this element, but note the sequence: call this
   * before adding attributes or child elements.
   *
   * @param prefix prefix to the xml
   * @param url    namespace URL
   * @return the writer (good for chaining)
   */
  @Override
  public XmlWriter setAttribute(String prefix, String url)
  {
    document.closeElementsUntil(this);
    // Declarations must precede attributes and children. Otherwise the rule that declarations come
    // first cannot be kept.
    if (hasAttributes || hasChildren)
    {
      throw new IllegalArgumentException("cannot add a namespace after attributes or elements");
    }
    ((Element)node).addNamespace(prefix, url);
    // Only the first empty-prefix declaration becomes the default namespace; later ones are added
    // to the element but do not replace it.
    if (defaultNamespace == null && prefix.length() == 0)
      defaultNamespace = url;
    return this;
  }

  /**
   * check if this element already declares the given namespace
   *
   * @param prefix namespace prefix
   * @param uri namespace URI
   * @return true if the namespace is already declared
   */
  @SuppressWarnings("unchecked")
  private boolean hasNamespace(String prefix, String uri)
  {
    Iterator nsIter = ((Element)node).declaredNamespaces().iterator();
    while (nsIter.hasNext())
    {
      Namespace ns = (Namespace)nsIter.next();
      if (ns.getPrefix().equals(prefix) && ns.getURI().equals(uri))
        return true;
    }
    return false;
  }

  /**
   * Get the namespace URI bound to a prefix.
   *
   * @param prefix namespace prefix to find URI for
   * @return URI for the namespace
   */
  @Override
  public String getText(String prefix)
  {
    return ((Element)node).getNamespaceForPrefix(prefix).getStringValue();
  }

  /**
   * Add a new attribute to this element - this must be before any child element is added
   *
   * @param name  name of the attribute, we assume there are no &gt; in it (if there are, you need to escape them yourself)
   * @param value value of the attribute, not escaped in any way so you must escape it yourself
   */
  @Override
  public XmlWriter addNamespace2(String name, String value)
  {
    try
    {
      document.closeElementsUntil(this);
      // Attributes must come before any child element of this writer.
      if (hasChildren)
      {
        throw new IllegalArgumentException("cannot add an attribute after elements");
      }
      hasAttributes = true;
      ((Element)node).addAttribute(name, value);
      return this;
    }
    catch (IllegalArgumentException ex)
    {
      throw new IllegalArgumentException(ex.getMessage() + " in addAttribute(" + name + "," + value + ")");
    }
  }


  /**
   * Add a new namespaced attribute to this element - this must be before any child element is added
   *
   * @param name  name of the attribute, we assume there are no &gt; in it
   * @param uri   namespace of the attribute, we assume there are no &gt; in it
   * @param value value of the attribute, not escaped in any way so you must escape it yourself
   * @return the writer (good for chaining)
   */
  @Override
  public XmlWriter addNamespacedAttribute(String name, String uri, String value)
  {
    try
    {
      document.closeElementsUntil(this);
      if (hasChildren)
      {
        throw new IllegalArgumentException("cannot add an attribute after elements");
      }
      hasAttributes = true;
      ((Element)node).addAttribute(QName.get(name, uri), value);
      return this;
    }
    catch (IllegalArgumentException ex)
    {
      throw new IllegalArgumentException(ex.getMessage() + " in addAttribute(" + name + "," + uri + "," + value + ")");
    }
  }

  /**
   * return the name of this element, without the namespace prefix
   *
   * @return element name
   */
  public String getElementName()
  {
    return node.getName();
  }

  public String getText()
  {
    // Reading the text also closes every open descendant of this element.
    document.closeElementsUntil(this);
    return node.getText();
  }

  /**
   * Set the text of this element, after checking it.
   *
   * @param value the text to write.
   */
  @Override
  public void endElement(String value)
  {
    // The text is checked before any open children are closed, so rejected text leaves the open
    // stack unchanged.
    SaxFactories.checkText(value);
    document.closeElementsUntil(this);
    node.setText(value);
  }

  /**
   * Set the text of this element from part of a char array.
   *
   * @param text   text to write
   * @param start  position in char[] to start from (or 0 to start at the first char)
   * @param length number of characters to write
   */
  @Override
  public void writeChars(char[] text, int start, int length)
  {
    document.closeElementsUntil(this);
    node.setText(new String(text, start, length));
  }

  /**
   * Set the text of this element.
   *
   * @param text the text to write.
   */
  @Override
  public void writeCData(String text)
  {
    document.closeElementsUntil(this);
    node.setText(text);
  }


  /**
   * Parse the xml and add its root element as a child of this element.
   *
   * @param xml the xml to add
   */
  @Override
  public void writeXml(String xml) throws TinyException
  {
    try
    {
      SAXReader reader = Dom4jDataSource.createSAXReader();
      // Parsed as UTF-8 bytes. The root is detached from the parsed document because a dom4j node
      // can belong to only one parent. It is not pushed onto the open stack, so it cannot be
      // written to afterwards. Any failure is wrapped as a TinyException.
      Document xmlDoc = reader.read(new ByteArrayInputStream(xml.getBytes("UTF8")));
      Element element = xmlDoc.getRootElement();
      element.detach();
      node.add(element);
      return;
    }
    catch (Exception ex)
    {
      throw new TinyException(ex);
    }
  }

  @Override
  public String toString()
  {
    return "Dom4jWriteElement " + node.getName() ;
  }
}
