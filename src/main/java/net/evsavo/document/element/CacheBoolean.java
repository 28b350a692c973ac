package net.evsavo.document.element;

import java.io.Serializable;

/**
 * A serializable wrapper around a Boolean value.
 */
public class CacheBoolean implements Serializable {
   /**
    * The wrapped value may be null, and it is returned as given.
    */
   private Boolean value;

   public CacheBoolean(Boolean value) {
      this.value = value;
   }

   public Boolean getValue() {
      return value;
   }
}
