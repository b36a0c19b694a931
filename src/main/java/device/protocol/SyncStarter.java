/*
 * Turns each received frame into the outbound frames that answer it, and feeds embedded service
 * records through the MessageHandler, whose done flag sets started. nextSyncFrame wraps the start
 * message given at construction as a type 5043 frame with a rolling request id.
 */
package device.protocol;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SyncStarter {
   private final MessageHandler handler;
   private final byte[] startSyncMsg;
   /**
    * Next request id for nextSyncFrame; it starts at 1 and wraps within 16 bits.
    */
   private int sequence;
   private boolean started;
   private final EntryDecoder parser;

   public SyncStarter(MessageHandler handler, byte[] startSyncMsg) {
      this.handler = handler;
      this.startSyncMsg = startSyncMsg;
      this.parser = new EntryDecoder();
      this.sequence = 1;
   }

   public final boolean isStarted() {
      return this.started;
   }

   public final List<SyncStarter.OutboundFrame> handleFrame(FrameCodec.Frame frame) {
      // Frames that fail the CRC check are dropped with no reply.
      if (!frame.getCrcOk()) {
         return CollectionsKt.emptyList();
      } else {
         ArrayList<SyncStarter.OutboundFrame> responses = new ArrayList<>();
         switch (frame.getType()) {
            case 5000:
               // RESPONSE frames get no reply
               break;
            case 5024:
               // Type 5024 (DEVICE_INFORMATION) is answered with the primary template from
               // FrameBuilder.
               responses.add(this.buildFrame(5024, FrameBuilder.INSTANCE.getPrimaryTemplate()));
               break;
            case 5043:
            case 5044:
               byte[] payload = frame.getPayload();
               // The request id and the remaining value are read only when the payload is long
               // enough (2 and 6 bytes); otherwise they default to 0. The acknowledgement header
               // is sent before any service replies.
               int reqId = payload.length >= 2 ? FrameBuilder.INSTANCE.readUShortLE(payload, 0) : 0;
               long rem = payload.length >= 6 ? FrameBuilder.INSTANCE.readUIntLE(payload, 2) : 0L;
               byte[] header = FrameBuilder.INSTANCE.buildHeader(reqId, rem);
               responses.add(this.buildFrame(frame.getType(), header));

               // Each decoded part's body may hold several records. Every non-null handler reply
               // goes out as a 5044 frame, wrapped in field 22 and tagged with that part's own
               // request id.
               for (SmartMessageParts part : this.parser.decode(payload)) {
                  for (byte[] record : FrameBuilder.INSTANCE.extractRecords(part.getBody())) {
                     ExploreResult result = this.handler.handle(record);
                     if (result.getResponse() != null) {
                        responses.add(new SyncStarter.OutboundFrame(5044, FrameBuilder.INSTANCE.wrapMessage(part.getReqId(), ProtoCodec.INSTANCE.encodeBytesField(22, result.getResponse()))));
                     }

                     if (result.isDone()) {
                        // started is only ever set, never cleared, once any record reports done.
                        this.started = true;
                     }
                  }
               }
               break;
            default:
               // Any other type gets a bare acknowledgement with no payload.
               responses.add(this.buildFrame(frame.getType(), null));
         }

         return responses;
      }
   }

   // Replies go out as RESPONSE (5000) frames that carry the type being answered
   private final SyncStarter.OutboundFrame buildFrame(int type, byte[] payload) {
      // The payload is a buildPacket result with sequence byte 0, not an encodeFrame frame.
      return new SyncStarter.OutboundFrame(5000, FrameCodec.INSTANCE.buildPacket(type, 0, payload));
   }

   public final SyncStarter.OutboundFrame nextSyncFrame() {
      int reqId = this.sequence;
      // After 65535 the mask wraps the next id to 0, so reqId 65535 leaves sequence at 0.
      this.sequence = reqId + 1 & 0xffff;
      return new SyncStarter.OutboundFrame(5043, FrameBuilder.INSTANCE.wrapMessage(reqId, this.startSyncMsg));
   }

   /**
    * Type and payload of a frame to send; equality compares payload contents.
    */
   public static final class OutboundFrame {
      private final int type;
      private final byte[] payload;

      public OutboundFrame(int type, byte[] payload) {
         this.type = type;
         this.payload = payload;
      }

      public final int getType() {
         return this.type;
      }

      public final byte[] getPayload() {
         return this.payload;
      }

      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof SyncStarter.OutboundFrame)) {
            return false;
         } else {
            SyncStarter.OutboundFrame that = (SyncStarter.OutboundFrame)other;
            if (this.type != that.type) {
               return false;
            } else if (!Arrays.equals(this.payload, that.payload)) {
               return false;
            } else {
               return true;
            }
         }
      }

      public int hashCode() {
         return Integer.hashCode(this.type) * 31 + Arrays.hashCode(this.payload);
      }

      public String toString() {
         return "Outbound(type=" + this.type + ", payload=" + Arrays.toString(this.payload) + ")";
      }
   }
}
