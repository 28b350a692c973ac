package net.evsavo.document;

import net.evsavo.env.Log;

/**
 * Color defined in HSL (Hue, Saturation and Lightness).
 */
public class HSLColor
{
	/** 0-1 */
	double hue;
	/** 0-1 */
	double saturation;
	/** 0-1 */
	double lightness;

	/** Debug logging. */
	private static Log log = net.evsavo.env.Log.getLogger(HSLColor.class);

	/** Construct/convert from RgbColor. */
	public HSLColor(RgbColor clr)
	{
		// Channels are scaled from 0-255 to 0-1 before conversion.
		setFromRgb(clr.getRed() / 255.0, clr.getGreen() / 255.0, clr.getBlue() / 255.0);
	}

	/** Set from RGB. */
	private void setFromRgb(double r, double g, double b)
	{
		hue = 0.0;
		saturation = 0.0;
		lightness = 0.0;
    double v = 0.0;

		try
		{
			v = Math.max(r, g);
			v = Math.max(v, b);
			double m = Math.min(r, g);
			m = Math.min(m, b);
			// Lightness is the midpoint of the largest and smallest channel; pure black returns
			// early with hue and saturation 0.
			lightness = (m + v) / 2.0;
			if (lightness <= 0.0)
			{
				lightness = 0.0;
				return;
			}
			double vm = v - m;
			// Equal channels (a grey) give zero saturation and an early return, which also avoids
			// dividing by vm = 0 below.
			saturation = vm;
			if (saturation > 0.0)
				saturation /= (lightness <= 0.5) ? (v + m) : (2.0 - v - m);
			else
			{
				saturation = 0.0;
				return;
			}
			double r2 = (v - r) / vm;
			double g2 = (v - g) / vm;
			double b2 = (v - b) / vm;
			if (r == v)
				hue = (g == m ? 5.0 + b2 : 1.0 - g2);
			else if (g == v)
				hue = (b == m ? 1.0 + r2 : 3.0 - b2);
			else
				hue = (r == m ? 3.0 + g2 : 5.0 - r2);

			// The sextant value 0-6 is scaled to 0-1, then all three components are clamped to
			// 0-1.
			hue /= 6;
			if (hue < 0)
				hue = 0;
			if (hue > 1)
				hue = 1;
			if (lightness < 0)
				lightness = 0;
			if (lightness > 1)
				lightness = 1;
			if (saturation < 0)
				saturation = 0;
			if (saturation > 1)
				saturation = 1;

		}
		catch (ArithmeticException e)
		{
			// Logs the channel values, then rethrows so the caller still sees the failure.
			log.warn("r=" + r + ", g=" + toRgbColor() + ", v=" + v + ", b=" + b, e);
			throw e;
		}
	}

	/** Constructor for HSL. */
  public HSLColor(float h, float s, float l) {
    hue = h;
    lightness = l;
    saturation = s;
  }

  /**
   * Apply tint - this is done by scaling lightness toward white. The value is capped
   * at 1.0, where the color is unchanged; 0 gives white.
   */
	public void applyTint(double tintPercent)
	{
		tintPercent = Math.min(tintPercent, 1.0);
		// Blends lightness toward 1: with 0.4, a lightness of 0.5 becomes 0.5*0.4 + 0.6 = 0.8.
		lightness = lightness * tintPercent + (1.0 - tintPercent);
	}

  /**
   * Apply tint given as a string in thousandths of a percent (100000 = 100%).
   */
	public void applyTintValue(String _tint)
	{
	  int tintVal = Integer.parseInt(_tint);
    // Converts thousandths of a percent to a fraction, e.g. "50000" gives 0.5; a non-numeric
    // string throws NumberFormatException.
    float tintPercent = tintVal / 100000.0f;
    float tint = tintPercent;

		applyTint(tint);
	}

  /**
   * Apply tint - this is done by scaling lightness toward white. The value is capped
   * at 1.0, where the color is unchanged; 0 gives white.
   */
	public void applyLightTint(double tintPercent)
	{
		tintPercent = Math.min(tintPercent, 1.0);
		lightness = lightness * tintPercent + (1.0 - tintPercent);
  }

	/**
	 * Apply shade - this applies a shade percentage that is to be applied to the color as a
   * percentage.
	 */
	public void applyShade(double shadePercent)
	{
		shadePercent = Math.min(shadePercent, 1.0);
		// Scales lightness toward 0, e.g. 0.6 with a shade of 0.5 gives 0.3.
		lightness *= shadePercent;
	}

	/** Convert to RgbColor. */
	public RgbColor toRgbColor()
	{
		double r,g,b,sr,sv,sf,sg,sb;
		int si;

		r = g = b = lightness;
		double _h = hue;

		// A lightness of 0 makes v zero, so the branch is skipped and the result is black.
		double v = (lightness <= 0.5) ? (lightness * (1.0 + saturation)) : (lightness + saturation - lightness * saturation);
		if (v > 0)
		{
			double m = (lightness) + (lightness) - v;
			sv = (v - m) / v;
			// A hue of exactly 1 gives sextant 6, which is handled the same as sextant 0.
			_h *= 6.0;      // sextant index will be 0-5
			si = (int) (_h);
			sf = _h - si;
			sr = v * sv * sf;
			sg = m + sr;
			sb = v - sr;
			switch (si)
			{
			case 0:
			case 6:
				r = v;
				g = sg;
				b = m;
				break;
			case 1:
				r = sb;
				g = v;
				b = m;
				break;
			case 2:
				r = m;
				g = v;
				b = sg;
				break;
			case 3:
				r = m;
				g = sb;
				b = v;
				break;
			case 4:
				r = sg;
				g = m;
				b = v;
				break;
			case 5:
				r = v;
				g = m;
				b = sb;
				break;
			}
		}
		// Channels are truncated, not rounded, when scaled back to 0-255.
		return new RgbColor((int) (r * 255.0), (int) (g * 255.0), (int) (b * 255.0));
	}

	/** Modulate lightness. */
	public void modulateLightness(int mod)
	{
		// mod is in thousandths of a percent (100000 leaves lightness unchanged). The result is
		// not clamped.
		lightness = lightness * mod / 100000;
	}

	/** Offset lightness. */
	public void offsetLightness(int off)
	{
		// off is in thousandths of a percent, e.g. 10000 adds 0.1; the result is not clamped to
		// 0-1.
		lightness += off / 100000.0;
	}

	/** Get lightness. */
	public double getLightness()
	{
		return lightness;
	}

	/** Modulate saturation. */
	public void modulateSaturation(int mod)
	{
        saturation = saturation * mod / 100000.0;
	}

  	/** Modulate saturation, but make sure it stays within bounds. */
	public void modulateSaturationClamped(int mod)
	{
        // Same scaling as modulateSaturation (100000 = unchanged), but the result is kept within
        // 0-1.
        double satMod = saturation * mod / 100000.0;
        if(satMod < 0.0)
            saturation = 0.0;
        else if(satMod > 1.0)
            saturation = 1.0;
        else
            saturation = satMod;
	}

	/** Offset saturation. */
	public void offsetSaturation(int off)
	{
		saturation += off / 100000.0;
	}
}
