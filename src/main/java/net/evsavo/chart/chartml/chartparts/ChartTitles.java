/*
 * Holds up to four chart title strings at fixed positions, filled either by evaluating a chart
 * tag's three axis-label selects against a data source node or by copying a given array.
 */
package net.evsavo.chart.chartml.chartparts;

import java.util.Locale;

import net.evsavo.chart.datasource.tag.ChartDataImpl;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;

public class ChartTitles {

    private static final int TITLE_COUNT = 4;

    private static final int FIRST_INDEX = 0;
    private static final int SECOND_INDEX = 1;
    private static final int THIRD_INDEX = 2;
    private static final int FOURTH_INDEX = 3;

    /**
     * Unfilled slots stay null, and each getter returns them as null.
     */
    private final String[] titles = new String[TITLE_COUNT];

    public ChartTitles() {
    }

    /**
     * label-axis0 to label-axis2 fill slots 1 to 3 in turn, so graphIndex 0 writes titleIndex 1
     * and slot 0 stays null.
     */
    public ChartTitles(DataSourceNode node, DataSourceNode[] nodeStack, ChartTag chartTag, Locale locale) throws DataSourceException {
        int graphIndex = 0;
        int titleIndex = 1;
        // the three axis labels fill titles 1 to 3
        for ( ; graphIndex < 3; graphIndex++, titleIndex++)
            titles[titleIndex] = evaluateTitle(node, nodeStack, chartTag, chartTag.getAttribute(BaseTag.indexProperty("label-axis{0}", graphIndex)), locale);
    }

    /**
     * Copies at most four entries: a two-element array fills slots 0 and 1 and leaves 2 and 3
     * null; extra entries are ignored.
     */
    public ChartTitles(String[] titles) {
        System.arraycopy(titles, 0, this.titles, 0, Math.min(this.titles.length, titles.length));
    }

    /**
     * A null select result stays null; any other value becomes its toString text.
     */
    private String evaluateTitle(DataSourceNode node, DataSourceNode[] nodeStack, ChartTag chartTag, String select, Locale locale) throws DataSourceException {
        Object title = ChartDataImpl.convertSelect(node, chartTag.getDatasource(), select, nodeStack, null, locale);
        return (title != null) ? title.toString() : null;
    }

    public String getFirstTitle() {
        return titles[FIRST_INDEX];
    }

    public String getSecondTitle() {
        return titles[SECOND_INDEX];
    }

    public String getThirdTitle() {
        return titles[THIRD_INDEX];
    }

    public String getFourthTitle() {
        return titles[FOURTH_INDEX];
    }
}
