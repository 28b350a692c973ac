package net.evsavo.chart.chartdirector;

/**
 * Computes automatic axis scales for charts.
 */
public class AxisScale
{

  private double minValue;
  private double maxValue;
  private Double unit;

  /**
   * Computes the scale for an axis.
   * @return [tickIncrement, axMin, axMax]
   */
  public static double[] computeScale(double max, double min)
  {
    // Callers must pass the larger value first; a reversed pair throws.
    if (max < min)
      throw new RuntimeException("Internal error: max and min reversed.");

    double range = max - min;
    String mode;
    // A negative product means the values lie on both sides of zero.
    if (max * min < 0)
      mode = "pos-neg";    // Axis crosses origin (data is thus both positive and negative), so the x-intercept (zero) divides the axis into two independent scales
    else
        if ((min * max == 0) || (range == 0) || ((range / Math.abs(max)) > 0.2))
      mode = "zero-based";
    else
      mode = "non-zero-based";

    double inc;
    double[] sLims;
    if (mode.equals("zero-based"))
    {
      if ((range == 0) && (min == 0))   // special case: the only value is zero.
      {
        inc = 0.1;
        sLims = new double[]{0, 1};
      }
      else
      {
        // Compute increment & limits for dataset beginning at zero
        double amax = Math.abs(max);
        double amin = Math.abs(min);
        inc = computeIncrement(Math.max(amax, amin), 190476.0, 476190.0, 952380.0);
        double imax = max;
        double imin = min;
        // The axis is anchored at zero on the side away from the larger-magnitude bound, so the
        // range always reaches zero.
        if ((range == 0) && (min > 0) || (amax > amin))
          imin = 0;
        else
          imax = 0;
        sLims = computeLimits(imax, imin, inc);
      }
    }
    else
        if (mode.equals("non-zero-based"))
    {
      // Compute increment & limits for dataset not beginning at zero
      inc = computeIncrement(range, 126984.0, 317460.0, 634920.0);
      sLims = computeLimits(max, min, inc);
    }
    else
    {
      // Compute increment & limits for dataset crossing zero
      inc = computeIncrement(range, 181818.0, 454545.0, 909090.0);
      sLims = computeLimits(max, min, inc);
    }
    // Return:  increment, axMin, axMax
    return new double[]{inc, sLims[0], sLims[1]};
  }

  private static double computeIncrement(double ind, double inf25, double inf51, double inf12)
  {
    double inc;                // increment
    int mults = 0;                // number of multiplications
    int divs = 0;                // number of divisions

    // Normalize the value into the range 0.1 to 1
    if (ind < 0.1)
    {
      while (ind < 0.1)
      {
        ind *= 10;
        mults++;
      }
    }

    if (ind > 1)
    {
      while (ind > 1)
      {
        ind /= 10;
        divs++;
      }
    }
    // Each threshold is divided by 999999 to give a fraction; for example 476190/999999 is about
    // 0.476, so 0.35 picks 0.05, which scales back to 50 for the input 350.
    if (ind <= (inf25 / 999999.0))
      inc = 0.02;
    else
        if (ind <= (inf51 / 999999.0))
      inc = 0.05;
    else
        if (ind <= (inf12 / 999999.0))
      inc = 0.1;
    else
      inc = 0.2;

    while (mults > 0)
    {
      mults -= 1;
      inc /= 10;
    }
    while (divs > 0)
    {
      divs -= 1;
      inc *= 10;
    }
    return inc;
  }

  private static double[] computeLimits(double max, double min, double inc)
  {
    double range = max - min;
    double imax;
    double imin;
    if (max * min < 0)
    {
      // Axis crosses origin
      imax = max + (range * 0.05);
      imin = min - (range * 0.05);
    }
    else
        if (min >= 0)
    {
      // All values are positive
      imax = max + (range * 0.05);
      // A positive range not starting at zero gets half the range of padding below the minimum and
      // 5% above the maximum.
      imin = ((min == 0) ? 0 : min - (range / 2.0));
    }
    else
    {
      // All values are negative
      imax = ((max == 0) ? 0 : max + (range / 2.0));
      imin = min - (range * 0.05);
    }
    // Extend axis to round up the limits
    double scaleMax = 0;               // upper limit
    double scaleMin = 0;               // lower limit

    if (imax > 0)
    {
      // Limits are stepped out from zero in whole increments until they cover the padded bounds,
      // so both ends fall on tick multiples.
      while (scaleMax < imax)
      {
        scaleMax += inc;
      }
    }
    else
        if (imax < 0)
    {
      while (scaleMax >= imax)
        scaleMax -= inc;
      scaleMax += inc;
    }

    if (imin < 0)
    {
      while (scaleMin > imin)
        scaleMin -= inc;
    }
    else
        if (imin > 0)
    {
      while (scaleMin <= imin)
        scaleMin += inc;
      scaleMin -= inc;
    }
    return new double[]{scaleMin, scaleMax};
  }

  public AxisScale(double minVal, double maxVal)
  {
    minValue = minVal;
    maxValue = maxVal;
  }

  public void setUnit(double unit)
  {
    this.unit = unit;
  }

  public double[] getLimits()
  {
    return null;
  }
}
