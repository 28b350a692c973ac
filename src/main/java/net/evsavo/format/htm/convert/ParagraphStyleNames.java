/*
 * Paragraph style names: the normal style and six heading styles, the headings written in
 * lowercase with a space before the number.
 */
package net.evsavo.format.htm.convert;

abstract class ParagraphStyleNames
{
  public static final String NORMAL    = "Normal";
  public static final String HEADING_1 = "heading 1";
  public static final String HEADING_2 = "heading 2";
  public static final String HEADING_3 = "heading 3";
  public static final String HEADING_4 = "heading 4";
  public static final String HEADING_5 = "heading 5";
  public static final String HEADING_6 = "heading 6";

  /**
   * Index 0 is empty so that level n maps to HEADING_STYLE_NAMES[n]; for example, level 3 gives
   * "heading 3".
   */
  public static final String[] HEADING_STYLE_NAMES = {"", HEADING_1, HEADING_2, HEADING_3, HEADING_4, HEADING_5, HEADING_6};
}
