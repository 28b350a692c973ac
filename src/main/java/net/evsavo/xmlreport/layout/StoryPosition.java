/*
 * Saves a layout position as an index together with a StoryState and a LayoutState built from its
 * inputs rather than the input objects themselves. copyFrom and setState rebuild them the same
 * way. saveTo writes the sections and field data back into a live story, and getState supplies the
 * saved layout state separately.
 */
package net.evsavo.xmlreport.layout;

import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.field.ElementField;

class StoryPosition {
    private int index = 0;
    private StoryState story;
    private LayoutState state;

    /**
     * The layout state is built from story.state of the argument, not from the newly built story.
     */
    StoryPosition(StoryState story) {
        this.story = new StoryState(story);
        this.state = new LayoutState(story.state);
    }

    void reset(int index, StoryState story) {
        this.index = index;
        this.story = new StoryState(story);
        this.state = new LayoutState(story.state);

    }

    void copyFrom(StoryPosition src) {
        this.index = src.index;
        this.story = new StoryState(src.story);
        this.state = new LayoutState(src.state);
    }

    public void setState(LayoutState state) {
        this.state = new LayoutState(state);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public LayoutState getState() {
        return state;
    }

    public ElementSection getSection() {
        return story.currentSection;
    }

    public ElementSection getAltSection() {
        return story.pageSection;
    }

    /**
     * Restores both sections and gives story a new FieldData built from the saved one, but leaves
     * story.state unchanged.
     */
    public void saveTo(StoryState story) {
        story.currentSection = getSection();
        story.pageSection = getAltSection();
        story.fieldData = new ElementField.FieldData(this.story.fieldData);
    }
}
