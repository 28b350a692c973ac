/*
 * Marks an argument separator with priority 100. Evaluating it always throws an EquationException,
 * and toString renders it as ",".
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class CommaToken extends Token
{
	public CommaToken()
	{
		super(100);
    }



	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
	{
		throw new EquationException("EvsavoMacroEvaluatoruator:CommaToken - Illegal paranthesis usage", 1);
	}

	@Override
	public String toString()
	{
		return ",";
	}
}
