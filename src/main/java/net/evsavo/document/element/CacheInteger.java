package net.evsavo.document.element;

import java.io.Serializable;

/**
 * A serializable wrapper around an Integer value.
 */
public class CacheInteger implements Serializable {
   /**
    * The wrapped value may be null, and it is returned as given.
    */
   private Integer value;

   public CacheInteger(Integer value) {
      this.value = value;
   }

   public Integer getValue() {
      return value;
   }
}
