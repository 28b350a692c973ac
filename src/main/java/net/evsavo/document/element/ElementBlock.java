package net.evsavo.document.element;

import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.IntProperty;
import net.evsavo.document.PointInt;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.drawing.HorizontalArea;
import net.evsavo.document.element.drawing.PositionType;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.drawing.VerticalArea;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.pptx.ShapeBase;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * <p>
 * Base class for all block objects.
 */
public abstract class ElementBlock extends ElementAbsPosition
{
    /** Default zIndex value for drawing objects. */
    private static final long defaultZIndex = -1L;

    /**
     * MS units per degree.
     */
    public static final int unitsPerDegree = 60000;

    /**
     * Size of the image, before effectExtent.
     */
    private Extent extent = new Extent();
    /**
     * This is the part of the size of an object represented by effects that are applied to the object's extent
     * before it is drawn.
     */
    private EdgeInsets effectExtent = new EdgeInsets();
    /**
     * Z-Index, or null if not set.
     */
    private Long zIndex;
    /**
     * Id of the shape in the template (cNvPr id), or null if not set.
     */
    private Long id;
    /**
     * Behind doc.
     */
    protected BoolProperty behindDoc = new BoolProperty(false);
    /** True if the anchor is locked: the block keeps its place and extent. */
    protected BoolProperty locked = new BoolProperty(false);
    /**
     * Margin around object specified when laying out around image.
     */
    protected EdgeInsets margin = new EdgeInsets();
    /**
     * Position of object within image.
     */
    protected PositionType position = new PositionType();
    /**
     * True if laid out within some table cell.
     */
    protected BoolProperty layoutInCell = new BoolProperty(true);
    /**
     * Rotation in MS units, or null if none. Look at {@link ElementBlock#isUpright} and rotationDegrees as that
     * converts degrees and only looks at multiples of 90.
     */
    protected Integer rotation;
    /**
     * Gfxdata (vml).
     */
    protected StringProperty gfxData = new StringProperty();
    /**
     * Visible (alternate content branch, or not in any).
     */
    protected BoolProperty visible = new BoolProperty(true);
    /** Percentage of the Page's horizontal size or width allotted to position the image. */
    protected IntProperty widthPercent = new IntProperty(1000);
    /** Percentage of the Page's vertical size or height allotted to position the image. */
    protected IntProperty heightPercent = new IntProperty(1000);
    /** Horizontal area to use when positioning an image. */
    protected HorizontalArea widthRelative = new HorizontalArea();
    /** Vertical area to use when positioning an image. */
    protected VerticalArea heightRelative = new VerticalArea();
    /** Relative return value, expressed as a percentage of the size of the relative container, with 100000 equal to
     * 100 percent (e.g., 40000 is equal to 40 percent). */
    protected IntProperty leftPercent = new IntProperty(1000);
    /** Vertical offset specified as a percentage above/below the line of the parent container. */
    protected IntProperty topPercent = new IntProperty(1000);
    /** Border for block, or null if not set. */
    public Border border;
    /** Background of block, or null if not set. */
    public Background background;

    /**
     * Creates a new instance of ElementBlock.
     */
    public ElementBlock()
    {
    }

