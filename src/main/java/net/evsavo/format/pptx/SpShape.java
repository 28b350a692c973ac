/*
 * A p:sp shape holding an optional text body and a list style on top of the base shape data.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.XmlElement2;

public class SpShape extends LevelShapeBase
{
    private XmlElement2 textBody;
    private XmlElement2 listStyle;

	public SpShape() { 
    }

    /**
     * The text body gets its own copy() rather than being shared with the source; base fields are
     * handled by the LevelShapeBase constructor.
     */
    public SpShape(SpShape src) {
		super(src);
        textBody = src.textBody==null?null:src.textBody.copy();
    }

    @Override
    public ShapeBase copy() {
        return new SpShape(this);
    }

    @Override
    protected String getTagName() {
		return("p:sp");
	}

	public XmlElement2 getTextBody() {
		return textBody;
	}

    /**
     * Wraps the non-visual properties, shape properties and, when present, the text body in p:sp
     * tags; a null getNvSpPr or getSpPr makes this throw NullPointerException.
     */
    @Override
    public String toString() {
        String result = "<"+getTagName()+">\n";
        String nextPiece = getNvSpPr().toString();
        result += nextPiece;

		nextPiece = getSpPr().toString();
		result += nextPiece;

        if (textBody != null) {
            nextPiece = textBody.toString();
            result += nextPiece;
        }

		result += "</"+getTagName()+">\n";
        return result;
    }
    
    public void setListStyle(XmlElement2 listStyle) {

        this.listStyle = listStyle;
    }

    public XmlElement2 getListStyle() {
        return listStyle;
    }
}
