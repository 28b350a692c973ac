/*
 * Decodes a Base64 argument into raw bytes for the expression evaluator. compute evaluates the
 * first child once as a scalar and returns #N/A or an error value unchanged. It then branches on
 * the runtime type, and every branch decodes with Commons Codec. Any type other than String,
 * byte[] or InputStream throws an EquationException with code 2.
 */
package net.evsavo.util.macro.function;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * BASE64DECODE accepts a String, a byte[], or an InputStream. It returns the decoded bytes wrapped
 * in a one-element Object[].
 */
public class Base64DecodeFunction extends Function
{
	public Base64DecodeFunction()
	{
		super (1);
		name = "BASE64DECODE";
		syntax = "BASE64DECODE(pic)";
		description = "Decodes base 64 encoded image.";
		paramCount = 1;
		paramNames = new String[] {"Encoded Image"};
		paramDescriptions = new String[] {"Image byte array."};
		paramTypes = new String[] {"text"};
		category = "Math & Trig";
	}

	@Override
	public boolean isVolatile()
	{ return false; }

	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
	{
		// Only an empty argument list throws, with code 1. Children after the first are never
		// evaluated.
		if (children.size() == 0)
			throw new EquationException("Missing parameter for BASE64DECODE()", 1);

		Object objectStringArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
		// A null argument yields #N/A before the error check runs.
		if (objectStringArray == null)
			return "#N/A";

		// Error values from the argument pass through unchanged rather than being decoded as text.
		Object rtn = getError(objectStringArray);
		if (rtn != null)
			return rtn;

		if (objectStringArray instanceof String)
		{
			byte[] decodedBytes = Base64.decodeBase64((String)objectStringArray);
			return new Object[] {decodedBytes};
		}
		if (objectStringArray instanceof byte[])
		{
			byte[] decodedBytes = Base64.decodeBase64((byte[])objectStringArray);
			return new Object[] {decodedBytes};
		}
		// The whole stream is read into memory before decoding. A read failure throws with code 4.
		if (objectStringArray instanceof InputStream)
		{
			try
			{
				DebugException2.breakIfDebug();
				// IOUtils.toByteArray reads until the end of the stream, so the stream is fully
				// consumed by one evaluation.
				byte[] bytes = IOUtils.toByteArray((InputStream)objectStringArray);
				byte[] decodedBytes = Base64.decodeBase64(bytes);
				return new Object[] {decodedBytes};
			}
			catch (IOException e)
			{
				throw new EquationException("Base64Decode() could not read stream", e, 4);
			}
		}
		else
			throw new EquationException("BASE64DECODE() can only decode a String or byte[]. Was passed a parameter of type " + objectStringArray.getClass().getName(), 2);
	}
}
