/*
 * Converts lengths between twips, points and EMUs; the EMU conversions round half away from zero
 * with roundHalfAway before the int cast truncates, while pointsToTwips only truncates.
 */
package net.evsavo.util;

public final class UnitConverter {
  private UnitConverter() {

  }

  public static int twipsToEmu(int twips) {
    // Each twip is 914400/1440 = 635 EMUs, so 3 twips give 1905.
    float emus = (twips * 914400.0f) / (72.0f * 20.0f);
    emus = roundHalfAway(emus);
    return (int) emus;
  }

  public static int emuStringToTwips(String value) {
    return emuToTwips(Float.parseFloat(value));
  }

  public static int emuToTwips(float emu) {
    float twips = (emu * 1440.0f) / (914400);
    twips = roundHalfAway(twips);
    return (int) twips;
  }

  public static int pointsToTwips(float pts) {
    float twips = pts * 20;
    return (int) twips;
  }

  public static float twipsToPoints(float twips) {
    return twips / 20f;
  }

  /**
   * Moves half values away from 0 so that the following truncation rounds them away from 0.
   */
  public static float roundHalfAway(float num) {
    // For example, -2.5 becomes -3.0 and casts to -3, while 2.4 becomes 2.9 and casts to 2.
    return num >= 0 ? (num + 0.5f) : (num - 0.5f);
  }
}
