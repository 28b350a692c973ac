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
		return driver.getLayoutInfo().getAxis(axis).getLabels();
	}

	public Object getAxisMin(int axis)
	{
		return driver.getLayoutInfo().getAxis(axis).getMin();
	}

	public Object getAxisMax(int axis)
	{
		return driver.getLayoutInfo().getAxis(axis).getMax();
	}

	public Object getAxisStep(int axis)
	{
		return driver.getLayoutInfo().getAxis(axis).getStep();
	}

}
