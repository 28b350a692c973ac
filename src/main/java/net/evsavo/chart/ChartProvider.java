package net.evsavo.chart;

import java.io.IOException;
import java.util.Locale;

import net.evsavo.chart.chartdirector.ChartSource;
import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Theme;
import net.evsavo.env.DataSourceException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;

/**
 * Builds charts in several overloads; each returns a ChartSource, and all but the docVersion-only
 * variant take the document header used to resolve styles.
 */
public interface ChartProvider {
    public  ChartSource buildChart(IChartDataSet data, int maxX, int maxY, Locale locale, Theme theme, int antiAlias, int docVersion) throws IOException, DataSourceException;

    public  ChartSource buildChart(ChartModel chartSource, IChartDataSet dataSource, int maxX, int maxY, Locale locale, Theme theme, int antiAlias, DocHeader docHeader) throws IOException, DataSourceException, TemplateParseException;

	public  ChartSource buildChart(ChartModel chartSource, IChartDataSet dataSource, Locale locale,
								   RenderSettings settings, int docVersion, DocHeader docHeader) throws IOException, DataSourceException, TemplateParseException ;

	public  ChartSource buildChart(ChartModel chartSource, IChartDataSet dataSource, int maxX, int maxY, Locale locale, Theme theme, int antiAlias, int docVersion, DocHeader docHeader) throws TemplateParseException;

    IChartResults setupChartRendering() throws IOException, DataSourceException;

    void validateTag(ChartTag ct) throws TagException;

    void close();
    
    /**
     * Target size is in twips; the no-argument form leaves width and height at zero, 300 dpi and
     * anti-aliasing on.
     */
    class RenderSettings
    {
    	public RenderSettings() {
    		this(0, 0);
    	}
       	/**
       	 * Defaults dpi to 300 and turns anti-aliasing on through the chained constructors.
       	 */
       	public RenderSettings(int w, int h) {
    		this(w, h, 300);
    	}
    	public RenderSettings(int w, int h, int dpi) {
    		this(w, h, dpi, true);
    	}
    	public RenderSettings(int w, int h, int dpi, boolean aa) {
    		this.widthTwips = w;
    		this.heightTwips = h;
    		this.dpi=dpi;
    		this.antiAlias=aa;
    	}
    	public int widthTwips;
    	public int heightTwips;
    	public int dpi;
    	public boolean antiAlias;
    }

}
