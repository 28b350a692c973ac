package net.evsavo.xmlreport.xsnv;

import java.util.ArrayList;

import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.context.ParseState;
import net.evsavo.xmlreport.context.TagStack;
import net.evsavo.xmlreport.context.TagState;

/**
 * The stack of tag states a processor keeps while it walks a document: {@link TagStack} under the
 * names the data processor and the template processor call. A header, footer or import gets a
 * state of its own, pushed at its start and popped at its end.
 */
public class ElementStateStack extends TagStack {

    /**
     * Starts a new state with its own list of tags.
     *
     * @param copyPrev if the new state takes the previous paragraph and character of the current
     *                 one.
     */
    public void push(boolean copyPrev) {
        pushState(copyPrev);
    }

    /**
     * Ends the current state; fails if a tag opened in it is still open.
     */
    public void pop() throws TagException {
        popState();
    }

    /**
     * The innermost open tag of the given tag type in the current state, or null if none is open.
     */
    public TagState findState(int xmlType) {
        // Only the current state is searched; tags opened outside a header, footer or import are
        // not found from inside it.
        ArrayList<TagState> tags = currentState().getTags();
        // From the end, so the innermost matching tag wins.
        for (int i = tags.size() - 1; i >= 0; i--) {
            if (tags.get(i).getTag().getXmlType() == xmlType)
                return tags.get(i);
        }
        return null;
    }
}
