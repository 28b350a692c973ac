package net.evsavo.document;

import java.io.Serializable;

/**
 * Defines the borders for an item.
 */
@SuppressWarnings({"MagicNumber"})
public final class BorderProperty implements Serializable {
    // DEFAULT is a mutable static field shared by every caller, and withDefaults returns it as is
    // for a null input; all seven borders are Border.DEFAULT_BORDER while display and offsetFrom
    // stay null.
    public static BorderProperty DEFAULT = new BorderProperty(Border.DEFAULT_BORDER, Border.DEFAULT_BORDER, Border.DEFAULT_BORDER, Border.DEFAULT_BORDER, Border.DEFAULT_BORDER, Border.DEFAULT_BORDER, Border.DEFAULT_BORDER);

	/**
	 * Name of the left side.
	 */
	public static final String	LEFT			= "left";
	/**
	 * Name of the top side.
	 */
	public static final String	TOP				= "top";
	/**
	 * Name of the right side.
	 */
	public static final String	RIGHT			= "right";
	/**
	 * Name of the bottom side.
	 */
	public static final String	BOTTOM			= "bottom";
	/**
	 * Name of the inside horizontal border.
	 */
	public static final String	HORIZONTAL		= "horizontal";
	/**
	 * Name of the inside vertical border.
	 */
	public static final String	VERTICAL		= "vertical";
	/**
	 * Name of the between border.
	 */
	public static final String	BETWEEN			= "between";
	/**
	 * All sides, separated by ';'.
	 */
	public static final String	ALL_SIDES		= LEFT + ";" + TOP + ";" + RIGHT + ";" + BOTTOM + ";"
															+ HORIZONTAL + ";" + VERTICAL + ";"
															+ BETWEEN;

	/**
	 * Display on all pages.
	 */
	public static final String ALL_PAGES 	= "allPages";
	/**
	 * Display on the first page.
	 */
	public static final String FIRST_PAGE 	= "firstPage";
	/**
	 * Display on all but the first page.
	 */
	public static final String NOT_FIRST_PAGE = "notFirstPage";

	/**
	 * Offset from the page.
	 */
	public static final String PAGE 	= "page";
	/**
	 * Offset from the text.
	 */
	public static final String TEXT 	= "text";

	private final Border										top;

	private final Border										left;

	private final Border										bottom;

	private final Border										right;

	/**
	 * Define how to handle this (defaults to "allPages").
	 */
	private final String										display;

	/**
	 * Define how to handle this (defaults to "page").
	 */
	private final String										offsetFrom;

	private final Border										horizontal;

	private final Border										vertical;

	private final Border										between;

	/**
	 *Instantiates a new Border property.
	 *
	 * @param left              The left border
	 * @param top               The top border
	 * @param right             The right border
	 * @param bottom            The bottom border
	 */
	public BorderProperty(final Border left, final Border top, final Border right, final Border bottom) {
		this(left, top, right, bottom, null, null, null);
	}

	/**
	 * Instantiates a new Border property.
	 *
	 * @param left              The left border
	 * @param top               The top border
	 * @param right             The right border
	 * @param bottom            The bottom border
	 * @param horizontal        The horizontal border
	 * @param vertical          The vertical border
	 * @param between           The between border
	 */
	public BorderProperty(final Border left, final Border top, final Border right, final Border bottom,
						  final Border horizontal, final Border vertical, final Border between) {
		// Both are left null, so a property built this way reports no display mode or offset;
		// withDefaults later fills in ALL_PAGES and PAGE.
		this.offsetFrom = null;
		this.display = null;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.horizontal = horizontal;
		this.vertical = vertical;
		this.between = between;
	}

	/**
	 *Instantiates a new Border property.
	 */
	public BorderProperty(final String display, final String offsetFrom, final Border left, final Border top, final Border right, final Border bottom,
						  final Border horizontal, final Border vertical, final Border between) {
		this.display = display;
		this.offsetFrom = offsetFrom;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.horizontal = horizontal;
		this.vertical = vertical;
		this.between = between;
	}