    /**
     * Creates a new instance of ElementBlock.
     *
     * @param src      ElementBlock to duplicate.
     * @param deepCopy true if should be a deep copy, false to be a shallow copy. Only prstGeom and shapeOrPic
     *                 are deep copied if deepCopy is true.
     */
    public ElementBlock(ElementBlock src, boolean deepCopy)
    {
        // Value holders are rebuilt so the copy's properties can change independently. zIndex and
        // rotation are immutable boxed values, so sharing them is equivalent to copying.
        super(src);
        extent = new Extent(src.extent);
        effectExtent = new EdgeInsets(src.effectExtent);
        zIndex = src.zIndex;
        id = src.id;
        behindDoc = new BoolProperty(src.behindDoc);
        locked = new BoolProperty(src.locked);
        margin = new EdgeInsets(src.margin);
        position = new PositionType(src.position);
        rotation = src.rotation;
        layoutInCell = new BoolProperty(src.layoutInCell);
        gfxData = new StringProperty(src.gfxData);
        visible = new BoolProperty(src.visible);
        widthPercent = new IntProperty(src.widthPercent);
        heightPercent = new IntProperty(src.heightPercent);
        widthRelative = new HorizontalArea(src.widthRelative);
        heightRelative = new VerticalArea(src.heightRelative);
        leftPercent = new IntProperty(src.leftPercent);
        topPercent = new IntProperty(src.topPercent);
        // Border, background and topLeft are shared by reference with src, whatever deepCopy says.
        border = src.border;
        background = src.background;
        // deepCopy affects only prstGeom and shapeOrPic. A shallow copy shares both with src.
        if (deepCopy)
        {
            prstGeom = src.prstGeom == null ? null : new XmlElement2(src.prstGeom);
            shapeOrPic = src.shapeOrPic == null ? null : src.shapeOrPic.copy();
        }
        else
        {
            prstGeom = src.prstGeom;
            shapeOrPic = src.shapeOrPic;
        }
        topLeft = src.topLeft;
    }

    /**
     * Make this a duplicate of the source object passed in.
     *
     * @param src Object to make this a copy or duplicate of.
     */
    public void assignFrom(ElementBlock src)
    {
        // Unlike the copy constructor, extent, effectExtent and margin end up shared with src. The
        // property holders keep their own instances and take src's values in place.
        super.copyFrom(src);
        extent = src.extent;
        effectExtent = src.effectExtent;
        zIndex = src.zIndex;
        id = src.id;
        behindDoc.assign(src.behindDoc, 47);
        locked.assign(src.locked, 47);
        margin = src.margin;
        position.assign(src.position, 47);
        rotation = src.rotation;
        layoutInCell.assign(src.layoutInCell, 47);
        gfxData.assign(src.gfxData, 47);
        visible.assign(src.visible, 47);
        widthPercent.assign(src.widthPercent, 47);
        heightPercent.assign(src.heightPercent, 47);
        widthRelative.assign(src.widthRelative, 47);
        heightRelative.assign(src.heightRelative, 47);
        leftPercent.assign(src.leftPercent, 47);
        topPercent.assign(src.topPercent, 47);
        border = src.border;
        background = src.background;
        prstGeom = src.prstGeom;
        shapeOrPic = src.shapeOrPic;
        topLeft = src.topLeft;
    }

    /**
     * Copies the layout properties of the source object passed in, but not the extent, effect extent, zIndex,
     * behindDoc, gfxData, prstGeom or shapeOrPic.
     *
     * @param src Object to copy from.
     */
    public void assignFromNoExtent(ElementBlock src)
    {
        // Copies layout only. Extent, effectExtent, zIndex, behindDoc, gfxData, prstGeom and
        // shapeOrPic keep this object's values.
        super.copyLayoutFrom(src);
        margin = src.margin;
        position.assign(src.position, 47);
        rotation = src.rotation;
        layoutInCell.assign(src.layoutInCell, 47);
        visible.assign(src.visible, 47);
        widthPercent.assign(src.widthPercent, 47);
        heightPercent.assign(src.heightPercent, 47);
        widthRelative.assign(src.widthRelative, 47);
        heightRelative.assign(src.heightRelative, 47);
        leftPercent.assign(src.leftPercent, 47);
        topPercent.assign(src.topPercent, 47);
        border = src.border;
        background = src.background;
        topLeft = src.topLeft;
    }

    /**
     * Getter for property border.
     *
     * @return Value of property border.
     */
    public Border getBorder()
    {
        return border;
    }

    /**
     * Getter for property extent.
     *
     * @return Value of property extent.
     */
    public Extent getExtent()
    {
        return extent;
    }

    /**
     * Setter for property extent.
     *
     * @param newExtent New value of property extent.
     */
    public void setExtent(Extent newExtent)
    {
        // Must not be null: getWidth, getHeight, getOuterBounds and scale all dereference it.
        extent = newExtent;
    }

