package net.evsavo.chart.chartdirector;

/**
 * Holds a chart driver together with an input stream and gives access to the axis values of the driver's layout.
 */
public class ChartSource
{

	private ChartDirectorRenderer driver;
	
	private java.io.InputStream stream;
	
	public ChartSource(ChartDirectorRenderer driver, java.io.InputStream stream)
	{
		this.driver = driver;
		this.stream = stream;
	}
	
	public ChartDirectorRenderer getDriver()
	{
		return driver;
	}
	public java.io.InputStream getStream()
	{
		return stream;
	}

	public Object getAxisLabels(int axis)
	{
		// The layout info keeps scales only; the labels are those the chart shows at the axis'
		// ticks (axis 0 is the x axis, the others the y axis).
		ChartWrapper wrapper = driver.getWrapper();
		double[] ticks = axis == 0 ? wrapper.getXTicks() : wrapper.getYTicks();
		String[] labels = new String[ticks.length];
		for (int i = 0; i < ticks.length; i++)
			labels[i] = axis == 0 ? wrapper.getXLabel(ticks[i]) : wrapper.getYLabel(ticks[i]);
		return labels;
	}

	public Object getAxisMin(int axis)
	{
		return driver.getLayoutInfo().get(axis).getMin();
	}

	public Object getAxisMax(int axis)
	{
		return driver.getLayoutInfo().get(axis).getMax();
	}

	public Object getAxisStep(int axis)
	{
		return driver.getLayoutInfo().get(axis).getMajorUnit();
	}

}
