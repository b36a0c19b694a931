/*
 * Turns a byte stream arriving in arbitrary pieces into frames. Bytes accumulate in buffer across
 * feed calls, and each zero-terminated segment is COBS-decoded and parsed; bytes after the last
 * zero wait for the next call.
 */
package device.protocol;

import java.util.ArrayList;
import java.util.List;

public final class FrameReassembler {
   private final ArrayList<Integer> buffer = new ArrayList<>();

   public final List<FrameCodec.Frame> feed(byte[] bytes) {
      ArrayList<FrameCodec.Frame> out = new ArrayList<>();

      for (byte b : bytes) {
         this.buffer.add(b & 255);
      }

      // Each zero byte ends one COBS-encoded segment
      for (int idx = this.buffer.indexOf(0); idx != -1; idx = this.buffer.indexOf(0)) {
         byte[] segment = new byte[idx];

         for (int k = 0; k < idx; ++k) {
            segment[k] = this.buffer.get(k).byteValue();
         }

         int start = idx + 1;
         if (start >= this.buffer.size()) {
            this.buffer.clear();
         } else {
            this.buffer.subList(0, start).clear();
         }

         // Skips empty segments, such as the leading delimiter that cobsEncode writes. Segments
         // that parseFrame rejects are dropped, while frames with a bad CRC are still returned.
         if (idx != 0) {
            FrameCodec.Frame frame = FrameCodec.INSTANCE.parseFrame(FrameCodec.INSTANCE.cobsDecode(segment));
            if (frame != null) {
               out.add(frame);
            }
         }
      }

      return out;
   }
}
