/*
 * A constant true or false in an expression. Evaluation returns the shared Boolean.TRUE or
 * Boolean.FALSE, and toString gives the lowercase word.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.xmlreport.ReportProperties;

public class BooleanLiteral extends Expression
{
    boolean value;

	public BooleanLiteral(boolean val)
	{
		value = val;
	}

    /**
     * Reports itself as numeric, so a boolean constant counts as a number wherever isNumeric is
     * consulted.
     */
    @Override
    public boolean isNumeric()
    { return true; }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties)
	{
		return value ? Boolean.TRUE : Boolean.FALSE;
	}

	@Override
	public String toString()
	{
		if (value)
			return "true";
		else
			return "false";
	}
}
