/*
 * STAND-IN for ChartDirector.LegendBox (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

import java.util.ArrayList;
import java.util.List;

public class LegendBox extends TextBox {

    private boolean vertical;
    /** Keys the caller adds by hand (addKey), shown after the data sets' entries. */
    private final List<String> keys = new ArrayList<>();
    /** The entries: names of the data sets (or sectors) the legend shows. */
    private final List<String> entries = new ArrayList<>();

    public LegendBox(int x, int y, boolean vertical) {
        this.x = x;
        this.y = y;
        this.vertical = vertical;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setCols(int cols) {
    }

    public void setKeySize(int width) {
        setKeySize(width, width);
    }

    public void setKeySize(int width, int height) {
    }

    public void setKeySpacing(int keySpacing, int lineSpacing) {
    }

    public void setKeyBorder(int color) {
    }

    public void setLineStyleKey() {
    }

    /**
     * This does nothing here, while ChartDirector lists the entries in reverse order.
     */
    public void setReverse() {
    }

    public void setEntries(List<String> names) {
        entries.clear();
        entries.addAll(names);
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            if (sb.length() > 0)
                sb.append(vertical ? "\n" : "    ");
            sb.append("[]  ").append(n);
        }
        text = sb.toString();
    }

    public List<String> getEntries() {
        return entries;
    }

    /** A key the caller adds by hand (name and color). */
    public void addKey(String text, int color) {
        // The color is dropped here, while ChartDirector draws the key in that color.
        keys.add(text);
    }

    public List<String> getKeys() {
        return keys;
    }

    void setVertical(boolean vertical) {
        this.vertical = vertical;
    }
}
