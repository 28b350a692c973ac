package net.evsavo.xmlreport;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a helper class intended to be used as a tag processor.
 * <br>
 * To set a data value from Java code use the {@link EvsavoEventHandler#setData} method. To
 * get any Java value from a template use the syntax:
 * <code>
 * <m:send object="this" member="javaMethodName" />
 * </code>
 * where "javaMethodName" takes no parameters and returns a String or a number type (int, Integer, double, Double, etc).
 */
public class EvsavoEventHandler implements TagProcessor {
    /**
     * Keyed by any string and holding any object; a second setData with the same key replaces the
     * earlier value.
     */
    HashMap data = new HashMap();

    /**
     * Makes no changes to any tag.
     *
     * @param xmlType    The type of the tag.
     * @param attributes The attributes of the tag.
     * @return Always null.
     */
    @Override
    public Map processTag(int xmlType, Map attributes) {
        // A null result leaves every tag unchanged.
        return null;
    }

    /**
     * Sets a data value that will be returned when requested by a m:send in the template.
     *
     * @param key   A unique string identifying this data value.
     * @param value The new value of the value to be accessed by the template.
     */
    public final void setData(String key, Object value) {
        data.put(key, value);
    }

    /**
     * Returns a Java data value.
     *
     * @param key A unique string identifying this data value.
     * @return The data value, or null if unknown or not set.
     */
    public final Object getData(String key) {
        // Null here means either the key was never set or it was set to null; callers cannot tell
        // the two apart.
        return data.get(key);
    }

    /**
     * Example method you can access directly if 'this' is the handler.
     *
     * @return Returns a value of Double(42.543).
     */
    public final Double testVal() {
        // The literal is autoboxed to a Double.
        return 42.543;
    }
}
