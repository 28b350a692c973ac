package net.evsavo.document.element;

/**
 * This class represents the ending of a mark/bookmark.
 **/

public class ElementMarkEnd extends Element {

  /**
   * The start mark is shared, not copied, so a copy of this end points at the same ElementMark.
   */
  private ElementMark start;

  /**
   * Create an ElementMarkEnd for this document.
   *
   * @param start The ElementMark that this is the end of.
   */
  public ElementMarkEnd(ElementMark start) {
    this.start = start;
  }

  /**
   * Copy Constructor (do not copy body or container (set null)).
   *
   * @param src Element to copy from.
   */
  public ElementMarkEnd(ElementMarkEnd src) {
    super(src);

    // The start is shared with the source, so renaming it changes what both ends match.
    start = src.start;
  }

  /**
   * Create a copy of this element and return it. Note that the new element will have no container or parent.
   *
   * @param copyProps not used.
   * @param copyBody  not used.
   * @return the copied element
   */
  public ElementMarkEnd copyElement(int copyProps, int copyBody) {
    return new ElementMarkEnd(this);
  }

  /**
   * Return true if the given mark has the same name as the start mark of this element.
   *
   * @param mark The mark to check.
   * @return true if the names match.
   */
  public boolean matches(ElementMark mark) {
    // Matches on name only, unlike equals, which also compares the start marks' text.
    return start.getName().equals(mark.getName());
  }

  /**
   * Return the start ElementMark for this end element.
   *
   * @return the start ElementMark for this end element.
   */
  public ElementMark getStart() {
    return start;
  }

  /**
   * Set the start ElementMark for this end element.
   *
   * @param mark The ElementMark that this is the end of.
   */
  public void setStart(ElementMark mark) {
    start = mark;
  }

  /**
   * Return true if this is the same element as the other.
   *
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof ElementMarkEnd))
      return false;
    ElementMarkEnd mark = (ElementMarkEnd)obj;

    // Delegates to ElementMark.equals, which compares name and text. A null start throws
    // NullPointerException.
    return mark.start.equals(start);
  }

  /**
   * Return the hash of this ElementMarkEnd (this is the hash of the start ElementMark object).
   *
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    // Mirrors equals, so ends with equal start marks hash the same.
    return start.hashCode();
  }

  /**
   * Return the Element type.
   *
   * @return the type of element this is.
   */
  public int getType() {
    return 24;
  }

  /**
   * Return a description of this Object.
   *
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return "{mark-end}";
  }

    public Element duplicate(int propertyProcessing, int context) {
        return copyElement(propertyProcessing, context);
    }
}
