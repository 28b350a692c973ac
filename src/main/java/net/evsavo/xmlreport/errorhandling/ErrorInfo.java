/*
 * Exposes whether any issues were collected and the list of them.
 */
package net.evsavo.xmlreport.errorhandling;

import java.util.List;

public interface ErrorInfo {

	public boolean hasErrors();

	public List<Issue> getErrors();

}
