/*
 * Searches a DocBody's current list body from the newest element backward, either for an element
 * created by a given HTML tag or for a link that is still open. Every lookup returns null when no
 * DocBody was supplied.
 */
package net.evsavo.format.htm.convert;

import net.evsavo.document.DocBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;

class ElementFinder {

    private final DocBody docBody;

    public ElementFinder(final DocBody docBody) {
        this.docBody = docBody;
    }

    public boolean isEmpty() {
        return (docBody == null);
    }

    /**
     * Returns the newest StyledChar whose creator tag name equals htmlTagName, ignoring case.
     * Other element types, and StyledChars without a creator tag, are skipped.
     */
    public ElementChar findCreatedElement(String htmlTagName) {
        if ((htmlTagName == null) || (docBody == null)) {
            return null;
        }
        ListBody lastBody = docBody.getCurrentListBody();
        for (int i = lastBody.size() - 1; i >= 0; i--) {
            Element elem = lastBody.get(i);
            if (elem instanceof StyledChar) {
                HtmlTag creatorTag = ((StyledChar) elem).getCreatorTag();
                if ((creatorTag == null) || !creatorTag.getName().equalsIgnoreCase(htmlTagName)) {
                    continue;
                }
                return (StyledChar) elem;
            }
        }
        return null;
    }

    /**
     * Returns the newest ElementLink only if no ElementLinkEnd comes after it. Meeting an end
     * first means the last link is already closed, so the result is null.
     */
    public ElementLink findLastLink() {
        if (docBody == null) {
            return null;
        }
        for (int i = docBody.getCurrentListBody().size() - 1; i >= 0; i--) {
            Element elem = docBody.getCurrentListBody().get(i);
            if (elem instanceof ElementLinkEnd) {
                return null;
            }
            if (elem instanceof ElementLink) {
                return (ElementLink) elem;
            }
        }
        return null;
    }

}
