/*
 * Models one choice branch of an alternate-content block: an ordered body of child elements, a
 * requires string, raw XML text and a map of relationships keyed by ID. ElementAlternateContent
 * creates these through addChoice, reads the first one back through getChoice, and gathers their
 * block children through getBlocks, which filters the body down to ElementBlock entries. Copies
 * rebuild the body according to the copyBody flag and get a fresh relationships map that still
 * shares the Relationship objects with the source.
 */
package net.evsavo.document.element.word;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;

public class ElementChoice extends Element implements IElementBody {
    private String requires;
    private ListBody body;
    private String xml;
    private Map<String, Relationship> relationships;

    /**
     * The requires value of this choice.
     */
    public String getRequires() {
        return requires;
    }

    public void setRequires(String choiceRequires) {
        this.requires = choiceRequires;
    }

    /**
     * Whether this choice requires wpg or wps.
     */
    public boolean isWpgOrWps() {
        // Calling equals on the literal keeps this false, rather than throwing, if requires was
        // set to null.
        return "wpg".equals(this.requires) || "wps".equals(this.requires);
    }

    /**
     * Constructor.
     */
    public ElementChoice() {
        // Requires and xml start as empty strings, not null, so a new choice returns strings from
        // their getters.
        this.requires = "";
        this.body = new ListBody(this);
        this.xml = "";
        relationships = new HashMap<String, Relationship>();
    }

    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    public ElementChoice(ElementChoice src, int copyBody) {
        super(src);
        this.body = this.copyBody(this, src.body, copyBody);
        this.requires = src.requires;
        this.xml = src.xml;
        // A new map, so adding relationships to the copy leaves the source untouched; the
        // Relationship values themselves are the same objects.
        this.relationships = new HashMap<String, Relationship>(src.relationships);
    }

    /**
     * Returns a copy of this element.
     */
    public ElementChoice copy(int copyProps, int copyBody) {
        // copyProps is not used; only copyBody reaches the copy constructor.
        return new ElementChoice(this, copyBody);
    }

    /**
     * Returns ElementChoiceEnd for this block.
     */
    @Override
    public Element getElement() {
        return new ElementChoiceEnd(this);
    }

  public void addRelationship(String id, Relationship relationship){
      // An existing entry with the same id is replaced.
      relationships.put(id, relationship);
    }

    public Map<String, Relationship> getRelationships(){
      return relationships;
    }
        

	/**
	 * Returns the block child elements of this element.
	 */
	public List<ElementBlock> getBlocks(){
		// Only direct children of the body are checked, kept in body order; an empty body gives an
		// empty list.
		List<ElementBlock> children = new ArrayList<ElementBlock>();
		for (Element el : body){
			if (el instanceof ElementBlock)
				children.add((ElementBlock)el);
		}
		
		return children;
	}
	
    /**
     * Returns a constant identifying the type of this element.
     */
    public int getType() {
        return 41;
    }

    /**
     * The XML of this choice.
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

    @Override
    public String queryableName() {
            return "choice";
        }
    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copy(copyProps, copyBody);
    }
    
    public static class Relationship {
      private String type;
      private String target;
      private String mode;

      public String getType() {
        return type;
      }

      public String getTarget() {
        return target;
      }

      public String getMode() {
        return mode;
      }

      public int getImageIndex() {
        return imageIndex;
      }

      private int imageIndex;

    /**
     * An external target gets imageIndex -1, while the three-argument form marks the target
     * Internal with the given index.
     */
    public Relationship(String type, String target) {
			this.type = type;
			this.target = target;
			this.mode = "External";
            imageIndex = -1;
		}

      public Relationship(String type, String target, int imageIndex) {
        this.type = type;
        this.target = target;
        this.mode = "Internal";
        this.imageIndex = imageIndex;
      }
	}

}