	/**
	 *Returns new border property with borders replaced with passed in borders if not null.
     *
	 * @param left              The left border.
	 * @param top               The top border.
	 * @param right             The right border.
	 * @param bottom            The bottom border.
     * @param horizontal        The horizontal border.
     * @param vertical          The vertical border.
     * @param between           The between border.
     * @return Border property      A new property.
	 */
	public BorderProperty withBorders(
			final Border left,
			final Border top,
			final Border right,
			final Border bottom,
			final Border horizontal,
			final Border vertical,
			final Border between)
		{
		// Any null argument keeps this object's border, so a border cannot be cleared to null
		// through here, and display and offsetFrom are dropped from the copy.
		return new BorderProperty(
				left != null ? left : this.left,
				top != null ? top : this.top,
				right != null ? right : this.right,
				bottom != null ? bottom : this.bottom,
				horizontal != null ? horizontal : this.horizontal,
				vertical != null ? vertical : this.vertical,
				between != null ? between : this.between
		);
	}

	/**
	 *Returns new border property with display and borders replaced with passed in borders if not null.
	 */
	public BorderProperty withDisplayAndBorders(
        final String display,
        final String offsetFrom,
        final Border left,
        final Border top,
        final Border right,
        final Border bottom,
        final Border horizontal,
        final Border vertical,
        final Border between)
    {
			// Same null-means-keep rule as withBorders, but display and offsetFrom are carried
			// over too.
			return new BorderProperty(
				display != null ? display : this.display,
				offsetFrom != null ? offsetFrom : this.offsetFrom,
				left != null ? left : this.left,
				top != null ? top : this.top,
				right != null ? right : this.right,
				bottom != null ? bottom : this.bottom,
					horizontal != null ? horizontal : this.horizontal,
					vertical != null ? vertical : this.vertical,
					between != null ? between : this.between
		);
	}

	/**
	 *Sets border.
	 *
	 * @param sides Sides of the border to set (or null for all sides)
	 * @param lineStyle The border type.
	 * @param borderWidth Width of the border.
	 * @param color Color of the border
	 * @return BorderProperty New property with the range of borders set.
	 */
	public BorderProperty setBorder(String sides, final Integer lineStyle, final Integer borderWidth, final ColorProperty color) {
		return setBorderVisible(sides, lineStyle, borderWidth, color, false);
	}

	/**
	 *Sets border visible.
	 *
	 * @param sides Sides of the border to set (or null for all sides)
	 * @param lineStyle The border type.
	 * @param borderWidth Width of the border.
	 * @param color Color of the border
	 * @param makeVisible Passed on to each existing border that is updated.
	 * @return BorderProperty New property with the range of borders set.
	 */
	public BorderProperty setBorderVisible(String sides, final Integer lineStyle, final Integer borderWidth, final ColorProperty color, final boolean makeVisible) {
		if (sides == null)
			sides = ALL_SIDES;

		// Sides are matched with contains on the joined string, so "left;top" updates exactly
		// those two, and a null sides value reaches every border through ALL_SIDES.
		final Border newLeft = sides.contains(LEFT) ? (left != null ? left.withSettings(lineStyle, borderWidth, color, makeVisible) : new Border(lineStyle, borderWidth, color)) : left;
		// An absent border is created fresh from the three settings, and makeVisible only reaches
		// borders that already exist.
		final Border newRight = sides.contains(RIGHT) ? (right != null ? right.withSettings(lineStyle, borderWidth, color, makeVisible) : new Border(lineStyle, borderWidth, color)) : right;
		final Border newTop = sides.contains(TOP) ? (top != null ? top.withSettings(lineStyle, borderWidth, color, makeVisible) : new Border(lineStyle, borderWidth, color)) : top;
		final Border newBottom = sides.contains(BOTTOM) ? (bottom != null ? bottom.withSettings(lineStyle, borderWidth, color, makeVisible) : new Border(lineStyle, borderWidth, color)) : bottom;
		final Border newHorizontal = sides.contains(HORIZONTAL) ? (horizontal != null ? horizontal.withSettings(lineStyle, borderWidth, color, makeVisible) : new Border(lineStyle, borderWidth, color)) : horizontal;
		final Border newVertical = sides.contains(VERTICAL) ? (vertical != null ? vertical.withSettings(lineStyle, borderWidth, color, makeVisible) : new Border(lineStyle, borderWidth, color)) : vertical;
		final Border newBetween = sides.contains(BETWEEN) ? (between != null ? between.withSettings(lineStyle, borderWidth, color, makeVisible) : new Border(lineStyle, borderWidth, color)) : between;

		// The result is built with the seven-border constructor, so display and offsetFrom are not
		// carried over and come back null.
		return new BorderProperty(newLeft, newTop, newRight, newBottom, newHorizontal, newVertical, newBetween);
	}

