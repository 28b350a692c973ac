package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.DebugException2;

/**
 * This is a list of tabs in a document or table.
 */
public final class TabsProperty implements Serializable {
    private final IPropParent parent;
    /**
     * Never null, since every constructor creates the list. Only the list is owned here: the
     * TabAttributes objects in it are shared with the source.
     */
    private final List<TabAttributes> tabs;

    /**
     * Add the tabList to tabs - copies.
     *
     * @param parent The parent.
     * @param src    The source to copy.
     */
    public TabsProperty(IPropParent parent, TabsProperty src) {
        this.parent = parent;
        tabs = new ArrayList<TabAttributes>();
        // Keeps the order of src. Only the ElementParaProps constructor sorts.
        if ((src != null) && (src.tabs != null))
            tabs.addAll(src.tabs);
    }

    /**
     * Constructor that creates a list holding a single tab.
     *
     * @param parent The parent.
     * @param tab    The tab to add to list.
     */
    public TabsProperty(IPropParent parent, TabAttributes tab) {
        this.parent = parent;
        tabs = new ArrayList<TabAttributes>();
        tabs.add(tab);
    }

    /**
     * create TabsProperty list from specified list (makes a sorted copy of the list).
     */
    public TabsProperty(ElementParaProps props, List<TabAttributes> tabsList) {
        this.parent = props;
        tabs = new ArrayList<TabAttributes>(tabsList);
        // Sorts by the natural order of TabAttributes. The caller's list is not changed.
        Collections.sort(tabs);
    }

    public int getCount() {
        return tabs.size();
    }

    /**
     * Return true if there is at least one visible tab.
     */
    public boolean hasVisibleTabs() {
        if (tabs.size() == 0)
            return false;
        for (TabAttributes elem : tabs) {
            // An 'x' alignment is not counted as a visible tab, and findNextTab skips it as well.
            if (elem.getAlignment() != 'x')
                return true;
        }
        return false;
    }

    public TabAttributes getTab(int ind) {
        return tabs.get(ind);
    }

    /**
     * Returns the tab with the smallest position strictly greater than twips, or null. It does not
     * rely on the list being sorted, and because of <= the later of two equal positions wins. For
     * example, with tabs at 720 and 1440 and twips 720, it returns 1440.
     */
    public TabAttributes findNextTab(int twips) {
        TabAttributes rtnTab = null;
        int twipsTab = Integer.MAX_VALUE;

        for (TabAttributes tabOn : tabs) {
            if ((tabOn.getAlignment() != 'x') &&
                    (tabOn.getPosition() > twips) && (tabOn.getPosition() <= twipsTab)) {
                rtnTab = tabOn;
                twipsTab = rtnTab.getPosition();
            }
        }

        return rtnTab;
    }

    /**
     * return the tab at exactly this location or null if none. includes those marked "no tab".
     */
    public TabAttributes findTabAt(int twips) {
        for (TabAttributes tabOn : tabs) {
            if (tabOn.getPosition() == twips)
                return tabOn;
        }

        return null;
    }

    /**
     * Return the tab at this location or position of where one would be if evenly spaced.
     */
    public TabAttributes getTabOrDefault(int twips) {
        TabAttributes rtn = findNextTab(twips);
        if (rtn != null)
            return rtn;
        DocHeader hdr = parent == null ? null : parent.getDocHeader();
        // 720 twips is used when there is no parent or no header.
        int nextDef = hdr == null ? 720 : hdr.getDefaultTabWidth();
        // if the default is 0, return a tab at this location.
        if (nextDef == 0)
            return new TabAttributes(twips);
        // The next multiple of the default that lies strictly after twips; the zero test above
        // prevents a modulo by zero. For example, twips 1000 with default 720 gives 1000 - 280 +
        // 720 = 1440, and twips 1440 gives 2160.
        nextDef = twips - (twips % nextDef) + nextDef;
        DebugException2.breakIf(nextDef < twips);
        return new TabAttributes(nextDef);
    }

    public ListIterator tabIterator() {
        return tabs.listIterator();
    }

    /**
     * Returns a copy of the list of tabs.
     */
    public List<TabAttributes> getTabList() {
        if (tabs == null)
            return new ArrayList<TabAttributes>();
        return new ArrayList<TabAttributes>(tabs);
    }

    /**
     * Return true if there is one tab and it explicity a bar-tab.
     */
    public boolean isSingleBarTab() {
        return ((tabs.size() == 1) && (tabs.get(0).getAlignment() == '#'));

    }

    /**
     * Return true if this style (or a style it is based on) has a tab with an X alignment (list indentation tab).
     */
    public boolean hasListIndentTab(int listIndent) {
        if (containsIndentTab(listIndent, tabs))
            return true;
        // parent must be non-null here. Walks the based-on chain from the parent's style and stops
        // when a name has no style or a style has no basedOn.
        if (parent.getParentName() != null) {
            for (ParaStyle ps = parent.getDocHeader().getStyleByName(parent.getParentName());
                 ps != null; ps = parent.getDocHeader().getStyleByName(ps.getBasedOn())) {
                if (containsIndentTab(listIndent, ps.getParaProps().getTabs((ElementSection) null).tabs))
                    return true;
                if (ps.getBasedOn() == null)
                    break;
            }
        }
        return false;
    }

    private static boolean containsIndentTab(int listIndent, List<TabAttributes> tabs) {
        for (TabAttributes elem : tabs) {
            if (elem.getAlignment() == 'x' && elem.getPosition() == listIndent)
                return true;
        }
        return false;
    }

    public IPropParent getParent() {
        return parent;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TabsProperty that = (TabsProperty) o;

        // Only the tabs are compared and the parent is ignored, so lists from different parents
        // can be equal.
        if (!tabs.equals(that.tabs)) return false;

        return true;
    }

    public int hashCode() {
        return tabs.hashCode();
    }

    public String toString() {
        if (tabs.size() == 0)
            return "[no tabs]";

        StringBuffer buf = new StringBuffer("[");
        for (ListIterator it = tabs.listIterator(); it.hasNext(); ) {
            TabAttributes elem = (TabAttributes) it.next();
            buf.append(elem.toString()).append(";");
        }
        // Removes the trailing ';', which is always there because the list is non-empty at this
        // point.
        buf.deleteCharAt(buf.length() - 1);
        buf.append("]");

        return buf.toString();
    }
}
/* end TabsProperty.java
*********************************************************************/
