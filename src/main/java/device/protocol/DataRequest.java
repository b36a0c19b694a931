/*
 * Immutable value pairing a hex identifier string with a part number, usable as a map or set key
 * because equality and hashing both cover the two fields.
 */
package device.protocol;

import java.util.Objects;

final class DataRequest {
   private final String guidHex;
   private final int part;

   public DataRequest(String guidHex, int part) {
      this.guidHex = guidHex;
      this.part = part;
   }

   public final String getGuidHex() {
      return this.guidHex;
   }

   public final int getPart() {
      return this.part;
   }

   /**
    * Strings are compared with Objects.equals, so two null identifiers with the same part count as
    * equal.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof DataRequest)) {
         return false;
      } else {
         DataRequest that = (DataRequest)other;
         if (!Objects.equals(this.guidHex, that.guidHex)) {
            return false;
         } else {
            return this.part == that.part;
         }
      }
   }

   public int hashCode() {
      return this.guidHex.hashCode() * 31 + Integer.hashCode(this.part);
   }

   public String toString() {
      return "DataRequest(guidHex=" + this.guidHex + ", part=" + this.part + ")";
   }
}
