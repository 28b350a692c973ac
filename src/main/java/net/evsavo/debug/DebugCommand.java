package net.evsavo.debug;

/**
 * A command from the debugger to the document generator telling it what steps to take next.
 */
public class DebugCommand {
  /**
   * These are the values getExecute can return.
   */
  public static final int STOP = 0;
  public static final int STEP = 1;
  public static final int GO = 2;

  private int execute;
  private String[] breakpointGuids;
  private boolean breakOnImportBreakOutStart;
  private boolean breakOnImportDatasourceStart;

  public DebugCommand(int execute, String[] breakpointGuids, boolean breakOnImportBreakOutStart, boolean breakOnImportDatasourceStart) {
    this.execute = execute;
    this.breakpointGuids = breakpointGuids;
    this.breakOnImportBreakOutStart = breakOnImportBreakOutStart;
    this.breakOnImportDatasourceStart = breakOnImportDatasourceStart;
  }

  /**
   * This constructor leaves breakpointGuids null, so callers of getBreakpointGuids must handle
   * null.
   */
  public DebugCommand(int execute, boolean breakOnImportBreakOutStart, boolean breakOnImportDatasourceStart) {
    this.execute = execute;
    this.breakOnImportBreakOutStart = breakOnImportBreakOutStart;
    this.breakOnImportDatasourceStart = breakOnImportDatasourceStart;
  }

  /**
   * The action to take following this command (i.e. continue on or stop).
   */
  public int getExecute() {
    return execute;
  }

  /**
   * The breakpoints.
   */
  public String[] getBreakpointGuids() {
    return breakpointGuids;
  }

  /**
   * True if breaking at the start of an import breakout is desired.
   */
  public boolean isBreakOnImportBreakOutStart() {
    return breakOnImportBreakOutStart;
  }

  /**
   * True if breaking at the start of an import datasource is desired.
   */
  public boolean isBreakOnImportDatasourceStart() {
    return breakOnImportDatasourceStart;
  }
}
