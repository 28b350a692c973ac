/*
 * Base class for two-operand operators, used to evaluate both operands as arrays and validate the
 * pair before computing. collectArguments fills one list per side, normalises each value through
 * validate, and returns an Arguments holding the first error value it finds. Otherwise it checks
 * type consistency, list sizes and the types allowed by the whatsOk flags. Structural problems
 * throw an EquationException, but only after the type check has passed.
 */
package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

public abstract class BinaryFunction extends Token
{
    /**
     * Bit flags, combined with | into whatsOk, that say which operand types an operator accepts.
     */
    protected final static int NUMBER_OK = 0x01;
    protected final static int STRING_OK = 0x02;
	protected final static int DATE_OK = 0x04;

    public BinaryFunction(int priority)
    {
        super(priority);
    }

	protected static Object validate(Object token)
	{
		// A null, a RangeToken or an empty LiteralToken becomes Integer 0, so blanks are treated
		// as the number zero.
		return ((token == null) || (token instanceof RangeToken) || ((token instanceof LiteralToken) && (((LiteralToken)token).value.isEmpty()))) ? 0 : token;
	}

	protected Arguments collectArguments(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, int whatsOk, ReportProperties properties) throws EquationException
	{
		if (children.size() != 2)
			throw new EquationException("You must pass exactly 2 arguments. You passed " + children.size(), 2);
		Arguments parameters = new Arguments();
		for (int argIndex = 0; argIndex <= 1; argIndex++)
		{
			Token token = getChild(argIndex);
			Object[] arguments = token.evaluateArray(topNode, nodeStack, locale, properties);
			// A null or empty result becomes one null entry, which validate turns into 0, so each
			// side holds at least one value unless an error returns early.
			if ((arguments == null) || (arguments.length == 0))
			{
				arguments = new Object[1];
				arguments[0] = null;
			}
			for (int j = 0; j != arguments.length; j++)
			{
				Object args = arguments[j];
				Object rtn = getError(args);
				if (rtn != null)
					return new Arguments(rtn);
				args = validate(args);
				parameters.lists[argIndex].add(args);
			}
		}

		StringBuilder errorMessage = new StringBuilder();

		for (int argIndex = 0; argIndex <= 1; argIndex++)
		{
			if (parameters.lists[argIndex].size() > 1)
			{
				// Only the first mismatch on each side is reported, because the break stops
				// checking that side.
				Class argClass = parameters.lists[argIndex].get(0).getClass();
				for (int paramIndex = 1; paramIndex < parameters.lists[argIndex].size(); paramIndex++)
				{
					if (!parameters.lists[argIndex].get(paramIndex).getClass().equals(argClass))
					{
						errorMessage.append("Arguments in [" + argIndex + "] have types of both " + argClass.getSimpleName() + " and " + parameters.lists[argIndex].get(paramIndex).getClass().getSimpleName() + ";");
						break;
					}

				}
			}
		}

		if (parameters.lists[0].size() == 0)
			errorMessage.append("Left argument has 0 values;");

		if (parameters.lists[1].size() == 0)
			errorMessage.append("Right argument has 0 values;");

		// Sides may differ in size only when one of them has a single value: sizes 3 and 1 pass,
		// while 3 and 2 add a message.
		if ((parameters.lists[0].size() > 1) && (parameters.lists[1].size() > 1) && (parameters.lists[0].size() != parameters.lists[1].size()))
			errorMessage.append("Passing ([" + parameters.lists[0].size() + "], [" + parameters.lists[1].size() + "]). Number of arguments must match or be [1];");

        Object x = parameters.lists[0].get(0);
        Object y = parameters.lists[1].get(0);
        // Only the first element of each side is checked. The rest are checked only through the
        // same-class rule above; a String on either side turns every value of both into a String.
        if (((whatsOk & STRING_OK) != 0) && ((x instanceof String) || (y instanceof String)))
        {
            parameters.lists[0].replaceAll(Object::toString);
            parameters.lists[1].replaceAll(Object::toString);
        }
        else if ((((whatsOk & NUMBER_OK) == 0) || !(x instanceof Number) || !(y instanceof Number)) &&
				(((whatsOk & DATE_OK) == 0) || (!((x instanceof Date) || (x instanceof EvsavoDateTime)) || (!(y instanceof Number) && !(y instanceof DateTimeSpan)))))
            return new Arguments("#VALUE!");

		// The #VALUE! return above takes precedence, so these messages are thrown only when the
		// first elements have acceptable types.
		if (errorMessage.length() > 0)
			throw new EquationException(errorMessage.toString(), 2);

        return parameters;
	}

	/**
	 * Result of collectArguments: either two value lists, left at index 0 and right at index 1, or
	 * an error value with lists left null.
	 */
	protected class Arguments
	{
		List<Object>[] lists;
		Object         error;

		public Arguments()
		{
			lists = new List[2];
			lists[0] = new ArrayList<Object>();
			lists[1] = new ArrayList<Object>();
		}

		public Arguments(Object error)
		{
			this.error = error;
		}
	}
}
