/*
 * Wraps an Axes instance, forwards its four slot getters, and derives a combined minimum and
 * maximum from the bounds of the axes in the first two slots.
 */
package net.evsavo.chart.chartml;

public class AxesRange {
    
    private Axes axes;
    
    public AxesRange(Axes axes) {
        this.axes = axes;
    }
    
    public ChartAxis getFirstAxis()  {
        return axes.getFirstAxis();
    }

    public boolean hasSecondAxis()  {
        return axes.getSecondAxis() != null;
    }
    
    public ChartAxis getSecondAxis()  {
        return axes.getSecondAxis();
    }

    public ChartAxis getThirdAxis()  {
        return axes.getThirdAxis();
    }
    
    public boolean hasFourthAxis()  {
        return axes.getFourthAxis() != null;
    }

    public ChartAxis getFourthAxis()  {
        return axes.getFourthAxis();
    }
    
    //<editor-fold defaultstate="collapsed" desc="AxesRange">
    
    public double getMinValue()
    {
        // Integer.MAX_VALUE marks a missing minimum, so Math.min passes over it when the other
        // axis has a value; only the first and second axes contribute. Example: a first-axis
        // minimum of 5.0 with no second axis gives min(5.0, 2147483647.0) = 5.0.
        double min1 = Integer.MAX_VALUE;
        double min2 = Integer.MAX_VALUE;
        
        if(   getFirstAxis() != null) {
            Double d = getFirstAxis().getMin();
            if(d!=null) {
                min1 = d;
            }
        }
        if(getSecondAxis() != null) {
            Double d = getSecondAxis().getMin();
            if(d!=null) {
                min2 = d;
            }
        }
        
        // When neither axis supplies a minimum, the opposite sentinel Integer.MIN_VALUE is
        // returned.
        if(min1 == Integer.MAX_VALUE && min1 == min2) {//both not present
            return Integer.MIN_VALUE;
        }
        
        return Math.min(min1, min2);
    }

    public double getMaxValue()
    {
        // Mirrors getMinValue: Integer.MIN_VALUE marks a missing maximum, and with none present
        // Integer.MAX_VALUE is returned.
        double max1 = Integer.MIN_VALUE;
        double max2 = Integer.MIN_VALUE;
        
        if(   getFirstAxis() != null) {
            Double d = getFirstAxis().getMax();
            if(d!=null) {
                max1 = d;
            }
        }
        if(getSecondAxis() != null) {
            Double d = getSecondAxis().getMax();
            if(d!=null) {
                max2 = d;
            }
        }
        
        if(max1 == Integer.MIN_VALUE && max1 == max2) {//both not present
            return Integer.MAX_VALUE;
        }
        
        return Math.max(max1, max2);
    }
    
    //</editor-fold>
    
}
