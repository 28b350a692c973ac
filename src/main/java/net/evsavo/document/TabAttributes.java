/*
 * Describes one immutable tab stop: a position, an alignment code and a leader code, each code
 * stored as a char constant. Instances never change after construction; copyWith builds a changed
 * copy instead. Paired methods translate the alignment and leader codes to and from names. When a
 * code or name is unknown, they hit a debug break and fall back to left alignment or no leader.
 * Ordering looks only at position, while equality also compares alignment and leader.
 */
package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.env.DebugException2;

public final class TabAttributes implements Serializable, Comparable {

  private final int position;
  private final char alignment;
  private final char leader;

    public static final char LEFT = 'l';
  public static final char CENTER = 'c';
  public static final char RIGHT = 'r';
  public static final char CLEAR = 'x';
  public static final char BAR = '|';
  public static final char DECIMAL = '#';
  public static final char NUM = 'n';

  public static final char LEADER_NONE = ' ';
  public static final char LEADER_DOT = '.';
  public static final char LEADER_MIDDLE_DOT = '\'';
  public static final char LEADER_HYPHEN = '-';
  public static final char LEADER_UNDERSCORE = '_';

  public TabAttributes() {
    this.position = 720;
    this.alignment = LEFT;
    this.leader = LEADER_NONE;
  }


  public TabAttributes(TabAttributes src) {
    this.position = src.position;
    this.alignment = src.alignment;
    this.leader = src.leader;
  }
  public TabAttributes(int twips) {
    this.position = twips;
    this.alignment = LEFT;
    this.leader = LEADER_NONE;
  }
  public TabAttributes(int position, char tabStop, char leader) {
    this.position = position;
    this.alignment = tabStop;
    this.leader = leader;
  }

  // returns a copy of this tab, with each non-null argument replacing the matching value
  public TabAttributes copyWith(Integer position, Character tabStop, Character leader) {

    // Example: copyWith(null, 'r', null) on the default tab gives position 720, RIGHT alignment
    // and LEADER_NONE.
    return new TabAttributes((position != null) ? position : this.position, (tabStop != null) ? tabStop : this.alignment, (leader != null) ? leader : this.leader);
  }

  public int getPosition() {
    return position;
  }
  public char getAlignment() {
    return alignment;
  }
  /**
   * Only center, left and right map to themselves; decimal, bar, num and clear reach the debug
   * break and yield '*'.
   */
  public char normalizedAlignment() {
    switch (alignment) {
      case CENTER:
        return CENTER;
      case LEFT:
        return LEFT;
      case RIGHT:
        return RIGHT;
    }
       DebugException2.breakIfDebug();
    return '*';
  }

  public boolean isClear() {
    return alignment == CLEAR;
  }
  public String getAlignmentName() {
    switch (alignment) {
      case DECIMAL: return "decimal";
      case CENTER: return  "center";
      case LEFT: return "left";
      case BAR: return "bar";
      case NUM: return "num";
      case RIGHT: return "right";
      case CLEAR: return "clear";
    }
       DebugException2.breakIfDebug();
    return "left";
  }

  /**
   * Null or empty names give LEFT, and "list" also gives LEFT, since there is no separate list
   * code.
   */
  public static char alignmentFromName(String stop) {
    if (stop == null || stop.isEmpty())
      return LEFT;

    if (stop.equals("left"))
      return LEFT;
    if (stop.equals("center"))
      return CENTER;
    if (stop.equals("right"))
      return RIGHT;
    if (stop.equals("bar"))
      return BAR;
    if (stop.equals("clear"))
      return CLEAR;
    if (stop.equals("decimal"))
      return DECIMAL;
    if (stop.equals("num"))
      return NUM;
    if (stop.equals("list"))
      return LEFT;

    DebugException2.breakIfDebug();
    return LEFT;
  }

  public String getLeaderName() {
    switch (leader) {
      case LEADER_DOT: return "dot";
      case LEADER_HYPHEN: return "hyphen";
      case LEADER_MIDDLE_DOT: return "middleDot";
      case LEADER_UNDERSCORE: return "underscore";
      case LEADER_NONE: return "none";
    }
       DebugException2.breakIfDebug();
    return "none";
  }

  /**
   * "heavy" shares LEADER_UNDERSCORE with "underscore", so getLeaderName returns "underscore" for
   * a tab read from "heavy".
   */
  public static char leaderFromName(String leader) {
    if (leader == null || leader.isEmpty())
      return LEADER_NONE;

    if (leader.equals("none"))
      return LEADER_NONE;
    if (leader.equals("dot"))
      return LEADER_DOT;
    if (leader.equals("hyphen"))
      return LEADER_HYPHEN;
    if (leader.equals("middleDot"))
      return LEADER_MIDDLE_DOT;
    if (leader.equals("underscore"))
      return LEADER_UNDERSCORE;
    if (leader.equals("heavy"))
      return LEADER_UNDERSCORE;

    DebugException2.breakIfDebug();
    return LEADER_NONE;
  }

  public boolean hasLeader() {
    // A clear tab reports no leader even when a leader code was stored.
    return leader != LEADER_NONE && !isClear();
  }
  public char getLeader() {
    return leader;
  }
  public int comparePosition(TabAttributes tabAttrib) {
    // Plain subtraction: a stop at 720 compared with one at 1440 gives -720, so earlier positions
    // sort first.
    return position - tabAttrib.position;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof TabAttributes))
      return false;
    TabAttributes tab = (TabAttributes) obj;
    if (tab.position != position)
      return false;
    if (tab.alignment != alignment)
      return false;
    if (tab.leader != leader)
      return false;
    return true;
  }
  @Override
  public int hashCode() {
    // Equal tabs give equal hashes, since all three compared fields feed the XOR.
    return (position ^ alignment ^ leader);
  }
  @Override
  public String toString() {
    return "tabAttr{pos:" + position + "align:" + alignment + '}';
  }


  // from Comparable
  @Override
  public int compareTo(Object o) {
    // Tabs at the same position compare as 0 even when alignment or leader differ, so a sorted set
    // using this order keeps only one of them.
    return comparePosition((TabAttributes) o);
  }

  /**
   * True for a tab that aligns the text after it at the stop (center, right or decimal).
   */
  public boolean isAligned() {
    return alignment == CENTER || alignment == RIGHT || alignment == DECIMAL;
  }
}
