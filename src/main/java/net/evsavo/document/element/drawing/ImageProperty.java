/*
 * Pairs an optional ShapeStyle with an XML string. The copy constructor builds a new ShapeStyle
 * from the source's rather than sharing that instance, and equals and hashCode use the same two
 * fields so they stay consistent.
 */
package net.evsavo.document.element.drawing;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ImageProperty implements Serializable {

    private ShapeStyle image;
    private String xml;

    public ImageProperty() {
    }

    ImageProperty(final ImageProperty src) {
        xml = src.xml;
        if (src.image != null) {
            this.image = new ShapeStyle(src.image);
        }
    }

    public boolean hasImage() {
        return image != null;
    }

    public ShapeStyle getImage() {
        return image;
    }

    public void setImage(ShapeStyle val) {
        image = val;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    @Override
    public boolean equals(Object obj){
        // The instanceof test lets a subclass instance equal an ImageProperty, and it also returns
        // false for null.
        if(!(obj instanceof ImageProperty))
            return false;

        if(obj==this)
            return true;

        final ImageProperty rhs = (ImageProperty)obj;
        return new EqualsBuilder()
                .append(xml, rhs.xml)
                .append(image, rhs.image)
                .isEquals();
    }

    @Override
    public int hashCode(){
        return new HashCodeBuilder(13, 17)
                .append(xml)
                .append(image)
                .toHashCode();
    }
}
