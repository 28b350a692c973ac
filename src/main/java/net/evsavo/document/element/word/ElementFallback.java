/*
 * Models the fallback branch of an alternate-content block: a body of child elements, raw XML text
 * and a map of relationships keyed by ID that reuses ElementChoice.Relationship.
 * ElementAlternateContent expects it as the second body entry and adds it through addFallback.
 * Copies rebuild the body according to the copyBody flag and get a new map holding the same
 * Relationship objects.
 */
package net.evsavo.document.element.word;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;

public class ElementFallback extends Element implements IElementBody {
    private ListBody body;
    private String xml;
    private Map<String, ElementChoice.Relationship> relationships;

    /**
     * Constructor.
     */
    public ElementFallback() {
        this.body = new ListBody(this);
        this.xml = "";
        relationships = new HashMap<String, ElementChoice.Relationship>();
    }

    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    public ElementFallback(ElementFallback src, int copyBody) {
        super(src);
        this.body = this.copyBody(this, src.body, copyBody);
        this.xml = src.xml;
        // Copying the map keeps later addRelationship calls on either element separate, while the
        // entries themselves stay shared.
        this.relationships = new HashMap<String, ElementChoice.Relationship>(src.relationships);
    }

    /**
     * Returns a copy of this element.
     */
    public ElementFallback copy(int copyProps, int copyBody) {
        // copyProps is ignored here.
        return new ElementFallback(this, copyBody);
    }

    /**
     * Returns ElementFallbackEnd for this block.
     */
    @Override
    public Element getElement() {
        return new ElementFallbackEnd(this);
    }

    /**
     * Returns a constant identifying the type of this element.
     */
    public int getType() {
        return 43;
    }

    /**
     * The XML of this fallback.
     */
    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    @Override
    public ListBody getListBody() {
        return body;
    }

    @Override
    public boolean hasListBody() {
        return false;
    }

    public void addRelationship(String id, ElementChoice.Relationship rel) {
      // Putting an id that already exists replaces its earlier relationship.
      relationships.put(id, rel);
    }

    public Map<String, ElementChoice.Relationship> getRelationships(){
      // The live map is returned, so a caller's changes affect this fallback and any copy made
      // afterwards.
      return relationships;
    }

    @Override
    public String queryableName() {
            return "fallback";
        }
    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copy(copyProps, copyBody);
    }

}