	/**
	 *Gets top.
     * @return Border               Border property.
	 */
	public Border getTop() {
		return top;
	}

	/**
	 *Gets left.
     * @return Border               Border property.
     */
	public Border getLeft() {
		return left;
	}

	/**
	 *Gets bottom.
     * @return Border               Border property.
     */
	public Border getBottom() {
		return bottom;
	}

	/**
	 *Gets right.
     * @return Border               Border property.
     */
	public Border getRight() {
		return right;
	}

	/**
	 *Gets horizontal.
     * @return Border               Border property.
     */
	public Border getHorizontal() {
		return horizontal;
	}

	/**
	 *Gets vertical.
     * @return Border               Border property.
     */
	public Border getVertical() {
		return vertical;
	}

	/**
	 *
	 * Gets between.
	 * @return Border               Border property.
     */
	public Border getBetween() {
		return between;
	}

	/**
	 * Gets display.
	 * @return The display
	 */
	public String getDisplay() {
        return display;
    }

	/**
	 * Gets offsetFrom.
	 * @return The offset from
	 */
	public String getOffsetFrom() {
        return offsetFrom;
    }

    /**
	 *Get BorderProperty.
	 *
	 * @param side Side of the border to get
     * @return Border       The border for that side.
	 * @throws IllegalArgumentException if not a match.
	 */
	public Border getBorder(final String side) {
		// A null side throws NullPointerException before any match is tried, and matching is exact
		// and case-sensitive.
		if (side.equals(LEFT)) {
			return left;
		}
		if (side.equals(TOP)) {
			return top;
		}
		if (side.equals(RIGHT)) {
			return right;
		}
		if (side.equals(BOTTOM)) {
			return bottom;
		}
		if (side.equals(HORIZONTAL)) {
			return horizontal;
		}
		if (side.equals(VERTICAL)) {
			return vertical;
		}
		if (side.equals(BETWEEN)) {
			return between;
		}
		throw new IllegalArgumentException("side " + side + " not a legal border side");
	}

	/**
	 *Count borders.
     *
     * @return int        Count of the outer sides that have a border.
     */
	public int countBorders() {
		// Only the four outer sides count, so the result is 0 to 4; horizontal, vertical and
		// between are ignored.
		int rtn = 0;

		if (left != null && !left.isNone())
			rtn++;
		if (top != null && !top.isNone())
			rtn++;
		if (right != null && !right.isNone())
			rtn++;
		if (bottom != null && !bottom.isNone())
			rtn++;

		return rtn;
	}

	/**
	 *Checks <p>If any border is set.</p>
 	 *@return boolean - true if no borders are set.
	 */
	public boolean hasNoBorders() {
		// A null border counts as no border, so an all-null property returns true.
		if (top != null && !top.isNone())
			return false;
		if (left != null && !left.isNone())
			return false;
		if (bottom != null && !bottom.isNone())
			return false;
		if (right != null && !right.isNone())
			return false;
		if (horizontal != null && !horizontal.isNone())
			return false;
		if (vertical != null && !vertical.isNone())
			return false;
		if (between != null && !between.isNone())
			return false;

		return true;
	}

