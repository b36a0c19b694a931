/*
 * Answers the service messages SyncStarter passes in, picking the reply by the number of the first
 * field. Id lists in fields 24 and 32 are queued in pending, and the reply to each starts paging
 * the first entry if none is current. Field 28 requests then page the current entry or advance to
 * the next, appending any attached track records to records. Entries must be queued before field
 * 28 can return pages.
 */
package device.protocol;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

public final class SyncSession implements MessageHandler {
   /**
    * Counts only entries accepted from field 32 lists, not those from field 24.
    */
   private int entryCount;
   private int limit;
   /**
    * Every accepted id, in arrival order and without a duplicate check; getIds returns this same
    * list.
    */
   private final ArrayList<byte[]> ids = new ArrayList<>();
   private final ArrayList<TrackPoint> records = new ArrayList<>();
   private int unsupportedCount;
   /**
    * Ids waiting to be paged; their bytes are what buildChunk wraps. pendingBytes holds the one
    * currently being paged, or null when there is none.
    */
   private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
   private byte[] pendingBytes;

   public int getEntryCount() {
      return this.entryCount;
   }

   public int getLimit() {
      return this.limit;
   }

   public ArrayList<byte[]> getIds() {
      return this.ids;
   }

   public ArrayList<TrackPoint> getRecords() {
      return this.records;
   }

   public int getUnsupportedCount() {
      return this.unsupportedCount;
   }

   @Override
   public ExploreResult handle(byte[] serviceBytes) {
      // Only the first field is acted on and any later ones are ignored; an empty message gets no
      // reply.
      List<ProtoCodec.PbField> messages = ProtoCodec.INSTANCE.decodeFields(serviceBytes);
      ProtoCodec.PbField p = CollectionsKt.firstOrNull(messages);
      if (p == null) {
         return new ExploreResult(null, false);
      } else {
         switch (p.getFieldNumber()) {
            case 2:
               if (p.getBytes() != null) {
                  // A missing field 7 resets the limit to 0, and the varint is cast to int.
                  ProtoCodec.PbField limitField = ProtoCodec.INSTANCE.findField(ProtoCodec.INSTANCE.decodeFields(p.getBytes()), 7);
                  this.limit = (int)(limitField != null ? limitField.getVarint() : 0L);
               }

               return new ExploreResult(null, false);
            case 3:
               // Field 3 is the only case that reports done, which makes SyncStarter mark the
               // session started.
               return new ExploreResult(null, true);
            case 4:
               return new ExploreResult(ProtoCodec.INSTANCE.encodeBytesField(5, MessageBuilder.buildResponse(p.getBytes())), false);
            case 24:
               this.collectIds(p.getBytes());
               return new ExploreResult(ProtoCodec.INSTANCE.encodeBytesField(25, this.buildIdsResponse()), false);
            case 28:
               if (p.getBytes() != null) {
                  byte[] data = this.buildDataResponse(p.getBytes());
                  byte[] body = data != null ? ProtoCodec.INSTANCE.encodeBytesField(1, data) : new byte[0];
                  return new ExploreResult(ProtoCodec.INSTANCE.encodeBytesField(29, body), false);
               }

               // A field 28 without bytes falls back to the generic acknowledgement, {29: {1: 0}}.
               return new ExploreResult(ProtoCodec.INSTANCE.encodeBytesField(p.getFieldNumber() + 1, ProtoCodec.INSTANCE.encodeIntField(1, 0)), false);
            case 32:
               this.collectEntries(p.getBytes());
               return new ExploreResult(ProtoCodec.INSTANCE.encodeBytesField(33, this.buildIdsResponse()), false);
            default:
               // An unknown field number n is acknowledged as {n+1: {1: 0}}.
               return new ExploreResult(ProtoCodec.INSTANCE.encodeBytesField(p.getFieldNumber() + 1, ProtoCodec.INSTANCE.encodeIntField(1, 0)), false);
         }
      }
   }

   /**
    * Reads mode (field 1), data (field 2) and offset (field 3), each defaulting to 0 or null.
    * Track records in field 8 of the data are parsed first, whatever reply follows. Returns null
    * when nothing is left to page, which handle sends as an empty field 29.
    */
   private final byte[] buildDataResponse(byte[] requestBytes) {
      List<ProtoCodec.PbField> fields = ProtoCodec.INSTANCE.decodeFields(requestBytes);
      ProtoCodec.PbField modeField = ProtoCodec.INSTANCE.findField(fields, 1);
      int mode = (int)(modeField != null ? modeField.getVarint() : 0L);
      ProtoCodec.PbField dataField = ProtoCodec.INSTANCE.findField(fields, 2);
      byte[] data = dataField != null ? dataField.getBytes() : null;
      ProtoCodec.PbField offsetField = ProtoCodec.INSTANCE.findField(fields, 3);
      long offset = offsetField != null ? offsetField.getVarint() : 0L;
      if (data != null) {
         ProtoCodec.PbField recordsField = ProtoCodec.INSTANCE.findField(ProtoCodec.INSTANCE.decodeFields(data), 8);
         byte[] recordBytes = recordsField != null ? recordsField.getBytes() : null;
         if (recordBytes != null) {
            MessageBuilder.parseRecords(recordBytes, this.records);
         }
      }

      // Mode 1 asks for the next page of the current entry
      if (mode == 1) {
         byte[] current = this.pendingBytes;
         if (current != null) {
            return MessageBuilder.buildChunk(current, offset);
         }
      }

      // Otherwise the next queued id becomes current at offset 0. With A current and B queued,
      // mode 1 at offset 512 re-pages A from 512, while any other mode moves to B. An empty queue
      // clears the current entry.
      byte[] next = this.pending.removeFirstOrNull();
      this.pendingBytes = next;
      return next != null ? MessageBuilder.buildChunk(next, 0L) : null;
   }

