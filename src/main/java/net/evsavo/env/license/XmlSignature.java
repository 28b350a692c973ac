package net.evsavo.env.license;

import java.io.StringReader;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Checks the XML signature of a license server response against the license server's public
 * key (ScoutKeySelector). A response that is not signed, or not signed with that key, fails.
 */
public final class XmlSignature {

	/**
	 * Only static methods; the class is not instantiated.
	 */
	private XmlSignature() {
	}

	/**
	 * Verify the signature of a response.
	 * @param xml the response.
	 * @param jbossSecurity true to use the JDK's own XML signature provider ("XMLDSig") rather
	 *                      than the first one registered (an application server may register
	 *                      its own).
	 * @return true only if the response holds a signature that validates against the license
	 *         server's public key.
	 */
	public static boolean verify(String xml, boolean jbossSecurity) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// getElementsByTagNameNS below needs a namespace-aware DOM. Without it no Signature
			// element is found, and every response fails.
			dbf.setNamespaceAware(true);
			// A response that carries a DOCTYPE fails to parse, and so fails verification.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

			NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			if (signatures.getLength() == 0)
				return false;

			// If the "XMLDSig" provider is not registered, getInstance throws, and the response
			// counts as unsigned.
			XMLSignatureFactory factory = jbossSecurity ? XMLSignatureFactory.getInstance("DOM", "XMLDSig")
					: XMLSignatureFactory.getInstance("DOM");
			// Only the first Signature element in the document is checked. Any others are ignored.
			DOMValidateContext context = new DOMValidateContext(new ScoutKeySelector(), signatures.item(0));
			XMLSignature signature = factory.unmarshalXMLSignature(context);
			return signature.validate(context);
		} catch (Exception ex) {
			// anything that cannot be read or checked is not signed.
			return false;
		}
	}
}
