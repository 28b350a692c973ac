package net.evsavo.util.callback;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;

/**
 * A central place to apply a callback to all selects.
 */
public class SelectApprover {
	/**
	 * One static callback is shared by every caller in the JVM; setting it replaces the previous
	 * one for all selects.
	 */
	private static IEvsavoCallback approver = null;

	/**
	 * Set the callback used to check/change all selects.
	 * @param approveSelect The callback. To turn off the callback, set this to null.
	 */
	public static void setApprover(IEvsavoCallback approveSelect) {
		approver = approveSelect;
	}

	/**
	 * Process a select sending it through the callback, if there is one. If there is no callback active, we just return the select passed in.
	 * @param select The select.
	 * @param dsp The DS the select will be used with.
	 * @param x The tag that contains the select.
	 * @return The select in approved form.
	 * @throws DataSourceException If the select is not allowed - the exception is thrown by the callback.
	 */
	public static Object approve(String select, DataSourceProvider dsp, BaseTag x) throws DataSourceException {
		// The field is read twice without synchronization, so a concurrent setApprover(null)
		// between the check and the call can cause a NullPointerException.
		if (null != approver)
			return approver.approveSelect(select, dsp, x);		// exceptions are thrown
		return select;
	}

}
