package net.evsavo.debug;

import java.util.Iterator;
import java.util.Map;

/**
 * The state at this point in the datasource.
 */
public class DebugDatasourceState {
  private Variable[] variables;
  private DataTag[] forEachStack;
  private DataTag[] queryStack;

  /**
   * This constructor leaves both stacks null.
   */
  public DebugDatasourceState(Variable[] variables) {
    this.variables = variables;
  }

  public DebugDatasourceState(Variable[] variables, DataTag[] forEachStack, DataTag[] queryStack) {
    this.variables = variables;
    this.forEachStack = forEachStack;
    this.queryStack = queryStack;
  }

  public Variable[] getVariables() {
    return variables;
  }

  public DataTag[] getForEachStack() {
    return forEachStack;
  }

  public DataTag[] getQueryStack() {
    return queryStack;
  }

  /**
   * A variable on the stack.
   */
  public static class Variable {
    private String name;
    private Object value;

    public Variable(String name, Object value) {
      this.name = name;
      this.value = value;
    }

    /**
     * Build the variable structure from a map of string -> variables.
     */
    public static Variable[] factory(Map map) {
      // The array follows the map's iteration order. A key that is not a String throws
      // ClassCastException.
      Variable[] rtn = new Variable[map.size()];

      int ind = 0;
      for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry)it.next();
        rtn[ind++] = new Variable((String)entry.getKey(), entry.getValue());
      }

      return rtn;
    }

    /**
     * The name of the variable.
     */
    public String getName() {
      return name;
    }

    /**
     * The value of the variable.
     */
    public Object getValue() {
      return value;
    }
  }

  /**
   * Part of the foreach/query stack, with the attributes of the tag and the results it returned.
   */
  public static class DataTag {
    private Map attributes;
    private DataNode results[];

    public DataTag(Map attributes, DataNode results[]) {
      this.attributes = attributes;
      this.results = results;
    }

    /**
     * The values used in the qry.
     */
    public Map getAttributes() {
      return attributes;
    }

    /**
     * The values returned by the qry.
     */
    public DataNode[] getResults() {
      return results;
    }

    /**
     * A single node of the tree (stack).
     */
    public static class DataNode {
      private String name;
      private Object value;
      private DataNode children[];
      private boolean truncated;

      public DataNode(String name, Object value, DataNode children[], boolean truncated) {
        this.name = name;
        this.value = value;
        this.children = children;
        this.truncated = truncated;
      }

      /**
       * The name of the returned item.
       */
      public String getName() {
        return name;
      }

      /**
       * The value.
       */
      public Object getValue() {
        return value;
      }

      /**
       * The children of this node.
       */
      public DataNode[] getChildren() {
        return children;
      }

      /**
       * True if the children list was truncated.
       */
      public boolean isTruncated() {
        return truncated;
      }
    }
  }
}
