/*
 * Immutable pair of optional width and height, null meaning unset, whose getters read an unset
 * dimension as 0. withSize returns a new Extent replacing only the dimensions given as non-null,
 * and equals and hashCode compare the raw nullable fields through the commons-lang builders.
 */
package net.evsavo.document.element.drawing;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Extent implements Serializable {
    private final Integer width;
    private final Integer height;

    public Extent() {
        this.width = this.height = null;
    }

    public Extent(final Integer width, final Integer height) {
        this.width = width;
        this.height = height;
    }

    public Extent(final Extent src) {
        width = src.width;
        height = src.height;
    }

    /**
     * Null keeps the current value, e.g. (100,null).withSize(null,50) gives (100,50); no call can
     * unset a dimension once set.
     */
    public Extent withSize(final Integer width, final Integer height) {
        return new Extent(width != null ? width : this.width, height != null ? height : this.height);
    }

    public int getWidth() {
        return toInt(width);
    }

    public int getHeight() {
        return toInt(height);
    }

    private int toInt(final Integer o) {
        return (o != null) ? o : 0;
    }

    /**
     * True when either dimension is set, not only when both are.
     */
    public boolean hasSize() {
        return width != null || height != null;
    }

    public boolean hasWidth() {
        return width != null;
    }

    public boolean hasHeight() {
        return height != null;
    }

    /**
     * Unset and 0 differ here even though getWidth returns 0 for both.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Extent that = (Extent) o;

        return new EqualsBuilder()
                .append(width, that.width)
                .append(height, that.height)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(width)
                .append(height)
                .toHashCode();
    }

    @Override
    public String toString() {
        return new StringBuilder("ExtentProperty{")
                .append("width:").append(width)
                .append(", height:").append(height)
                .append('}').toString();
    }
}
