/*
 * Marks a closing parenthesis with priority 0. It has no value, so any attempt to evaluate it
 * throws an EquationException, and toString renders it as ")".
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class CloseParenToken extends Token
{
	public CloseParenToken()
	{
		super(0);
	}

	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
	{
		throw new EquationException("EvsavoMacroEvaluatoruator:CloseParenToken - Illegal paranthesis usage", 1);
	}

	@Override
	public String toString()
	{
		return ")";
	}
}
