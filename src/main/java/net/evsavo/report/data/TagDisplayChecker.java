package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.MacroState;
import net.evsavo.xmlreport.xsnv.DataContext;

/**
 * Utility class to centralise logic for determining if a tag is to be displayed.
 *
 * This class isolates the decision about whether a tag value should be displayed, all the assorted display modes, and
 * the way data sources are consulted.
 *
 */
public class TagDisplayChecker {

    /**
     * An empty string is what a tag with no display attribute resolves to, and it is treated the
     * same as always.
     */
    private static final String DISPLAY_DEFAULT = "";
    private static final String DISPLAY_ALWAYS = "always";
    private static final String DISPLAY_NOT_EMPTY = "notEmpty";
    private static final String DISPLAY_NOT_NULL = "notNull";

    /**
     * Determines if a tag should be shown or not
     * @param tag The tag in question
     * @param value The value of the tag
     */
    public static boolean isDisplayed(BaseTag tag, Object value, ReportContext ctx, DataContext nodeStack) throws DataSourceException {
        // A missing display attribute counts as always displayed.
        final String display = tag.containsAttribute("display") ? tag.getAttribute("display") : DISPLAY_DEFAULT;
        switch (display) {
            // Always displayed in these cases.
            case DISPLAY_DEFAULT:
            case DISPLAY_ALWAYS:
                return true;
            // Not displayed in this case value is null (or zero length).
            case DISPLAY_NOT_EMPTY:
                // The value is hidden when it is null or when its toString result is empty. For
                // example, an empty string is hidden but 0 is shown.
                return value != null && !value.toString().isEmpty();
            // Not displayed in this case value is null.
            case DISPLAY_NOT_NULL:
                return value != null;
        }

        // Anything else must be an expression.
        return evaluateDisplay(tag, display, ctx, nodeStack);
    }


    /**
     * The display value is an expression.
     * @param display The expression.
     */
    private static boolean evaluateDisplay(BaseTag tag, String display, ReportContext ctx, DataContext nodeStack) throws DataSourceException {

        final MacroState context = new MacroState(tag, ctx.getReport().getEventHandler());
        if (nodeStack.findNode(tag.getDataSourceName()).evaluate(display, nodeStack.nodesArray(), context)) {
            return true;
        } else return false;
    }

}
