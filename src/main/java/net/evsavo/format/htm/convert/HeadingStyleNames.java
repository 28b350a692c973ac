/*
 * Names of the heading styles for levels one to six.
 */
package net.evsavo.format.htm.convert;

abstract class HeadingStyleNames
{
  public static final String HEADING1 = "Heading1";
  public static final String HEADING2 = "Heading2";
  public static final String HEADING3 = "Heading3";
  public static final String HEADING4 = "Heading4";
  public static final String HEADING5 = "Heading5";
  public static final String HEADING6 = "Heading6";

  /**
   * Index 0 is an empty placeholder, so a heading level can be used directly as the index; for
   * example, HEADING_NAMES[2] is Heading2.
   */
  public static final String[] HEADING_NAMES = {"", HEADING1, HEADING2, HEADING3, HEADING4, HEADING5, HEADING6};
}
