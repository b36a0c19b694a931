/*
 * Converts messages to and from the framed byte form used on the link. encodeFrame lays out
 * length, type, payload and CRC, then COBS-encodes the result between zero delimiters. On receipt,
 * FrameReassembler runs each zero-terminated segment through cobsDecode and then parseFrame, which
 * checks length and CRC and unpacks compact types. The singleton keeps no state.
 */
package device.protocol;

import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public final class FrameCodec {
   public static final FrameCodec INSTANCE = new FrameCodec();
   private static final int[] CRC_TABLE = new int[]{0, 52225, 55297, 5120, 61441, 15360, 10240, 58369, 40961, 27648, 30720, 46081, 20480, 39937, 34817, 17408};
   /**
    * Labels for known type numbers, filled once in the static block and read by typeName.
    */
   private static final Map<Integer, String> TYPE_NAMES;

   private FrameCodec() {
   }

   /**
    * Writes the low 16 bits of value little-endian, so 0x1389 becomes 0x89 then 0x13; any higher
    * bits are dropped.
    */
   private final void putShort(byte[] bytes, int offset, int value) {
      bytes[offset] = (byte)(value & 255);
      bytes[offset + 1] = (byte)(value >> 8 & 255);
   }

   private final int getShort(byte[] bytes, int offset) {
      return bytes[offset] & 255 | (bytes[offset + 1] & 255) << 8;
   }

   /**
    * Packet layout is a 2-byte little-endian type, one sequence byte holding the low 8 bits of
    * seq, and then the payload, with no length or CRC; a null payload gives 3 bytes.
    */
   public final byte[] buildPacket(int type, int seq, byte[] payload) {
      int length = (payload != null ? payload.length : 0) + 3;
      byte[] packet = new byte[length];
      this.putShort(packet, 0, type);
      packet[2] = (byte)seq;
      if (payload != null) {
         ArraysKt.copyInto(payload, packet, 3, 0, payload.length);
      }

      return packet;
   }

   /**
    * Decodes a segment without its delimiter. Code n brings n-1 data bytes, then a restored zero
    * unless n is 255 or the segment ends, so [2,0x11,1] gives [0x11,0]. A zero code stops decoding
    * early.
    */
   public final byte[] cobsDecode(byte[] segment) {
      ArrayList<Integer> out = new ArrayList<>(segment.length);
      int i = 0;

      while (i < segment.length) {
         int code = segment[i++] & 255;
         if (code == 0) {
            break;
         }

         for (int j = 0; j < code - 1 && i < segment.length; ++j) {
            out.add(segment[i++] & 255);
         }

         if (code != 255 && i < segment.length) {
            out.add(0);
         }
      }

      byte[] result = new byte[out.size()];
      for (int k = 0; k < result.length; ++k) {
         result[k] = (byte)out.get(k).intValue();
      }

      return result;
   }

   // Output starts and ends with a zero delimiter
   public final byte[] cobsEncode(byte[] data) {
      ArrayList<Integer> out = new ArrayList<>(data.length + 4);
      out.add(0);
      int i = 0;
      boolean wroteZero = false;

      // Each pass copies one run of non-zero bytes up to the next zero, splitting runs of 254 or
      // more into 255-coded blocks of 254 bytes.
      while (i < data.length) {
         int j = i;
         while (j < data.length && data[j] != 0) {
            ++j;
         }

         boolean foundZero = j < data.length;
         int run = j - i;

         while (run >= 254) {
            out.add(255);

            for (int k = 0; k < 254; ++k) {
               out.add(data[i + k] & 255);
            }

            run -= 254;
            i += 254;
         }

         out.add(run + 1);

         for (int k = 0; k < run; ++k) {
            out.add(data[i + k] & 255);
         }

         if (j < data.length) {
            i = j + 1;
         } else {
            i = j;
         }

         // Only the last pass matters: if the data ended in a zero, the trailing code 1 below
         // encodes it, so [0x11,0] becomes [0,2,0x11,1,0].
         wroteZero = foundZero;
      }

      if (wroteZero) {
         out.add(1);
      }

      out.add(0);
      byte[] result = new byte[out.size()];
      for (int k = 0; k < result.length; ++k) {
         result[k] = (byte)out.get(k).intValue();
      }

      return result;
   }

   // CRC-16 computed a nibble at a time with a 16-entry table
   public final int crc16(byte[] data) {
      int crc = 0;

      for (byte b : data) {
         // Feeds the low nibble, then the high nibble; each step shifts the CRC right four bits
         // and XORs in table entries for the nibble and for the CRC's old low nibble.
         crc = CRC_TABLE[b & 15] ^ crc >> 4 & 4095 ^ CRC_TABLE[crc & 15];
         crc = CRC_TABLE[(b & 255) >> 4 & 15] ^ crc >> 4 & 4095 ^ CRC_TABLE[crc & 15];
      }

      return crc & 0xffff;
   }

   /**
    * Frame layout before COBS is the total length (payload + 6, counting itself and the CRC), then
    * the type, the payload, and finally the CRC over all preceding bytes, each short
    * little-endian. A 3-byte payload gives a 9-byte frame with the CRC at offset 7.
    */
   public final byte[] encodeFrame(int type, byte[] payload) {
      byte[] frame = new byte[payload.length + 6];
      this.putShort(frame, 0, frame.length);
      this.putShort(frame, 2, type);
      ArraysKt.copyInto(payload, frame, 4, 0, payload.length);
      int offset = frame.length - 2;
      int crc = this.crc16(ArraysKt.copyOfRange(frame, 0, offset));
      this.putShort(frame, offset, crc);
      return this.cobsEncode(frame);
   }

   /**
    * Input must already be COBS-decoded. Returns null when the frame is under 6 bytes, or when the
    * declared length is below 6 or beyond the array; bytes past the declared length are ignored. A
    * CRC mismatch still yields a Frame, with crcOk false.
    */
   public final FrameCodec.Frame parseFrame(byte[] frame) {
      if (frame.length < 6) {
         return null;
      } else {
         int len = this.getShort(frame, 0);
         if (len < 6 || len > frame.length) {
            return null;
         }

         int offset = len - 2;
         int given = this.getShort(frame, offset);
         int calculated = this.crc16(ArraysKt.copyOfRange(frame, 0, offset));
         boolean crcOk = calculated == given;
         int type = this.getShort(frame, 2);
         Integer seq = null;
         // Compact type: high bit set, bits 8-14 hold the sequence number and the low byte is added to 5000
         if ((type & 0x8000) != 0) {
            // For 0x8A05: seq = 0x8A & 127 = 10 and type = 0x05 + 5000 = 5005. Frames without the
            // high bit keep seq null.
            seq = type >> 8 & 127;
            type = (type & 255) + 5000;
         }

         // The payload runs from after the type to before the CRC, so a minimal 6-byte frame has
         // an empty payload.
         byte[] payload = ArraysKt.copyOfRange(frame, 4, offset);
         return new FrameCodec.Frame(type, seq, payload, crcOk);
      }
   }

   public final String typeName(int type) {
      String name = TYPE_NAMES.get(type);
      return name == null ? "UNKNOWN_" + type : name;
   }

   static {
      TYPE_NAMES = MapsKt.mapOf(TuplesKt.to(5000, "RESPONSE"), TuplesKt.to(5002, "DOWNLOAD_REQUEST"), TuplesKt.to(5003, "UPLOAD_REQUEST"), TuplesKt.to(5004, "FILE_TRANSFER_DATA"), TuplesKt.to(5005, "CREATE_FILE"), TuplesKt.to(5008, "SET_FILE_FLAG"), TuplesKt.to(5011, "FIT_DEFINITION"), TuplesKt.to(5012, "FIT_DATA"), TuplesKt.to(5024, "DEVICE_INFORMATION"), TuplesKt.to(5026, "DEVICE_SETTINGS"), TuplesKt.to(5030, "SYSTEM_EVENT"), TuplesKt.to(5031, "SUPPORTED_FILE_TYPES_REQUEST"), TuplesKt.to(5037, "SYNCHRONIZATION"), TuplesKt.to(5043, "PROTOBUF_REQUEST"), TuplesKt.to(5044, "PROTOBUF_RESPONSE"), TuplesKt.to(5050, "CONFIGURATION"), TuplesKt.to(5052, "CURRENT_TIME_REQUEST"), TuplesKt.to(5054, "FILE_TRANSFER_DATA_2"), TuplesKt.to(5101, "AUTH_NEGOTIATION"));
   }

   public static final class Frame {
      private final boolean crcOk;
      private final byte[] payload;
      private final int type;
      private final Integer seq;

      public Frame(int type, Integer seq, byte[] payload, boolean crcOk) {
         this.type = type;
         this.seq = seq;
         this.payload = payload;
         this.crcOk = crcOk;
      }

      public final int getType() {
         return this.type;
      }

      public final byte[] getPayload() {
         return this.payload;
      }

      public final boolean getCrcOk() {
         return this.crcOk;
      }

      public String toString() {
         return new StringBuilder("Frame(type=").append(this.type).append(", seq=").append(this.seq).append(", payload=").append(Arrays.toString(this.payload)).append(", crcOk=").append(this.crcOk).append(')').toString();
      }

      public int hashCode() {
         return ((Integer.hashCode(this.type) * 31 + (this.seq == null ? 0 : this.seq.hashCode())) * 31 + Arrays.hashCode(this.payload)) * 31 + Boolean.hashCode(this.crcOk);
      }

      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof FrameCodec.Frame)) {
            return false;
         } else {
            FrameCodec.Frame that = (FrameCodec.Frame)other;
            if (this.type != that.type) {
               return false;
            } else if (!Objects.equals(this.seq, that.seq)) {
               return false;
            } else if (!Arrays.equals(this.payload, that.payload)) {
               return false;
            } else {
               return this.crcOk == that.crcOk;
            }
         }
      }
   }
}
