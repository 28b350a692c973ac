/*
 * Immutable set of four optional edge values, each null when unset, with getters that read an
 * unset edge as 0. copyWith builds a new instance in which only the non-null arguments replace
 * edges, and the shared COMBINER uses it to lay one level's set edges over an accumulated result
 * during property chaining. equals and hashCode compare the raw nullable fields, so an unset edge
 * and an edge of 0 are not equal.
 */
package net.evsavo.document.element.drawing;

import java.io.Serializable;

import net.evsavo.document.PropertyChaining;

public final class EdgeInsets implements Serializable {

    /**
     * Null means the edge is not set; the has methods tell this apart from an explicit 0.
     */
    public final Integer left;
    public final Integer top;
    public final Integer right;
    public final Integer bottom;

    public EdgeInsets() {
        this.left = this.top = this.right = this.bottom = null;
    }

    public EdgeInsets(final EdgeInsets src) {
        left = src.left;
        top = src.top;
        right = src.right;
        bottom = src.bottom;
    }

    public EdgeInsets(final Integer left, final Integer top, final Integer right, final Integer bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * A null argument keeps this instance's edge, so copyWith can set edges but never clear one
     * back to unset; for example (1,2,3,4).copyWith(null,5,null,null) gives (1,5,3,4).
     */
    public EdgeInsets copyWith(final Integer left, final Integer top, final Integer right, final Integer bottom) {
        return new EdgeInsets(
                left != null ? left : this.left,
                top != null ? top : this.top,
                right != null ? right : this.right,
                bottom != null ? bottom : this.bottom);
    }

    /**
     * Unset reads as 0, so a caller that must tell unset from zero has to check hasLeft and the
     * like first.
     */
    public int getLeft() {
        return left == null ? 0 : left;
    }

    public int getTop() {
        return top == null ? 0 : top;
    }

    public int getRight() {
        return right == null ? 0 : right;
    }

    public int getBottom() {
        return bottom == null ? 0 : bottom;
    }

    public boolean hasLeft() {
        return this.left != null;
    }

    public boolean hasTop() {
        return this.top != null;
    }

    public boolean hasRight() {
        return this.right != null;
    }

    public boolean hasBottom() {
        return this.bottom != null;
    }

    public void merge(final EdgeInsets src, final int mode) {

    }

    /**
     * Is there any information in this,
     *
     * @return true if any edge is set.
     */
    public boolean hasAny() {
        return this.left != null || this.top != null || this.right != null || this.bottom != null;
    }


    /**
     * Both Object arguments must be EdgeInsets, or the casts throw ClassCastException; hierarchy,
     * tableStyleType and propertyType play no part in the result.
     */
    public static class Combiner implements PropertyChaining.ProcessProperty {

        private Combiner() {
        }

        @Override
        public PropertyChaining.ProcessStatus process(final Object combinedResult,
                                                      final Object thisLevel,
                                                      final int hierarchy,
                                                      final int tableStyleType,
                                                      final int propertyType) {
            EdgeInsets combinedEdge = (EdgeInsets) combinedResult;
            EdgeInsets thisEdge = (EdgeInsets) thisLevel;
            // With no edge set at this level the accumulated result passes through unchanged;
            // otherwise this level's set edges win, e.g. accumulated (1,2,3,4) with this level
            // (null,5,null,null) gives (1,5,3,4). combinedResult is only dereferenced on this
            // branch.
            if (thisEdge.hasAny()) {
                // An edge is boxed again only when set, so unset ones stay null and copyWith keeps
                // the accumulated value for them.
                final Integer left = thisEdge.hasLeft() ? thisEdge.getLeft() : null;
                final Integer right = thisEdge.hasRight() ? thisEdge.getRight() : null;
                final Integer top = thisEdge.hasTop() ? thisEdge.getTop() : null;
                final Integer botton = thisEdge.hasBottom() ? thisEdge.getBottom() : null;

                combinedEdge = combinedEdge.copyWith(left, top, right, botton);
            }

            return new PropertyChaining.ProcessStatus(combinedEdge, false);
        }
    }

    /**
     * Combiner keeps no state and its constructor is private, so outside code shares this one
     * instance.
     */
    public static Combiner COMBINER = new Combiner();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EdgeInsets that = (EdgeInsets) o;

        if (left != null ? !left.equals(that.left) : that.left != null) return false;
        if (top != null ? !top.equals(that.top) : that.top != null) return false;
        if (right != null ? !right.equals(that.right) : that.right != null) return false;
        if (bottom != null ? !bottom.equals(that.bottom) : that.bottom != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = left != null ? left.hashCode() : 0;
        result = 31 * result + (top != null ? top.hashCode() : 0);
        result = 31 * result + (right != null ? right.hashCode() : 0);
        result = 31 * result + (bottom != null ? bottom.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "EdgeProperty{" +
                "left=" + left +
                ", top=" + top +
                ", right=" + right +
                ", bottom=" + bottom +
                '}';
    }
}
