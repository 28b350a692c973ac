/*
 * Issue subclass created by newWarning, and by newInstance when the tag does not report errors.
 */
package net.evsavo.xmlreport.errorhandling;

import net.evsavo.xmlreport.Tag;

public class Warning extends Issue {
    public Warning(Issue.Type type, Tag tag) {
        super(type, tag);
    }

    public Warning(Issue.Type type, Tag tag, String message) {
        super(type, tag, message);
    }
}