    @Override
    public int getWidth()
    {
        // Includes the effect insets. For example, extent width 1000 with effect left 10 and right
        // 20 gives 1030. getOuterBounds uses the bare extent instead.
        return extent.getWidth() + effectExtent.getLeft() + effectExtent.getRight();
    }

    @Override
    public int getHeight()
    {
        return extent.getHeight() + effectExtent.getTop() + effectExtent.getBottom();
    }

    /**
     * True if this block takes no space: no width or no height.
     *
     * @return true if the block is empty.
     */
    public boolean isEmptyBlock()
    {
        return (getWidth() <= 0) || (getHeight() <= 0);
    }

    /**
     * Getter for property EffectExtent.
     *
     * @return Value of property EffectExtent.
     */
    public EdgeInsets getEffectExtent()
    {
        return effectExtent;
    }

    /**
     * Setter for property EffectExtent.
     *
     * @param newEffectExtent New value of property EffectExtent.
     */
    public void setEffectExtent(EdgeInsets newEffectExtent)
    {
        effectExtent = newEffectExtent;
    }

    /**
     * Offsets the X coordinate to get the center of the outer bounds, using the center of the Extent.
     * Normally the Extent is all offset from the top left corner, so trying to draw it using the
     * left edge and top edge can create a lot of confusion. To get around this when drawing images, it is
     * best to offset using this routine so that it is drawn centered in the bounds.
     * In this method, it just calculates the horizontal offset to reach the center.
     * <p>This does NOT add the required margins or anything else; if you need to do this, you need to add them before
     * using this method.</p>
     *
     * @param x Top left corner of image, without any margins or anything.
     * @return Center X of image, same as top left if the enclosed thing is not rotated.
     */
    public int centerXOffset(int x)
    {
        // Rotated bounds are at least as wide as the extent, so the shift is zero or negative, and
        // integer division truncates toward zero. At 45 degrees, a 200x100 extent has outer width
        // 212, giving x - 6; at 90 degrees the outer width is 100, giving x + 50.
        if (getRotationUnits() == 0)
            return x;
        return x + (extent.getWidth() - getOuterBounds().getWidth()) / 2;
    }

    /**
     * Offsets the Y coordinate to get the center of the outer bounds, using the center of the Extent.
     * Normally the Extent is all offset from the top left corner, so trying to draw it using the
     * left edge and top edge can create a lot of confusion. To get around this when drawing images, it is
     * best to offset using this routine so that it is drawn centered in the bounds.
     * In this method, it just calculates the vertical offset to reach the center.
     * <p>This does NOT add the required margins or anything else; if you need to do this, you need to add them before
     * using this method.</p>
     *
     * @param y Top left corner of image, without any margins or anything.
     * @return Center Y of image, same as top left if the enclosed thing is not rotated.
     */
    public int centerYOffset(int y)
    {
        // Same rule vertically. For a 200x100 extent at 90 degrees the outer height is 200, giving
        // y - 50.
        if (getRotationUnits() == 0)
            return y;
        return y + (extent.getHeight() - getOuterBounds().getHeight()) / 2;
    }

    /**
     * Returns the outer bounds of this image / object, which means the bounds of the Extent. The start is not
     * adjusted but the size is. So if the image/object is rotated, its full boundary will be larger than the Extent.
     * <p>This does NOT add the required margins or anything else; if you need to do this, you need to add them before
     * using this method.</p>
     *
     * @return Bounds of this image / object, not including any margin/padding/edge.
     */
    @Override
    public RectangleInt getOuterBounds()
    {
        int x = getPosX();
        int y = getPosY();
        int width = extent.getWidth();
        int height = extent.getHeight();

        if (getRotationUnits() == 0)
            return new RectangleInt(x, y, width, height);
        // Units become degrees (divided by unitsPerDegree), then radians. Absolute sine and cosine
        // keep the size positive in every quadrant. For example, 200x100 at 90 degrees gives
        // 100x200; at 45 degrees it gives 212x212, since 300 * 0.7071 is floored.
        double rads = Math.toRadians(getRotationUnits() / (double) unitsPerDegree);
        double sin = Math.abs(Math.sin(rads));
        double cos = Math.abs(Math.cos(rads));
        int rotatedWidth = (int)Math.floor(width * cos + height * sin);
        int rotatedHeight = (int)Math.floor(height * cos + width * sin);
        // The top-left corner is not moved. The larger box grows from the same x and y rather than
        // around the centre.
        return new RectangleInt(x, y, rotatedWidth, rotatedHeight);
    }

