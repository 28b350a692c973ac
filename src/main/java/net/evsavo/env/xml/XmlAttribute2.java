/*
 * Immutable holder for one attribute's namespace URI, prefix, local name and value. The
 * two-argument constructor splits a prefixed name at its first colon and leaves the URI null.
 * getQualifiedName joins the prefix and local name back together.
 */
package net.evsavo.env.xml;

/**
 * Represents an attribute in an XML document.
 */
public final class XmlAttribute2 {
   private final String namespaceUri;
   private final String prefix;
   private final String localName;
   private final String value;

   public XmlAttribute2(String name, String value) {
      if (name == null) {
         localName = null;
         prefix = null;
      } else if (name.indexOf(':') != -1) {
         prefix = name.substring(0, name.indexOf(':'));
         localName = name.substring(name.indexOf(':') + 1);
      } else {
         localName = name;
         prefix = null;
      }
      namespaceUri = null;
      this.value = value;
   }

   public XmlAttribute2(String namespaceUri, String prefix, String localName, String value) {
       this.namespaceUri = namespaceUri;
       this.prefix = prefix;
       this.localName = localName;
       this.value = value;
   }

   public String getNamespaceUri() {
      return namespaceUri;
   }

   public String getPrefix() {
      return prefix;
   }

   public String getLocalName() {
      return localName;
   }

   public String getQualifiedName() {
      String qualifiedName = localName;
      // A null or empty prefix yields the bare local name.
      if (prefix != null && prefix.length() > 0)
         qualifiedName = prefix + ":" + localName;
      return qualifiedName;
   }
   public String getValue() {
      return value;
   }
}
