package net.evsavo.xmlreport;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.DebugException2;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.StringUtils;

/**
 * The custom properties for the report.
 */
public abstract class PropertySet {
	/** value with empty string */
	protected static final PropertyValue VALUE_EMPTY = new PropertyValue("");
	/** value with false */
	protected static final PropertyValue VALUE_FALSE = new PropertyValue(false);
	/** value with true */
	protected static final PropertyValue VALUE_TRUE = new PropertyValue(true);

    protected final Map<String, PropertyValue> current = new HashMap<String, PropertyValue>();

    public PropertySet()
        {
        }

    /**
     * Copy the values set in src.
     */
    public PropertySet( PropertySet src )
        {
        // Copies only the map entries; the PropertyValue objects themselves are shared with src.
        current.putAll(src.current);
        }

    /**
     * Get the default properties for this class. Overridden in all derived classes.
     */
    protected abstract Map<String, PropertyValue> getDefaultProps();

    /**
     * Lookup order: a value set here, then a system property, then the default. When a default
     * exists, the result keeps the default's allowed values and min/max but carries the found
     * value.
     */
    public PropertyValue get(String name) {
        PropertyValue defaltVal = getDefaultProps().get(name);
        if( current.containsKey( name))  {
            if( defaltVal != null )
                return new PropertyValue(defaltVal, current.get(name).getValue());
            return current.get(name);
        }

        // try looking in system properties.
        String strProp = EvsavoWrapper.getProperty(name);
        // An empty system property is treated the same as a missing one.
        if( !StringUtils.isNullOrEmpty(strProp))  {
            if( defaltVal != null )
                return new PropertyValue(defaltVal, strProp);
            return new PropertyValue(strProp);
        }

        // Null for a name that is not set, not a system property and has no default; the typed
        // getters turn that into IllegalArgumentException.
        return defaltVal;
        }

	/**
	 * Is a given property name a defined name.
     * @param name of property to check.
	 * @return true if name is a defined name.
	 */
	public boolean isDefinedName( String name )
    {
        return getDefaultProps().containsKey(name);
    }
	/**
	 * Getter
	 * @param name of prop to get.
	 * @return string value
	 */
	public String getString( String name ) {
		PropertyValue pv = get( name );
		if( pv == null )
			throw new IllegalArgumentException("Unknown property " + name);
		return pv.getValue();
	}
	/**
	 * Getter
	 * @param name of prop to get.
	 * @return int value
	 */
	public int getInt( String name ) {
		PropertyValue pv = get( name );
		if( pv == null )
			throw new IllegalArgumentException("Unknown property " + name);
		return pv.getInt();
	}
	/**
	 * Getter
	 * @param name of prop to get.
	 * @return char value
	 */
	public char getChar( String name ) {
        DebugException2.breakIfDebug();
        PropertyValue pv = get( name );
		if( pv == null )
			throw new IllegalArgumentException("Unknown property " + name);
		return pv.getChar();
	}
	/**
	 * Getter
	 * @param name of prop to get.
	 * @return boolean value
	 */
	public boolean getBoolean( String name ) {
		PropertyValue pv = get( name );
		if( pv == null )
			throw new IllegalArgumentException("Unknown property " + name);
		return pv.getBoolean();
	}

    /**
     * Get the values set.
     *
     * @return current map of name-value pairs.
     */
    public Map<String, PropertyValue> getCurrent()
    {
        return current;
    }


}
