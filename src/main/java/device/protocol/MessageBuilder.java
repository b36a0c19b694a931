/*
 * Static helpers that build and read the nested field-numbered messages SyncSession exchanges, all
 * through ProtoCodec and BytesUtil. The public methods only delegate: buildResponse answers a file
 * list request, buildChunk wraps bytes as one page at an offset, and parseRecords appends track
 * points decoded from a records body to a list the caller owns.
 */
package device.protocol;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Pair;

public abstract class MessageBuilder {
   // Entry types that are queued for download; any other type is counted as unsupported
   private static final Set<Long> allowedTypes = SetsKt.setOf(new Long[]{0L, 2L, 3L});

   public static final byte[] buildResponse(byte[] requestBytes) {
      return buildFileListResponse(requestBytes);
   }

   public static final byte[] buildChunk(byte[] data, long offset) {
      return buildPageMessage(data, offset);
   }

   public static final void parseRecords(byte[] body, ArrayList<TrackPoint> output) {
      collectRecords(body, output);
   }

   public static final Set<Long> getAllowedTypes() {
      return allowedTypes;
   }

   /**
    * The reply always starts with field 1 = 0, and when the request is null or has no field 1
    * bytes that is the whole reply. Otherwise each length-delimited list entry keeps its field
    * number and is rebuilt from its id (field 1) and from the varint at field 1 inside its field
    * 2, which defaults to 0.
    */
   private static final byte[] buildFileListResponse(byte[] requestBytes) {
      ArrayList<byte[]> response = new ArrayList<>();
      response.add(ProtoCodec.INSTANCE.encodeIntField(1, 0));
      ProtoCodec.PbField listField;
      byte[] listBytes;
      if (requestBytes != null && (listField = ProtoCodec.INSTANCE.findField(ProtoCodec.INSTANCE.decodeFields(requestBytes), 1)) != null) {
         listBytes = listField.getBytes();
      } else {
         listBytes = null;
      }

      if (listBytes == null) {
         return BytesUtil.concatList(response);
      }

      ArrayList<byte[]> items = new ArrayList<>();
      for (ProtoCodec.PbField f : ProtoCodec.INSTANCE.decodeFields(listBytes)) {
         if (f.getWireType() == 2 && f.getBytes() != null) {
            List<ProtoCodec.PbField> entry = ProtoCodec.INSTANCE.decodeFields(f.getBytes());
            ProtoCodec.PbField idField = ProtoCodec.INSTANCE.findField(entry, 1);
            byte[] id = idField != null ? idField.getBytes() : null;
            ProtoCodec.PbField infoField = ProtoCodec.INSTANCE.findField(entry, 2);
            byte[] info = infoField != null ? infoField.getBytes() : null;
            long value = 0L;
            if (info != null) {
               ProtoCodec.PbField valueField = ProtoCodec.INSTANCE.findField(ProtoCodec.INSTANCE.decodeFields(info), 1);
               if (valueField != null) {
                  value = valueField.getVarint();
               }
            }

            ArrayList<byte[]> meta = new ArrayList<>();
            if (id != null) {
               meta.add(ProtoCodec.INSTANCE.encodeBytesField(1, id));
            }

            // Field 2 of the rebuilt entry holds {1: copied value, 2: 0}, and entries numbered 1
            // also get field 3 = 0.
            meta.add(ProtoCodec.INSTANCE.encodeBytesField(2, BytesUtil.concat(ProtoCodec.INSTANCE.encodeVarintField(1, value), ProtoCodec.INSTANCE.encodeIntField(2, 0))));
            if (f.getFieldNumber() == 1) {
               meta.add(ProtoCodec.INSTANCE.encodeIntField(3, 0));
            }

            items.add(ProtoCodec.INSTANCE.encodeBytesField(f.getFieldNumber(), BytesUtil.concatList(meta)));
         }
      }

      response.add(ProtoCodec.INSTANCE.encodeBytesField(2, BytesUtil.concatList(items)));
      return BytesUtil.concatList(response);
   }

   private static final byte[] buildPageMessage(byte[] data, long offset) {
      // A page is {1: data, 2: 2, 3: offset}, with the offset written as a varint.
      return BytesUtil.concat(ProtoCodec.INSTANCE.encodeBytesField(1, data), ProtoCodec.INSTANCE.encodeIntField(2, 2), ProtoCodec.INSTANCE.encodeVarintField(3, offset));
   }

   /**
    * Reads coordinates from field 2, elevations from field 3 and times from field 4. Nothing is
    * added when field 2 is absent or has no bytes.
    */
   private static final void collectRecords(byte[] body, ArrayList<TrackPoint> output) {
      List<ProtoCodec.PbField> fields = ProtoCodec.INSTANCE.decodeFields(body);
      ProtoCodec.PbField coordsField = ProtoCodec.INSTANCE.findField(fields, 2);
      if (coordsField != null) {
         byte[] coordBytes = coordsField.getBytes();
         if (coordBytes != null) {
            ProtoCodec.PbField timesField = ProtoCodec.INSTANCE.findField(fields, 4);
            byte[] timeBytes = timesField != null ? timesField.getBytes() : null;
            ProtoCodec.PbField elevationsField = ProtoCodec.INSTANCE.findField(fields, 3);
            byte[] elevationBytes = elevationsField != null ? elevationsField.getBytes() : null;
            List<Pair<Integer, Integer>> coords = ProtoCodec.INSTANCE.readFixed32Pairs(coordBytes);
            List<Long> times = timeBytes != null ? ProtoCodec.INSTANCE.readVarints(timeBytes) : CollectionsKt.emptyList();
            List<Float> elevations = elevationBytes != null ? ProtoCodec.INSTANCE.readFloats(elevationBytes) : CollectionsKt.emptyList();
            int count = coords.size();

            // Times and elevations are matched by index, so shorter lists leave NaN times and null
            // altitudes for the remaining points. Skipped points still use up their index.
            for (int i = 0; i < count; ++i) {
               Pair<Integer, Integer> pair = coords.get(i);
               int lat = pair.getFirst();
               int lon = pair.getSecond();
               // Integer.MAX_VALUE in either coordinate marks a point that is left out.
               if (lat != Integer.MAX_VALUE && lon != Integer.MAX_VALUE) {
                  // Times are multiplied by 1000 into a double, and a coordinate of 2^30 scales to
                  // 90.0 degrees.
                  Long time = CollectionsKt.getOrNull(times, i);
                  Float elevation = CollectionsKt.getOrNull(elevations, i);
                  // Elevations of 1E25 or more give a null altitude, the same as missing ones.
                  Double altitude = elevation != null && elevation.floatValue() < 1E25 ? Double.valueOf(elevation.floatValue()) : null;
                  // 8.381903171539307e-08 = 180 / 2^31, scales the 32-bit coordinates to degrees
                  output.add(new TrackPoint(time != null ? time.longValue() * 1000.0 : Double.NaN,
                          lat * 8.381903171539307e-08, lon * 8.381903171539307e-08, altitude));
               }
            }
         }
      }
   }
}
