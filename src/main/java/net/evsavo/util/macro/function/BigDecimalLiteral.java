/*
 * Holds a constant BigDecimal that evaluation returns unchanged and that negate flips in place.
 */
package net.evsavo.util.macro.function;

import java.math.BigDecimal;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.xmlreport.ReportProperties;

public class BigDecimalLiteral extends Expression
{
	/**
	 * text is set only by the String constructor, so a literal built from a BigDecimal has null
	 * text and ConcatenateFunction falls back to evaluating it.
	 */
	public String text;
	BigDecimal value;

	public BigDecimalLiteral(BigDecimal val)
	{
		value = val;
		value = new BigDecimal(val.toString());
	}

	public BigDecimalLiteral(String val)
	{
		text = val;
		value = new BigDecimal(val);
	}

	@Override
	public void negate()
	{
		value = value.negate();
	}

	@Override
	public boolean isNumeric()
	{
		return true;
	}

	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties)
	{
		return value;
	}

	@Override
	public String toString()
	{
		return value.toString();
	}
}