    /**
	 *Checks whether every set border has the unstyled line style (26).
     * @return boolean true if all set borders are unstyled
	 */
	public boolean isUnstyled() {
        // Null borders are skipped, so a property with no borders at all counts as unstyled.
        if (top != null && top.style != 0x1A)
            return false;
        if (left != null && left.style != 0x1A)
            return false;
        if (bottom != null && bottom.style != 0x1A)
            return false;
        if (right != null && right.style != 0x1A)
            return false;
        if (horizontal != null && horizontal.style != 0x1A)
            return false;
        if (vertical != null && vertical.style != 0x1A)
            return false;
        if (between != null && between.style != 0x1A)
            return false;

		return true;
	}

	/**
	 *Checks for all borders.
      * @return boolean true if all set borders are visible
	 */
	public boolean areAllVisible() {
        // Null borders are skipped, so an all-null property returns true.
        if (top != null && !top.isVisible())
            return false;
        if (left != null && !left.isVisible())
            return false;
        if (bottom != null && !bottom.isVisible())
            return false;
        if (right != null && !right.isVisible())
            return false;
        if (horizontal != null && !horizontal.isVisible())
            return false;
        if (vertical != null && !vertical.isVisible())
            return false;
        if (between != null && !between.isVisible())
            return false;

		return true;
	}

	/**
	 * Returns a copy of this property with every null border replaced by a zero border.
	 * @return The new property.
	 */
	public BorderProperty withZeroBorders() {
		Border newTop = zeroIfNull(top);
		Border newLeft = zeroIfNull(left);
		Border newRight = zeroIfNull(right);
		Border newBottom = zeroIfNull(bottom);
		Border newHorz = zeroIfNull(horizontal);
		Border newVert = zeroIfNull(vertical);
		Border newBetween = zeroIfNull(between);
		// Display and offsetFrom are not copied, because the seven-border constructor sets them to
		// null.
		return new BorderProperty(newLeft, newTop, newRight, newBottom, newHorz, newVert, newBetween);
	}

	private Border zeroIfNull(Border src) {
		return src == null ? Border.create(0, 0, null) : src;
	}

	/**
	 * Calculates a new BorderProperty object merged with the new objects from the higher-priority level.
	 * This operation does not change either this object or the source higher priority level object.
	 *
	 * @param combinedResult The result of the merge of the higher-priority styles for this item.
	 * @param thisLevel This level in the cascade to process.
	 * @param hierarchy Hierarchy of style for each item in the cascade.
	 * @param tableStyleType If set - type of table style being processed. 0 = none.
	 * @param propertyType Type (id) of property.
	 * @return ProcessStatus               The result of processing this level.
	 */
	public static class ProcessBorder implements PropertyChaining.ProcessProperty {

        private boolean	leftIsEdge;
        private boolean	topIsEdge;
        private boolean	rightIsEdge;
        private boolean	bottomIsEdge;

        /**
         * The edge flags say which sides of the item lie on the outer edge; an inner side may take
         * the inside border instead.
         */
        public ProcessBorder(final boolean leftIsEdge, final boolean topIsEdge, final boolean rightIsEdge, final boolean bottomIsEdge) {
            this.leftIsEdge = leftIsEdge;
            this.topIsEdge = topIsEdge;
            this.rightIsEdge = rightIsEdge;
            this.bottomIsEdge = bottomIsEdge;
        }