    /**
     * This is the same as {@link #getOuterBounds} except that it adds in the space for EffectExtent.
     * <p>This does NOT add the required margins or anything else; if you need to do this, you need to add them before
     * using this method.</p>
     *
     * @return Bounds of this image / object, not including any margin/padding/edge.
     */
    @Override
    public RectangleInt getContentBounds()
    {
        RectangleInt rect = getOuterBounds();

        // A null effect extent triggers breakIfDebug, and the outer bounds are returned without
        // expansion.
        if (getEffectExtent() == null)
        {
            DebugException2.breakIfDebug();
            return rect;
        }

        EdgeInsets edge = getEffectExtent();
        // Each edge moves outward by its inset. For example, outer x 100 and width 200 with insets
        // of 5 give a left edge of 95 and a right edge of 305.
        rect.setLeft(rect.getX() - edge.getLeft());
        rect.setTop(rect.getY() - edge.getTop());
        rect.setRight(rect.getRight() + edge.getRight());
        rect.setBottom(rect.getBottom() + edge.getBottom());
        return rect;
    }

    public boolean isLocked()
    {
        return locked.getValue();
    }

    /**
     * The offset of the extent within the space the block takes: the left and top of the effect
     * extent, which is laid out around the extent.
     *
     * @return the offset (x, y) in twips.
     */
    public PointInt getOffset()
    {
        return new PointInt(effectExtent.getLeft(), effectExtent.getTop());
    }

    /**
     * Getter for property zIndex.
     *
     * @return Value of property zIndex.
     */
    public long getZIndex()
    {
        // An unset zIndex reads as -1. Use hasZIndex to tell it apart from an explicit -1.
        return (zIndex != null) ? zIndex : defaultZIndex;
    }

    /**
     * Sets the id of the shape in the template.
     *
     * @param id the shape id.
     */
    public void setId(long id)
    {
        this.id = id;
    }

    /**
     * Setter for property zIndex.
     *
     * @param newZIndex New value of property zIndex.
     */
    public void setZIndex(long newZIndex)
    {
        zIndex = newZIndex;
    }

    /**
     * Returns true if the zIndex is set.
     *
     * @return True if the zIndex is set.
     */
    public boolean hasZIndex()
    {
        return (zIndex != null);
    }

    /**
     * Getter for property margin.
     *
     * @return Value of property margin.
     */
    public EdgeInsets getMargin()
    {
        return margin;
    }

    /**
     * Setter for property margin.
     *
     * @param newLeft   New left value of property margin (EMU).
     * @param newTop    New top value of property margin (EMU).
     * @param newRight  New right value of property margin (EMU).
     * @param newBottom New bottom value of property margin (EMU).
     */
    public void setMargin(Integer newLeft, Integer newTop, Integer newRight, Integer newBottom)
    {
        // The null branch builds a fresh instance from the four values.
        if (margin == null)
            margin = new EdgeInsets(newLeft, newTop, newRight, newBottom);
        else
            margin = margin.copyWith(newLeft, newTop, newRight, newBottom);
    }

    /**
     * Sets the rotation. A rotation of 0 axis aligned for rectangle for non-rotated; otherwise, this is the rotation
     * from that in units (defined by the constant unitsPerDegree).
     *
     * @param newRotation The rotation to set.
     */
    public void setRotation(Integer newRotation)
    {
        rotation = newRotation;
    }

    /**
     * Sets the rotation. A rotation of 0 axis aligned for rectangle for non-rotated; otherwise, this is the rotation
     * from that in degrees. Degrees must be a multiple of 90; other values will break other routines.
     *
     * @param newRotation The rotation to set, in degrees.
     */
    public void setRotationDegrees(int newRotation)
    {
        // For example, 90 becomes 5,400,000. Values above about 35,791 degrees in magnitude
        // overflow int.
        rotation = newRotation * unitsPerDegree;
    }

