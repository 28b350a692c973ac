package net.evsavo.document.element;

/**
 * This element marks the end of the area that is part of the link.
 **/
public class ElementLinkEnd extends Element {

  /**
   * Create a new ElementLinkEnd.
   */
  public ElementLinkEnd() {
  }

  /**
   * Copy Constructor (do not copy body or container (set null)).
   *
   * @param src Element to copy from.
   */
  public ElementLinkEnd(Element src) {
    // Accepts any Element, since this marker keeps no fields of its own.
    super(src);
  }

  /**
   * Create a copy of this element and return it. Note that the new element will have no container or parent.
   *
   * @param copyProps not used.
   * @param copyBody  not used.
   * @return the copied element
   */
  public ElementLinkEnd copyElement(int copyProps, int copyBody) {
    return new ElementLinkEnd(this);
  }

  /**
    * Return true if the other object is also an ElementLinkEnd.
    *
    * @param obj The object being compared to this.
    *
    * @see java.lang.Object#equals(java.lang.Object)
    */
  public boolean equals(Object obj) {
     if (!(obj instanceof ElementLinkEnd))
         return false;

     // All ElementLinkEnd instances are equal.
     return true;
  }

  /**
   * Compute the hashCode of this element.
   *
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
      // A constant hash fits equals, since all instances are equal.
      return 101;
  }

  /**
   * Return the Element type.
   *
   * @return the type of element this is.
   */
  public int getType() {
    return 13;
  }

  /**
   * Return a description of this Object.
   *
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return "{link-end}";
  }

    public Element duplicate(int propertyProcessing, int context) {
        return copyElement(propertyProcessing, context);
    }
}