        @Override
        public PropertyChaining.ProcessStatus process(final Object combinedResult, final Object thisLevel, final int hierarchy, final int tableStyleType, final int propertyType) {
            BorderProperty combinedBorder = (BorderProperty) combinedResult;
            BorderProperty thisBorder = (BorderProperty) thisLevel;

            // A level with no borders at all leaves the combined result unchanged.
            if (thisBorder.getLeft() != null || thisBorder.getTop() != null ||thisBorder.getRight() != null
                    || thisBorder.getBottom() != null || thisBorder.getHorizontal() != null
                    || thisBorder.getVertical() != null || thisBorder.getBetween() != null) {
                // Only these hierarchy levels swap inside borders onto non-edge outer sides.
                final boolean useInsideBorders = hierarchy == 8 || hierarchy == 2
                        || hierarchy == 9 || hierarchy == 1;

                // When true, the value already combined for the side is kept and this level's
                // border for it is ignored.
                final boolean overrideCurrentLeft = shouldOverride(propertyType, hierarchy, thisBorder.left, combinedBorder.left);
                final boolean overrideCurrentRight = shouldOverride(propertyType, hierarchy, thisBorder.right, combinedBorder.right);
                final boolean overrideCurrentBottom = shouldOverride(propertyType, hierarchy, thisBorder.bottom, combinedBorder.bottom);
                final boolean overrideCurrentTop = shouldOverride(propertyType, hierarchy, thisBorder.top, combinedBorder.top);
                final boolean overrideCurrentHorz = shouldOverride(propertyType, hierarchy, thisBorder.horizontal, combinedBorder.horizontal);
                final boolean overrideCurrentVert = shouldOverride(propertyType, hierarchy, thisBorder.vertical, combinedBorder.vertical);
                final boolean overrideCurrentBetween = shouldOverride(propertyType, hierarchy, thisBorder.between, combinedBorder.between);

                // Local copies are used so tableStyleType can force sides to be edges for this
                // call only, without changing the stored flags.
                boolean _leftIsEdge = leftIsEdge;
                boolean _topIsEdge = topIsEdge;
                boolean _rightIsEdge = rightIsEdge;
                boolean _bottomIsEdge = bottomIsEdge;

				switch (tableStyleType) {
					case 1:
					case 3:
					case 6:
					case 8:
						_bottomIsEdge = true;
						_topIsEdge = true;
						break;

					case 2:
					case 4:
					case 5:
					case 7:
						_rightIsEdge = true;
						_leftIsEdge = true;
						break;

					case 9:
					case 10:
					case 11:
					case 12:
						_bottomIsEdge = true;
						_rightIsEdge = true;
						_topIsEdge = true;
						_leftIsEdge = true;
						break;

					default:
						break;
				}

				// Edge sides take this level's own border, and inner sides at the hierarchy levels
				// above take the vertical or horizontal inside border; a null choice keeps the
				// combined value because withBorders ignores nulls.
				combinedBorder = combinedBorder.withBorders(
                        (overrideCurrentLeft) ? combinedBorder.getLeft() : (!_leftIsEdge && useInsideBorders) ? thisBorder.getVertical() : thisBorder.getLeft(),
                        (overrideCurrentTop) ? combinedBorder.getTop() : (!_topIsEdge && useInsideBorders) ? thisBorder.getHorizontal() : thisBorder.getTop(),
                        (overrideCurrentRight) ? combinedBorder.getRight() : (!_rightIsEdge && useInsideBorders) ? thisBorder.getVertical() : thisBorder.getRight(),
                        (overrideCurrentBottom) ? combinedBorder.getBottom() : (!_bottomIsEdge && useInsideBorders) ? thisBorder.getHorizontal() : thisBorder.getBottom(),
                        (overrideCurrentHorz) ? combinedBorder.getHorizontal() : thisBorder.getHorizontal(),
                        (overrideCurrentVert) ? combinedBorder.getVertical() : thisBorder.getVertical(),
                        (overrideCurrentBetween) ? combinedBorder.getBetween() : thisBorder.getBetween()
                );
            }

            // The false flag is returned on every path, including when this level added nothing.
            return new PropertyChaining.ProcessStatus(combinedBorder, false);
        }

        private boolean shouldOverride(int propertyType, int hierarchy, Border thisBorder, Border combinedBorder) {
            // A null combined border never blocks this level, and hierarchy 9, 5 and 1 always let
            // this level replace the combined border.
            if (combinedBorder == null || hierarchy == 9
                    || hierarchy == 5 || hierarchy == 1)
                return false;
            // Overriding also needs this level's border to be present and visible and the combined
            // one not to be none; hierarchy 8 never overrides.
            return thisBorder != null && hierarchy != 8 && hierarchy != 9 && isSideVisible(thisBorder, propertyType)
                    && !combinedBorder.isNone();
        }

