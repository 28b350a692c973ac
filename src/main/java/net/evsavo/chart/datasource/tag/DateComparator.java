package net.evsavo.chart.datasource.tag;

import java.util.Comparator;

/**
 * Date comparator to sort the plot points by date.
 */
class DateComparator implements Comparator {
    final ChartSeriesImpl owner;

    DateComparator(ChartSeriesImpl owner) {
        super();
        this.owner = owner;
    }

    public int compare(Object obj0, Object obj1) {
        ChartPlotPointImpl pt0 = (ChartPlotPointImpl) obj0;
        ChartPlotPointImpl pt1 = (ChartPlotPointImpl) obj1;

        // A point with no date sorts before any other. When both have none, they compare as equal.
        if (pt0.getDate(0) == null)
            return (pt1.getDate(0) == null ? 0 : -1);

        if (pt1.getDate(0) == null)
            return (1);

        // Dates are parsed again on every compare, so sorting costs a parse per comparison.
        return pt0.getDate(0).compareTo(pt1.getDate(0));
    }
}
