/*
 * Mutable record of one tag's progress: its tag, group, value, match flag, index, and first, last
 * and done flags. The copy constructor copies every field. getIndex returns the group's iteration
 * count, not the index field.
 */
package net.evsavo.report.data;

import net.evsavo.report.data.foreach.ForeachGroup;
import net.evsavo.tags.BaseTag;

public class TagState {
    public static final int NONE = -1;
    ForeachGroup group;
    BaseTag tag;
    boolean first, last;
    Object value;
    boolean matched;
    int index;
    boolean done;

    TagState() {
        this.group = null;
        this.index = 0;
        first = last = false;
        done = false;
    }

    TagState(TagState src) {
        this.tag = src.tag;
        this.value = src.value;
        this.matched = src.matched;
        this.index = src.index;
        this.first = src.first;
        this.last = src.last;
        this.done = src.done;
        this.group = src.group;
    }

    /**
     * Needs a group; the no-argument constructor leaves it null.
     */
    public void finish() {
        group.incrementIteration();
    }

    public int getIndex() {
        return group.getIterationCount();
    }
}