    /**
     * Getter for property rotation.
     *
     * @return Value of property rotation, or null if none. Look at {@link #getRotationUnits}
     * and {@link #getRotationDegrees()} as they handle the case where rotation is not set.
     */
    public Integer getRotation()
    {
        return rotation;
    }

    /**
     * Getter for property rotation.
     *
     * @return Value of property rotation, or 0 if none.
     */
    public int getRotationUnits()
    {
        return rotation == null ? 0 : rotation;
    }

    /**
     * Returns true if the rotation is 0 or 180 degrees, false if 90 or 270 degrees.
     *
     * @return True if the rotation is 0 or 180 degrees.
     * @throws IllegalArgumentException if the rotation is not a multiple of 90 degrees.
     */
    public boolean isUpright()
    {
        // Unset rotation counts as upright. Only exactly 0, 90, 180 and 270 degrees are accepted;
        // -90 or 360 degrees throw.
        if (rotation == null)
            return true;
		switch (rotation)
		{
			default:
				throw new IllegalArgumentException("Rotation must be a multiple of 90 degrees, but is " + getRotationDegrees());
			case 0:
			case 180 * unitsPerDegree:
				return true;
			case 90 * unitsPerDegree:
			case 270 * unitsPerDegree:
				return false;
		}
	}

    /**
     * Getter for property rotation.
     *
     * @return Value of property rotation in degrees, or 0 if none. This truncates to whole degrees. If you allow
     * any angle, use the rotation property as it has more accuracy.
     */
    public int getRotationDegrees()
    {
        // Integer division truncates toward zero. For example, 2,700,000 units gives 45, 89,999
        // gives 1, and -30,000 gives 0.
        return rotation == null ? 0 : rotation / unitsPerDegree;
	}

	/**
	 * Getter for property layoutInCell.
	 *
	 * @return Value of property layoutInCell.
	 */
	public BoolProperty getLayoutInCell()
    {
        return this.layoutInCell;
    }

    /**
     * Gfxdata (vml).
     *
     * @return Value of property gfxData.
     */
    public StringProperty getGfxData()
    {
        return this.gfxData;
    }

    /**
     * Getter for property visible.
     *
     * @return Value of property visible.
     */
    public BoolProperty getVisible()
    {
        return visible;
    }

    /** Percentage of the Page's horizontal size or width allotted to position the image. */
    public IntProperty getWidthPercent()
    {
        return widthPercent;
    }

    /** Percentage of the Page's vertical size or height allotted to position the image. */
    public IntProperty getHeightPercent()
    {
        return heightPercent;
    }

    /** Horizontal area to use when positioning an image. */
    public HorizontalArea getWidthRelative()
    {
        return widthRelative;
    }

    /** Vertical area to use when positioning an image. */
    public VerticalArea getHeightRelative()
    {
        return heightRelative;
    }

    /** Relative return value, expressed as a percentage of the size of the relative container, with
     * 100000 equal to 100 percent (e.g., 40000 is equal to 40 percent). */
    public IntProperty getLeftPercent()
    {
        return leftPercent;
    }

    /** Vertical offset specified as a percentage above/below the line of the parent container. */
    public IntProperty getTopPercent()
    {
        return topPercent;
    }

    /**
     * Position of object within image.
     *
     * @return Value of property position.
     */
    public PositionType getPosition()
    {
        return position;
    }

    /**
     * Getter for property background.
     *
     * @return Value of property background.
     */
    public Background getBackground()
    {
        return background;
    }

