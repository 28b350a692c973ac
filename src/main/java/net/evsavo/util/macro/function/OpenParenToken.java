package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A "(" is consumed by the parser (it starts an argument list or a group), so evaluating it
 * always throws.
 */
public class OpenParenToken extends Token
{
	public OpenParenToken()
	{
		super(0);
	}

	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
	{
		// Reaching here means a "(" was left in the evaluated tree, so it throws instead of
		// returning an error value.
		throw new EquationException("EvsavoMacroEvaluatoruator:OpenParenToken - Illegal paranthesis usage", 1);
	}

	@Override
	public String toString()
	{
		return "(";
	}
}
