package net.evsavo.document.element;

/**
 * A special character that does not exist in plain text
 */
public class ElementSymbol extends ElementDisplay {
    /**
     * Symbol type 1.
     */
    public static final int SYMBOL_FIRST = 1;
    /**
     * A hyphen.
     */
    public static final int SYMBOL_HYPHEN = 2;
    /**
     * Symbol type 3.
     */
    public static final int SYMBOL_THIRD = 3;
    /**
     * Symbol type 4.
     */
    public static final int SYMBOL_FOURTH = 4;

    /**
     * The symbol type.
     */
    private int symbolType;
    /**
     * If this symbol is displayed.
     */
    private boolean display;


    /**
     * Create a new ElementSymbol.
     * @param symbol the symbol to display
     */
    public ElementSymbol(int symbol) {
        // display is not set here and starts false.
        this.symbolType = symbol;
    }

    /**
     * Create a new ElementSymbol.
     * @param src original to copy.
     */
    public ElementSymbol(ElementSymbol src)
    {
        super(src);
        // The display flag is copied along with the symbol type.
        this.symbolType = src.symbolType;
        this.display = src.display;
    }

    /**
     * Get the symbol type
     * @return the symbol type.
     */
    public int getSymbolType() {
        return symbolType;
    }

    /**
     * If this symbol is displayed.
     * @return true if it is.
     */
    public boolean isDisplay() {
        return display;
    }

    /**
     * If this symbol is displayed.
     * @param display true if it is.
     */
    public void setDisplay(boolean display) {
        this.display = display;
    }

    /**
     * Set the symbol type
     * @param symbol the type
     */
    public void setSymbolType(int symbol) {
        symbolType = symbol;
    }

    /**
     * Get the displayed value of the item.
     * @return the item to display.
     */
    @Override
    public String getText() {
        // Only the hyphen has text; every other type, including unknown values, returns an empty
        // string.
        switch (symbolType) {
            case SYMBOL_HYPHEN:
                return "-";

            default:
                return "";
        }
    }

    /**
     * Compute a duplicate of this element.
     *
     * @param copyProps how to copy the properties.
     * @param copyBody how to copy the body.
     * @return the copied element
     */
    public ElementSymbol copy(int copyProps, int copyBody)
    {
        return new ElementSymbol(this);
    }

    /**
     * Get the type of Element this is.
     * @return the Element type.
     */
    @Override
    public int getType() {
        return 55;
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copy(copyProps, copyBody);
    }

    /**
     * Return a display name for this element: the text it displays.
     */
    @Override
    public String getDisplayName() {
        return getText();
    }
}
