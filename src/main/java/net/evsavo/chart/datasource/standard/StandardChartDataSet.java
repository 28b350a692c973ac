package net.evsavo.chart.datasource.standard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.datasource.AbstractChartDataSet;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.env.Log;

/**
 * A chart in this datasource.
 * <p/>
 *
 */
public class StandardChartDataSet extends AbstractChartDataSet {

    /**
     * The graphs of the chart.
     */
    private List<IGraphDataSet> graphList;
    private static Log LOG = Log.getLogger(StandardChartDataSet.class);

//=========================================================================

    /**
     * Create the StandardChartDataSet.
     *
     * @param graphs  All the graphs. Each must be a StandardGraphDataSet.
     */
    public StandardChartDataSet(List graphs) {
        // Every entry is checked before the list is stored, so one wrong element rejects the whole
        // list; the list itself is kept by reference.
        Iterator graphIter = graphs.iterator();
        while (graphIter.hasNext()) {
            if (!(graphIter.next() instanceof StandardGraphDataSet)) {
                String EM = "Only StandardGraphDataSet can be added to StandardChartDataSet.";
                RuntimeException ex = new RuntimeException(EM);
                // Logged as fatal before throwing so the failure is recorded even if a caller
                // swallows the exception.
                LOG.fatal(EM, ex);
                throw ex;
            }
        }
        graphList = graphs;
    }
//=========================================================================

    /**
     * Returns the graphs of the chart.
     */
    public List<IGraphDataSet> graphs() {
        return graphList;
    }

    /**
     * Free any resources (e.g. if there is a shared spreadsheet between the graphs).
     */
    public void close() {
    }

    @Override
    public List<IChartSeries> getAllSeriesData() {
        List<IChartSeries> ret = new ArrayList<IChartSeries>();
        // Series are flattened in graph order, then in each graph's own series order, so positions
        // line up with getLegendTitles only when each series adds exactly one title.
        for (int i = 0; i < graphList.size(); i++) {
            List series = graphList.get(i).getSeries();
            Iterator serieses = series.iterator();
            while (serieses.hasNext())
                ret.add((IChartSeries) serieses.next());
        }
        return ret;
    }

    @Override
    public void applyChartML(ChartModel chartml, DocHeader docHdr) {
    }
}
