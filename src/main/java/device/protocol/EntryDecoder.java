package device.protocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Joins PROTOBUF_REQUEST/RESPONSE payloads into whole messages. Each payload holds a 14-byte
 * header, as FrameBuilder.wrapMessage writes it: little-endian u16 request id, u32 data offset,
 * u32 total length and u32 length of this chunk, then the chunk. Chunks are joined per request id
 * and a message is handed out once its total length has arrived.
 */
public final class EntryDecoder {
   private final HashMap<Integer, ByteArrayOutputStream> pending = new HashMap<>();

   public final List<SmartMessageParts> decode(byte[] payload) {
      ArrayList<SmartMessageParts> out = new ArrayList<>();
      // A payload too short for its header yields nothing.
      if (payload.length < 14) {
         return out;
      }

      int reqId = FrameBuilder.INSTANCE.readUShortLE(payload, 0);
      long offset = FrameBuilder.INSTANCE.readUIntLE(payload, 2);
      long total = FrameBuilder.INSTANCE.readUIntLE(payload, 6);
      long length = Math.min(FrameBuilder.INSTANCE.readUIntLE(payload, 10), payload.length - 14);
      // A first chunk starts the message; a later one must continue where the last one ended.
      ByteArrayOutputStream buffer = offset == 0L ? new ByteArrayOutputStream() : this.pending.get(reqId);
      if (buffer == null || buffer.size() != offset) {
         return out;
      }

      buffer.write(payload, 14, (int) length);
      if (buffer.size() >= total) {
         this.pending.remove(reqId);
         out.add(new SmartMessageParts(reqId, buffer.toByteArray()));
      } else {
         this.pending.put(reqId, buffer);
      }

      return out;
   }
}