        private boolean isSideVisible(Border thisBorder, int propertyType) {
            // For propertyType 2 this returns false whatever the visibility, so that type never
            // blocks this level.
            if (propertyType == 2 && thisBorder.isVisible())
                return false;
            return thisBorder.isVisible();
        }

    }

	// Display and offsetFrom are ignored, so two properties with the same borders are equal even
	// when those strings differ.
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final BorderProperty that = (BorderProperty) o;

		if (top != null ? !top.equals(that.top) : that.top != null) return false;
		if (left != null ? !left.equals(that.left) : that.left != null) return false;
		if (bottom != null ? !bottom.equals(that.bottom) : that.bottom != null) return false;
		if (right != null ? !right.equals(that.right) : that.right != null) return false;
		if (horizontal != null ? !horizontal.equals(that.horizontal) : that.horizontal != null) return false;
		if (vertical != null ? !vertical.equals(that.vertical) : that.vertical != null) return false;
		return between != null ? between.equals(that.between) : that.between == null;
	}

	@Override
	public int hashCode() {
		// Uses the same seven borders as equals, which keeps hashing consistent with equality.
		int result = top != null ? top.hashCode() : 0;
		result = 31 * result + (left != null ? left.hashCode() : 0);
		result = 31 * result + (bottom != null ? bottom.hashCode() : 0);
		result = 31 * result + (right != null ? right.hashCode() : 0);
		result = 31 * result + (horizontal != null ? horizontal.hashCode() : 0);
		result = 31 * result + (vertical != null ? vertical.hashCode() : 0);
		result = 31 * result + (between != null ? between.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "BorderProperty{" +
				"between=" + between +
				", top=" + top +
				", left=" + left +
				", bottom=" + bottom +
				", right=" + right +
				", horizontal=" + horizontal +
				", vertical=" + vertical +
				'}';
	}


	/**
	 * Scales the dimensions in this property.
	 * @param pct Percent to scale by: 1.0 = 100%.
	 * @return The scaled property.
	 */
	public BorderProperty scale(double pct) {
		// Null borders stay null; display and offsetFrom are dropped from the scaled copy.
		return new BorderProperty(left == null ? null : left.scale(pct)
				, top == null ? null : top.scale(pct)
				, right == null ? null : right.scale(pct)
				, bottom == null ? null : bottom.scale(pct)
				, horizontal == null ? null : horizontal.scale(pct)
				, vertical == null ? null : vertical.scale(pct)
				, between == null ? null : between.scale(pct));
	}

	/**
	 * Makes sure that no values in this property are nulls, returning default objects for any null values.
	 * @param b The object to test and fix.
	 * @return DEFAULT if b is null, else a copy with defaults for any null values.
	 */
	public static BorderProperty withDefaults(BorderProperty b) {
		// A null input gives back the shared DEFAULT, whose display and offsetFrom are null and
		// not the defaults used below.
		if (b == null)
			return DEFAULT;
		Border left = b.getLeft();
		Border right = b.getRight();
		Border top = b.getTop();
		Border bottom = b.getBottom();
		Border horizontal = b.getHorizontal();
		Border vertical = b.getVertical();
		Border between = b.getBetween();

		return new BorderProperty(
			b.display != null ? b.display : ALL_PAGES,
			b.offsetFrom != null ? b.offsetFrom : PAGE,
			left != null ? left : Border.DEFAULT_BORDER,
			top != null ? top : Border.DEFAULT_BORDER,
			right != null ? right : Border.DEFAULT_BORDER,
			bottom != null ? bottom : Border.DEFAULT_BORDER,
			horizontal != null ? horizontal : Border.DEFAULT_BORDER,
			vertical != null ? vertical : Border.DEFAULT_BORDER,
			between != null ? between : Border.DEFAULT_BORDER
		);
	}
}
