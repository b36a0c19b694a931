/*
 * Carries one handler reply: the bytes to send back, or null when nothing is to be sent, and a
 * flag that SyncStarter uses to mark the session as started.
 */
package device.protocol;

import java.util.Arrays;

public final class ExploreResult {
   private final byte[] response;
   private final boolean done;

   public ExploreResult(byte[] response, boolean done) {
      this.response = response;
      this.done = done;
   }

   public final boolean isDone() {
      return this.done;
   }

   public final byte[] getResponse() {
      return this.response;
   }

   /**
    * Compares the response by array contents rather than identity, so two results built from
    * separately encoded but identical bytes are equal.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ExploreResult)) {
         return false;
      } else {
         ExploreResult that = (ExploreResult)other;
         if (!Arrays.equals(this.response, that.response)) {
            return false;
         } else {
            return this.done == that.done;
         }
      }
   }

   public int hashCode() {
      int responseHash = this.response == null ? 0 : Arrays.hashCode(this.response);
      return responseHash * 31 + Boolean.hashCode(this.done);
   }

   public String toString() {
      return "ExploreResult(response=" + Arrays.toString(this.response) + ", done=" + this.done + ")";
   }
}
