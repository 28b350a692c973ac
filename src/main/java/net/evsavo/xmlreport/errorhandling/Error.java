/*
 * Error is an Issue subtype that passes its type, tag and optional message straight to the Issue
 * constructors.
 */
package net.evsavo.xmlreport.errorhandling;

import net.evsavo.xmlreport.Tag;

public class Error extends Issue {
	public Error(Issue.Type type, Tag tag) {
		super(type, tag);
	}
	
	public Error(Issue.Type type, Tag tag, String message) {
		super(type, tag, message);
	}
}
