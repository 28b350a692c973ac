package net.evsavo.util.callback;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;

/**
 * A single-method interface, so a lambda can be passed to SelectApprover.setApprover.
 */
public interface IEvsavoCallback {
	/**
	 * Callback called whenever a tag calls a select. Allows the client to validate or change the select. Return the select, or a replacement to use.
	 * @param select The current select, with context applied.
	 * @param dsp The DS that will be using the select.
	 * @param x The tag the select was in. May be null.
	 * @return The select to actually use - can be the select passed in, or a different select.
	 * @throws DataSourceException If the select is not allowed. The exception is thrown back to the caller.
	 */
	String approveSelect(String select, DataSourceProvider dsp, BaseTag x) throws DataSourceException;
}
