/*
 * A picture element that groups child shapes under one shape. The children are held in a ListBody
 * owned by this element, together with an optional fill, line, group-shape properties and text
 * box. Each optional part is null until set, and the matching has method tests for that.
 * getElement gives the matching end marker, and every copy route goes through copyShape, which
 * uses the copy constructor. Equality and hashing use the superclass plus the four optional parts,
 * not the children.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPict;

/**
 * A group shape is a collection of shapes which are treated as one large shape.
 */
public class ElementGroupShape extends ElementPict implements IElementBody {
    /**
     * Created with this element as its owner, so each group starts with its own empty child list.
     */
    private ListBody children = new ListBody(this);

    private XmlContent fill;

    private XmlValue line;

    private ImageProperty groupShapeProps;

    private XmlFragment textBox;

    public ElementGroupShape() {
    }
    public ElementGroupShape(final ElementPict src) {
        // Only the picture fields come from the source; the four group parts stay null.
        super(src, false);
    }

    /**
     * fill, line, grpSpPr and textBox are deep-copied when present, but children are not copied, so
     * a copy starts with no child shapes.
     */
    public ElementGroupShape(final ElementGroupShape src) {
        super(src, false);
        if (src.fill != null)
            this.fill = new XmlContent(src.fill);
        if (src.line != null)
            this.line = new XmlValue(src.line);
        if (src.groupShapeProps != null)
            this.groupShapeProps = new ImageProperty(src.groupShapeProps);
        if (src.textBox != null)
            this.textBox = new XmlFragment(src.textBox);
    }

    public boolean hasFill()
    {
        return fill != null;
    }
    public XmlContent getFill()
    {
        return fill;
    }
    public void setFill(final XmlContent val)
    {
        fill = val;
    }

    public boolean hasLine()
    {
        return line != null;
    }
    public XmlValue getLine()
    {
        return line;
    }
    public void setLine(final XmlValue val)
    {
        line = val;
    }

    public boolean hasGroupShapeProps()
    {
        return groupShapeProps != null;
    }
    public ImageProperty getGroupShapeProps()
    {
        return groupShapeProps;
    }
    public void setGroupShapeProps(final ImageProperty val)
    {
        groupShapeProps = val;
    }

    public boolean hasTextBox()
    {
        return textBox != null;
    }
    public XmlFragment getTextBox()
    {
        return textBox;
    }
    public void setTextBox(final XmlFragment val)
    {
        textBox = val;
    }


    @Override
    public ListBody getListBody() {
        return children;
    }

    @Override
    public boolean hasListBody() {
        return false;
    }

    @Override
	public Element getElement() {
		// A new end marker is built on each call, pointing back to this start.
		return new ElementGroupShapeEnd(this);
	}

	/**
	 * Neither argument is used; the result is simply the copy constructor's.
	 */
	public ElementGroupShape copyShape(int copyProps, int copyBody) {
        return new ElementGroupShape(this);
	}

	@Override
    public int getType()
	{
        return 61;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // The type check comes before the identity check, so null and objects of other classes
        // give false without a cast.
        if (!(obj instanceof ElementGroupShape))
            return false;
        if (obj == this)
            return true;

        final ElementGroupShape rhs = (ElementGroupShape) obj;
        return new org.apache.commons.lang3.builder.EqualsBuilder()
            .appendSuper(super.equals(obj))
            .append(fill, rhs.fill)
            .append(line, rhs.line)
            .append(groupShapeProps, rhs.groupShapeProps)
            .append(textBox, rhs.textBox)
            .isEquals();
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields that equals compares, so equal group shapes get equal hash codes;
        // the seeds are odd numbers, as HashCodeBuilder requires.
        return new org.apache.commons.lang3.builder.HashCodeBuilder(3, 5).appendSuper(super.hashCode())
            .append(fill).append(line).append(groupShapeProps).append(textBox).toHashCode();
    }

    @Override
    public ElementPict deepCopy(int copySecurity, int copyBody)
    {
        return copyShape(copySecurity, copyBody);
    }

    @Override
    public Element duplicate(int copySecurity, int copyBody) {
        return copyShape(copySecurity, copyBody);
    }
}
