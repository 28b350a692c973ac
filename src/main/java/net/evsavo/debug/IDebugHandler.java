package net.evsavo.debug;

import net.evsavo.datasource.DataSourceProvider;

/**
 * The handler for the various debug tracer calls.
 */
public interface IDebugHandler {

  /**
   * True if paused.
   */
  public boolean isPaused();

  /**
   * Called when starting the nodes breakout.
   */
  public DebugCommand breakoutNodesStart(String guids[], EvsavoDocument templateDoc);

  /**
   * Called when a breakpoint is hit during the breakout of the document (nodes).
   */
  public DebugCommand breakoutBreakpointHit(String[] bListGuids, EvsavoDocument.Tag guid, EvsavoDocument document, EvsavoDocument output);

  /**
   * Called when we started the datasource at the first datasource tag.
   */
  public DebugCommand datasourceStart(DataSourceProvider provider, DebugDatasourceState state,
                String[] bListGuids, EvsavoDocument document, EvsavoDocument output);

  /**
   * Called when a breakpoint is hit during the execution of the datasource.
   */
  public DebugCommand datasourceBreakpointHit(DebugDatasourceState state,
                String[] bListGuids, EvsavoDocument.Tag guid, EvsavoDocument document, EvsavoDocument output);

  /**
   * Called when code attempts to throw an exception.
   */
  public DebugCommand exceptionHit(Object e, EvsavoDocument.Tag guid, EvsavoDocument document, EvsavoDocument output);
}
