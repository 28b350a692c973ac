package net.evsavo.xmlreport.context;

import java.util.Stack;

import net.evsavo.env.DebugException2;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.TagException;

/**
 * Manages we current tag state for the node we are looking at.
 */
public class TagStack {
    /**
     * Each entry holds the tags open inside one nested body; the bottom state is pushed by the
     * owner.
     */
    private final Stack<ParseState> stack;

    public TagStack() {
        this.stack = new Stack<>();
    }

    /**
     * Start a new state with its own list of tags.
     *
     * @param copyPrev If should inherit data (prevPara and prevChar) fom current state.
     */
    public void pushState(boolean copyPrev) {
        ParseState state = new ParseState();
        if (copyPrev) {
            state.setPrevPara(currentState().getPrevPara());
            state.setPrevChar(currentState().getPrevChar());
        }
        stack.push(state);
    }

    /**
     * A state may be popped only after all its tags are closed; otherwise the innermost open tag
     * is reported.
     */
    public void popState() throws TagException {
        if (currentState().hasTags()) {
            DebugException2.breakIfDebug();
            BaseTag tag = currentState().topTag().getTag();
            // error code depends on the kind of unclosed tag
            int code = tag instanceof IfTag || tag instanceof ElseTag ? 20 : tag instanceof LinkTag ? 21 : tag instanceof ForEachTag ? 19 : 25;
            throw new TagException(code, "No matching end for tag", currentState().topTag().getTag());
        }
        stack.pop();
    }

    public ParseState currentState() {
        return stack.peek();
    }

    /**
     * The reset-lists flag is inherited from the enclosing tag so list renumbering continues
     * inside nested tags.
     */
    public void pushTag(BaseTag tag, boolean noData) {
        TagState ts = new TagState(tag, noData);
        TagState topts = topTag();
        ts.setResetLists(topts != null && topts.isResetLists());
        currentState().addTag(ts);
    }

    /**
     * Loop tags set the reset-lists flag explicitly instead of inheriting it.
     */
    public void pushLoopTag(ForEachTag tag, boolean noData, boolean resetLists) {
        currentState().addTag(new TagState(tag, noData, resetLists));
    }

    public void removeTag() {
        currentState().removeTag();
    }

    /**
     * Returns null when the current state has no open tags; throws if no state was pushed.
     */
    public TagState topTag() {
        if (!currentState().hasTags()) {
            return null;
        }
        return currentState().topTag();
    }

}
