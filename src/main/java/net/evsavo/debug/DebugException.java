package net.evsavo.debug;

/**
 * Exception carrying a debug mode.
 */
public class DebugException extends RuntimeException {
  public static final int STOP = 0;


  /**
   * Any mode other than STOP uses the default RuntimeException message, which is null here.
   */
  private int mode = STOP;

  public DebugException(int mode) {
    super();
    this.mode = mode;
  }

  /**
   * The mode for this exception.
   */
  public int getMode() {
    return mode;
  }


  @Override
  public String getMessage() {
    switch (mode) {
      case STOP:
        return "DebugException - STOP";

      default:
        return super.getMessage();
    }
  }
}