    /**
     * Getter for property behindDoc.
     *
     * @return Value of property behindDoc.
     */
    public BoolProperty getBehindDoc()
    {
        return behindDoc;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ElementBlock that = (ElementBlock) o;

        // Only objects of exactly the same class can be equal. Every field listed here must also
        // appear in hashCode.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(extent, that.extent)
                .append(effectExtent, that.effectExtent)
                .append(zIndex, that.zIndex)
                .append(behindDoc, that.behindDoc)
                .append(margin, that.margin)
                .append(position, that.position)
                .append(rotation, that.rotation)
                .append(layoutInCell, that.layoutInCell)
                .append(gfxData, that.gfxData)
                .append(visible, that.visible)
                .append(widthPercent, that.widthPercent)
                .append(heightPercent, that.heightPercent)
                .append(widthRelative, that.widthRelative)
                .append(heightRelative, that.heightRelative)
                .append(leftPercent, that.leftPercent)
                .append(topPercent, that.topPercent)
                .append(border, that.border)
                .append(background, that.background)
                .append(topLeft, that.topLeft)
                .append(prstGeom, that.prstGeom)
                .append(shapeOrPic, that.shapeOrPic)
                .isEquals();
    }

    @Override
    public int hashCode()
    {
        // Must list the same fields as equals so that equal blocks hash alike.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(extent)
                .append(effectExtent)
                .append(zIndex)
                .append(behindDoc)
                .append(margin)
                .append(position)
                .append(rotation)
                .append(layoutInCell)
                .append(gfxData)
                .append(visible)
                .append(widthPercent)
                .append(heightPercent)
                .append(widthRelative)
                .append(heightRelative)
                .append(leftPercent)
                .append(topPercent)
                .append(border)
                .append(background)
                .append(topLeft)
                .append(prstGeom)
                .append(shapeOrPic)
                .toHashCode();
    }

    @Override
    public String toString()
    {
        return new ToStringBuilder(this)
                .append("extent", extent)
                .append("effectExtent", effectExtent)
                .append("zIndex", zIndex)
                .append("behindDoc", behindDoc)
                .append("margin", margin)
                .append("position", position)
                .append("rotation", rotation)
                .append("layoutInCell", layoutInCell)
                .append("gfxdata", gfxData)
                .append("visible", visible)
                .append("widthPercent", widthPercent)
                .append("heightPercent", heightPercent)
                .append("widthRelative", widthRelative)
                .append("heightRelative", heightRelative)
                .append("leftPercent", leftPercent)
                .append("topPercent", topPercent)
                .append("border", border)
                .append("background", background)
                .append("topLeft", topLeft)
                .append("prstGeom", prstGeom)
                .append("shapeOrPic", shapeOrPic)
                .toString();
    }

    /** Shape or picture for this block. */
    protected ShapeBase shapeOrPic = null;

    public void setShapeOrPic(ShapeBase shapeOrPic)
    {
        this.shapeOrPic = shapeOrPic;
    }

    public ShapeBase getShapeOrPic()
    {
        return shapeOrPic;
    }

    /** The prstGeom (preset shape geometry) for this shape, as an xml element. May be null. */
    protected XmlElement2 prstGeom;

    /** Sets the preset geometry for this shape. */
    public void setPrstGeom(XmlElement2 pGeom)
    {
        this.prstGeom = pGeom;
    }

    /** Returns the preset shape geometry for this shape, as an xml element. May be null. */
    public XmlElement2 getPrstGeom()
    {
        return prstGeom;
    }

    /** The top left corner of this, if known. null if unknown. */
    private PointInt topLeft;

    public PointInt getTopLeft()
    {
        return topLeft;
    }

    @Override
    public boolean isAbsolutelyPositioned()
    {
        return getWrap().getType() != TextWrap.INLINE;
    }

    /**
     * If set, we know the top left corner of this.
     *
     * @param topLeft Top left corner.
     */
    public void setTopLeft(PointInt topLeft)
    {
        this.topLeft = topLeft;
    }

    @Override
    public void scale(ElementSection section, double pct)
    {
        super.scale(section, pct);
        
        Integer scaledWidth = extent.getWidth();
        Integer scaledHeight = extent.getHeight();
        // Null dimensions stay null rather than being scaled.
        if (scaledWidth != null)
            scaledWidth = scaleWidth(scaledWidth, pct);
        if (scaledHeight != null)
            scaledHeight = scaleWidth(scaledHeight, pct);
        extent = new Extent(scaledWidth, scaledHeight);
    }
}
