package net.evsavo.util.macro.function;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.Log;
import net.evsavo.xmlreport.ReportProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * The function tests if an initial supplied value returns an error, and if so,
 * returns a second supplied argument. Otherwise the function returns the initial value.
 *
 */
public class IfErrorFunction extends Function {

    private static final Log logger = Log.getLogger(IfErrorFunction.class);

	/**
     * Initializes a new instance of the functionl.
     */
    public IfErrorFunction() {
		super(1);
		name = "IFERROR";
		syntax = name + "(value, value_if_error)";
		description = "The function tests if an initial supplied value returns an error, "
				+ "and if so, returns a second supplied argument; Otherwise the function returns the initial value.";
		paramNames = new String[] {"value", "value_if_error" };
		paramDescriptions = new String[] {"The initial value or expression that should be tested.",
				"The value or expression to be returned if the supplied value argument returns an error."};
		paramTypes = new String[] {"any", "any"};
		paramCount = paramNames.length;
		category = "Logical";
	}

	/**
	 * Performs IFERROR(value, value_if_error).
	 *
	 * @return Performs IFERROR(value, value_if_error).
	 */
    @Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		Object returnValue;

		// Every failed check throws through signalFailure, so the catch below is the one place
		// that switches to the backup value. An exception while evaluating the first argument also
		// ends there.
		try {
			returnValue = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
			if (returnValue == null) {
				signalFailure("Value is null, need to use backup value");
			} else if (getError(returnValue) != null) {
				signalFailure("Value is an error, need to use backup value");
			} else if (isUrl(returnValue.toString()) && !isReachable(returnValue.toString(), 1000)) {
				signalFailure("URL is not reachable, need to use backup value");
			} else if (!isExistingFile(returnValue.toString())) {
				signalFailure("File does not exist, need to use backup value");
			}
		} catch (Exception ex) {
			// without a second parameter the backup value is an empty string
			returnValue = children.size() > 1 ? getChild(1).evaluateScalar(topNode, nodeStack, locale, properties) : "";
		}

		return returnValue;
	}

	/**
	 * Throws the exception to signal that the execution should stop
	 *
	 * @param msg the failure message
	 * @throws Exception always
	 */
	private void signalFailure(String msg) throws Exception {
		// Logged at warn level each time the backup value is used.
		logger.warn(msg);
		throw new Exception(msg);
	}

	private boolean isExistingFile(String value) {
		// Numbers and true/false are never checked on disk; text such as "report.pdf" is.
		if (!isLiteralValue(value) && hasFileExtension(value)) {
			File file = new File(value);

			return file.exists();
		}

		return true;
	}

	private boolean hasFileExtension(String value) {
		if (value.contains(".")) {
			// Takes the text after the last dot, so "a.b.txt" gives "txt". An empty extension, as
			// in "name.", is not alphabetic and is rejected.
			String extension = value.substring(value.lastIndexOf(".") + 1);

			return StringUtils.isAlpha(extension);
		}

		return false;
	}

	// Returns true for numbers and boolean literals, which are not checked as files
	private boolean isLiteralValue(String value) {
		try {
			Double.parseDouble(value);

			return true;
		} catch (Exception e) {
			String testVal = value.trim().toLowerCase();
			if (testVal.equals("true") || testVal.equals("false")) {
				return true;
			}
		}

		return false;
	}

	private boolean isUrl(String value) {
		try {
			URL url = new URL(value);
			// toURI also rejects strings the URL parser accepts but that break URI syntax, such as
			// unescaped spaces.
			url.toURI();
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	private boolean isReachable(String url, int timeout) {
		// A leading https is rewritten to http before the HEAD request is sent.
		url = url.replaceFirst("^https", "http");

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("HEAD");
			int responseCode = connection.getResponseCode();
			// Success and redirect codes, 200 to 399, count as reachable; 404 or 500 do not.
			return (200 <= responseCode && responseCode <= 399);
		} catch (IOException exception) {
			return false;
		}
	}
}
