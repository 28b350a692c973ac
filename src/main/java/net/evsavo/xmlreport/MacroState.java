package net.evsavo.xmlreport;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.tags.BaseTag;
import net.evsavo.util.macro.IMacroState;

/**
 * The current macro state: the tag being processed and the event handler.
 */
public class MacroState  implements IMacroState {

    private EvsavoEventHandler eventHandler;
    private int xmlType;
    private Map attributes;

    public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
        this.eventHandler = eventHandler;
        // With a null tag, xmlType stays 0 and the attributes are an empty map, so getAttributes()
        // is never null unless set to null later.
        this.attributes = new HashMap();
        if( tag != null ) {
            this.xmlType = tag.getXmlType();
            // Keeps the map returned by the tag, so changes to it show up in both places.
            this.attributes = tag.getAttributes();
        }
    }

    /**
     * The event handler.
     */
    @Override
    public EvsavoEventHandler getEventHandler() {
        return this.eventHandler;
    }

    /**
     * The xml type of the current tag we are working on.
     */
    @Override
    public int getXmlType() {
        return this.xmlType;
    }

    /**
     * The attributes for the tag.
     */
    @Override
    public Map getAttributes() {
        return this.attributes;
    }

    public void setEventHandler(EvsavoEventHandler handler) {
        this.eventHandler = handler;
    }

    public void setXmlType(int type) {
        this.xmlType = type;
    }

    public void setAttributes(Map attributes) {
        this.attributes = attributes;
    }

}