   /**
    * Accepts items from field 1 of the list in field 1 that have kind 0 (or no kind), a present
    * non-zero flag, a positive size and a 16-byte id; all other items are skipped.
    */
   private final void collectEntries(byte[] syncBytes) {
      if (syncBytes != null) {
         ProtoCodec.PbField listField = ProtoCodec.INSTANCE.findField(ProtoCodec.INSTANCE.decodeFields(syncBytes), 1);
         if (listField != null) {
            byte[] listBytes = listField.getBytes();
            if (listBytes != null) {
               for (ProtoCodec.PbField f : ProtoCodec.INSTANCE.decodeFields(listBytes)) {
                  if (f.getFieldNumber() == 1 && f.getBytes() != null) {
                     List<ProtoCodec.PbField> item = ProtoCodec.INSTANCE.decodeFields(f.getBytes());
                     ProtoCodec.PbField kindField = ProtoCodec.INSTANCE.findField(item, 1);
                     int kind = (int)(kindField != null ? kindField.getVarint() : 0L);
                     ProtoCodec.PbField flagField = ProtoCodec.INSTANCE.findField(item, 2);
                     Long flag = flagField != null ? flagField.getVarint() : null;
                     ProtoCodec.PbField idField = ProtoCodec.INSTANCE.findField(item, 3);
                     byte[] id = idField != null ? idField.getBytes() : null;
                     ProtoCodec.PbField sizeField = ProtoCodec.INSTANCE.findField(item, 5);
                     long size = sizeField != null ? sizeField.getVarint() : 0L;
                     if (kind == 0 && flag != null && flag.longValue() != 0L && size > 0L && id != null && id.length == 16) {
                        this.ids.add(id);
                        this.pending.addLast(id);
                        ++this.entryCount;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Unlike collectEntries, the id is field 1, the type field 2 and the flag field 3. Items need a
    * 16-byte id and an absent or zero flag; of those, types outside getAllowedTypes (an absent
    * type means 0) are counted rather than queued.
    */
   private final void collectIds(byte[] bytes) {
      if (bytes != null) {
         ProtoCodec.PbField listField = ProtoCodec.INSTANCE.findField(ProtoCodec.INSTANCE.decodeFields(bytes), 1);
         if (listField != null) {
            byte[] listBytes = listField.getBytes();
            if (listBytes != null) {
               for (ProtoCodec.PbField f : ProtoCodec.INSTANCE.decodeFields(listBytes)) {
                  if (f.getFieldNumber() == 1 && f.getBytes() != null) {
                     List<ProtoCodec.PbField> item = ProtoCodec.INSTANCE.decodeFields(f.getBytes());
                     ProtoCodec.PbField idField = ProtoCodec.INSTANCE.findField(item, 1);
                     byte[] id = idField != null ? idField.getBytes() : null;
                     ProtoCodec.PbField typeField = ProtoCodec.INSTANCE.findField(item, 2);
                     long type = typeField != null ? typeField.getVarint() : 0L;
                     ProtoCodec.PbField flagField = ProtoCodec.INSTANCE.findField(item, 3);
                     Long flag = flagField != null ? flagField.getVarint() : null;
                     if (id != null && id.length == 16 && (flag == null || flag.longValue() == 0L)) {
                        if (!MessageBuilder.getAllowedTypes().contains(type)) {
                           ++this.unsupportedCount;
                           continue;
                        }

                        this.ids.add(id);
                        this.pending.addLast(id);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Always returns field 1 = 0. Field 2, with the first page of the next queued id, is added only
    * when no entry is current, so a second id list arriving mid-transfer does not interrupt the
    * current entry.
    */
   private final byte[] buildIdsResponse() {
      ArrayList<byte[]> out = new ArrayList<>();
      out.add(ProtoCodec.INSTANCE.encodeIntField(1, 0));
      if (this.pendingBytes == null) {
         byte[] next = this.pending.removeFirstOrNull();
         this.pendingBytes = next;
         if (next != null) {
            out.add(ProtoCodec.INSTANCE.encodeBytesField(2, MessageBuilder.buildChunk(next, 0L)));
         }
      }

      return BytesUtil.concatList(out);
   }
}
