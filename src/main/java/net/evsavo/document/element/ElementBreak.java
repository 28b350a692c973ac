package net.evsavo.document.element;

/**
 * <p>
 * A page or column break.
 * </p>
 */
public class ElementBreak extends Element implements IElementParaBreak
{
    /**
     * hardPage.
     */
    public static final int hardPage = 1;
    /**
     * softPage.
     */
    public static final int softPage = 2;
    /**
     * softCell.
     */
    public static final int softCell = 3;
    /**
     * softTable.
     */
    public static final int softTable = 4;
    /**
     * softColumn.
     */
    public static final int softColumn = 5;
    /**
     * hardColumn.
     */
    public static final int hardColumn = 6;
    /**
     * softBlock.
     */
    public static final int softBlock = 7;
    /**
     * softSectionBreak.
     */
    public static final int softSectionBreak = 8;

    /**
     * Type of break. See constants.
     */
    private int breakType;
    /**
     * True if this break is in the previous paragraph.
     */
    private boolean inPrevPara;
    /**
     * True if this break is in the next paragraph.
     */
    private boolean inNextPara;

    /**
     * <p>Creates an instance of a break.</p>
     *
     * @param breakType Type of break. See constants.
     */
    public ElementBreak(int breakType)
    {
        // Both paragraph flags start false.
        this.breakType = breakType;
    }

    public ElementBreak(ElementBreak src)
    {
        // The constructor copies base Element state via super(src), while copyFrom copies only
        // status via copyStatusFrom.
        super(src);
        breakType = src.breakType;
        inPrevPara = src.inPrevPara;
        inNextPara = src.inNextPara;
    }

    /**
     * Copies the details from an existing break into this one.
     *
     * @param src The source to copy from
     */
    public void copyFrom(ElementBreak src)
    {
        super.copyStatusFrom(src);
        breakType = src.breakType;
        inPrevPara = src.inPrevPara;
        inNextPara = src.inNextPara;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ElementBreak that = (ElementBreak) o;

        // Only the break type and the two flags count; base Element state is ignored. hashCode
        // uses the same three fields.
        if (breakType != that.breakType)
            return false;
        if (inNextPara != that.inNextPara)
            return false;
        if (inPrevPara != that.inPrevPara)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // For example, hardPage with inPrevPara true and inNextPara false gives (1 * 31 + 1) * 31
        // + 0 = 992.
        int result = breakType;
        result = 31 * result + (inPrevPara ? 1 : 0);
        result = 31 * result + (inNextPara ? 1 : 0);
        return result;
    }

    public ElementBreak copy(int copyProps, int copyBody)
    {
        // Both arguments are ignored; the result always carries all of this break's fields.
        return new ElementBreak(this);
    }

    /**
     * Returns the element type for a break.
     *
     * @return the element type for a break.
     */
    @Override
    public int getType()
    {
        return 1;
    }

    /**
     * Get the value of breakType.
     *
     * @return value of breakType.
     */
    public int getBreakType()
    {
        return breakType;
    }

    /**
     * Set the value of breakType.
     *
     * @param v Value to assign to breakType.
     */
    public void setBreakType(int v)
    {
        this.breakType = v;
    }

    @Override
    public boolean isKeepWithNext()
    {
        // The keep-with-next flag is stored in inPrevPara, and keep-together in inNextPara.
        return inPrevPara;
    }

    @Override
    public void setKeepWithNext(boolean inPrevPara)
    {
        this.inPrevPara = inPrevPara;
    }

    @Override
    public boolean isKeepTogether()
    {
        return inNextPara;
    }

    @Override
    public void setKeepTogether(boolean inNextPara)
    {
        this.inNextPara = inNextPara;
    }

    /**
     * Returns true for breakTypes of hardPage,
     * softPage, and softSectionBreak.
     */
    public boolean isPageRelated()
    {
        return breakType == hardPage || breakType == softPage || breakType == softSectionBreak;
    }

    /**
     * Returns true for all soft break types,
     * including softSectionBreak.
     */
    public boolean isSoftBreak()
    {
        // hardPage and hardColumn are the only listed types that return false.
        return breakType == softBlock || breakType == softCell || breakType == softColumn ||
                breakType == softPage || breakType == softTable || breakType == softSectionBreak;
    }

    /**
     * Returns true for a hardPage break.
     */
    public boolean isHardPage()
    {
        return breakType == hardPage;
    }

    /**
     * Returns true for a softColumn or hardColumn break.
     */
    public boolean isColumnBreak()
    {
        return breakType == hardColumn || breakType == softColumn;
    }

    /**
     * Returns true for a softColumn.
     */
    public boolean isSoftColumn()
    {
        return breakType == softColumn;
    }

    /**
     * Returns true if this break is inside a paragraph.
     */
    public boolean isInline()
    {
        return getParent() instanceof ElementPara;
    }

    /**
     * Returns true if nothing follows this break in its body.
     */
    public boolean isLast()
    {
        return getNext() == null;
    }

    /**
     * Returns true for a hardColumn.
     */
    public boolean isHardColumn()
    {
        return breakType == hardColumn;
    }

    /**
     * Returns a String representation for this token.
     */
    @Override
    public String toString()
    {
        // softSectionBreak and unlisted types fall through to the plain "ElementBreak".
        switch (breakType)
        {
            default:
                return "ElementBreak";
            case hardPage:
                return "{hardPage}";
            case softPage:
                return "{softPage}";
            case softCell:
                return "{softCell}";
            case softTable:
                return "{softTable}";
            case softColumn:
                return "{softColumn}";
            case hardColumn:
                return "{hardColumn}";
            case softBlock:
                return "{softBlock}";
        }
    }

    @Override
    public String queryableName()
    {
        return "breaks";
    }

    @Override
    public Element duplicate(int copyProps, int copyBody)
    {
        return copy(copyProps, copyBody);
    }
}
