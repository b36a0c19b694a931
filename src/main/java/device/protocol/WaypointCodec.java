/*
 * Static builders and parsers for the protobuf-style payloads exchanged during waypoint sync, all
 * written through ProtoCodec field encoders and joined with BytesUtil. Most replies share an
 * envelope of field 1 (a status or has-more flag) and field 2 (the body). Parsers walk nested
 * messages field by field and substitute defaults when any level is absent, so a request with
 * missing parts still produces a usable request object. Long values such as times are wrapped by
 * encodeLongValue as a small nested message. Waypoint records carry positions as semicircles and
 * elevation as a little-endian float.
 */
package device.protocol;

import device.protocol.ProtoCodec.PbField;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class WaypointCodec {

    /**
     * getDescriptorIds returns this same array, so every caller shares one instance.
     */
    private static final int[] descriptorIds = {4, 8, 2};

    private static final byte[] deviceName;

    static {
        // Device name bytes, sent as field 4 of the handshake and as field 3 of the capabilities
        // message.
        deviceName = "Example eTrex GPS".getBytes(Charsets.UTF_8);
    }

    static final byte[] buildHandshake() {
        // Handshake body with fixed values 1=1, 3=2, 5=10 plus the device name at field 4; the
        // session sends it in reply to request 1.
        return BytesUtil.concat(ProtoCodec.INSTANCE.encodeIntField(1, 1), ProtoCodec.INSTANCE.encodeIntField(3, 2), ProtoCodec.INSTANCE.encodeBytesField(4, deviceName), ProtoCodec.INSTANCE.encodeIntField(5, 10));
    }

    public static final byte[] buildCapabilities(int field1Value, int field4Value, int[] descriptors) {
        Intrinsics.checkNotNullParameter(descriptors, "descriptors");
        List<byte[]> fields = new ArrayList<>();
        fields.add(ProtoCodec.INSTANCE.encodeIntField(1, field1Value));
        fields.add(ProtoCodec.INSTANCE.encodeIntField(2, 2));
        fields.add(ProtoCodec.INSTANCE.encodeBytesField(3, deviceName));
        // Field 4 is left out entirely when zero rather than written as 0.
        if (field4Value != 0) {
            fields.add(ProtoCodec.INSTANCE.encodeIntField(4, field4Value));
        }
        // Each descriptor becomes its own repeated field 5, a nested {1: id, 2: 0}, in array
        // order; the default {4, 8, 2} yields three entries.
        for (int fieldNumber : descriptors) {
            fields.add(ProtoCodec.INSTANCE.encodeBytesField(5, BytesUtil.concat(ProtoCodec.INSTANCE.encodeIntField(1, fieldNumber), ProtoCodec.INSTANCE.encodeIntField(2, 0))));
        }
        // The whole field list is nested twice: inside field 1, which is inside field 22.
        return ProtoCodec.INSTANCE.encodeBytesField(22, ProtoCodec.INSTANCE.encodeBytesField(1, BytesUtil.concatList(fields)));
    }

    static final byte[] wrapCollectionGuid(byte[] collectionGuid) {
        // Reply to a list request for another collection: status 0 with a body holding only this
        // GUID at field 1.
        return BytesUtil.concat(ProtoCodec.INSTANCE.encodeIntField(1, 0), ProtoCodec.INSTANCE.encodeBytesField(2, ProtoCodec.INSTANCE.encodeBytesField(1, collectionGuid)));
    }

    public static final byte[] encodeCollectionList(byte[] existing, byte[] newCollectionGuid, long timestamp) {
        Intrinsics.checkNotNullParameter(newCollectionGuid, "newCollectionGuid");
        List<byte[]> entries = new ArrayList<>();
        HashSet seenGuids = new HashSet();
        if (existing != null) {
            // Collect every 16-byte GUID already known to the device, each only once
            Iterator<byte[]> iterator = ProtoCodec.INSTANCE.findByLength(existing, 16, 0, new ArrayList<>()).iterator();
            while (iterator.hasNext()) {
                byte[] guid = iterator.next();
                // The set of hex strings drops repeats, and each pre-existing entry is written
                // with a zero time value.
                if (seenGuids.add(BytesUtil.toHex(guid))) {
                    entries.add(ProtoCodec.INSTANCE.encodeBytesField(1, BytesUtil.concat(ProtoCodec.INSTANCE.encodeBytesField(1, guid), encodeLongValue(2, 0), ProtoCodec.INSTANCE.encodeIntField(3, 0))));
                }
            }
        }
        // The new collection is appended last and carries the real timestamp only if the device
        // did not already list it; otherwise its existing zero-time entry stands.
        if (!seenGuids.contains(BytesUtil.toHex(newCollectionGuid))) {
            entries.add(ProtoCodec.INSTANCE.encodeBytesField(1, BytesUtil.concat(ProtoCodec.INSTANCE.encodeBytesField(1, newCollectionGuid), encodeLongValue(2, timestamp), ProtoCodec.INSTANCE.encodeIntField(3, 0))));
        }
        return BytesUtil.concat(ProtoCodec.INSTANCE.encodeIntField(1, 0), ProtoCodec.INSTANCE.encodeBytesField(2, BytesUtil.concatList(entries)));
    }

    static final byte[] encodeCollectionFrame(byte[] collectionGuid, long timestamp) {
        // The body is one field-1 entry holding the GUID, 2=0, 3=1 and the timestamp at field 4.
        return BytesUtil.concat(ProtoCodec.INSTANCE.encodeIntField(1, 0), ProtoCodec.INSTANCE.encodeBytesField(2, ProtoCodec.INSTANCE.encodeBytesField(1, BytesUtil.concat(ProtoCodec.INSTANCE.encodeBytesField(1, collectionGuid), ProtoCodec.INSTANCE.encodeIntField(2, 0), ProtoCodec.INSTANCE.encodeIntField(3, 1), encodeLongValue(4, timestamp)))));
    }

    /**
     * Reads payload→1→1 as the inner message, then the GUID at inner field 1 and the part at inner
     * field 2. If any level is missing, the result is an empty GUID and part 1. A missing part
     * alone also defaults to 1, and a missing GUID alone gives an empty hex string.
     */
    static final DataRequest parseCollectionInfo(byte[] payload) {
        byte[] guidBytes = null;
        byte[] outer = null;
        if (payload != null) {
            PbField outerField = ProtoCodec.INSTANCE.findField(ProtoCodec.INSTANCE.decodeFields(payload), 1);
            if (outerField != null) {
                outer = outerField.getBytes();
            }
        }
        byte[] inner = null;
        if (outer != null) {
            PbField innerField = ProtoCodec.INSTANCE.findField(ProtoCodec.INSTANCE.decodeFields(outer), 1);
            if (innerField != null) {
                inner = innerField.getBytes();
            }
        }
        if (inner == null) {
            return new DataRequest("", 1);
        }
        List<PbField> innerFields = ProtoCodec.INSTANCE.decodeFields(inner);
        PbField guidField = ProtoCodec.INSTANCE.findField(innerFields, 1);
        if (guidField != null) {
            guidBytes = guidField.getBytes();
        }
        String hex = guidBytes != null ? BytesUtil.toHex(guidBytes) : "";
        PbField partField = ProtoCodec.INSTANCE.findField(innerFields, 2);
        return new DataRequest(hex, (int) (partField != null ? partField.getVarint() : 1L));
    }

    /**
     * Reads the body at payload field 1. Inside the body, field 1 is a nested message holding the
     * GUID at 1 and the offset at 2; body field 2 is the kind and field 3 the page limit. A
     * missing body yields empty GUID, offset 0, limit 2 and kind 0, and a zero or absent limit is
     * likewise replaced by 2.
     */
    static final ListRequest parseServiceInfo(byte[] payload) {
        byte[] guidBytes = null;
        byte[] body = null;
        if (payload != null) {
            PbField bodyField = ProtoCodec.INSTANCE.findField(ProtoCodec.INSTANCE.decodeFields(payload), 1);
            if (bodyField != null) {
                body = bodyField.getBytes();
            }
        }
        if (body == null) {
            return new ListRequest("", 0, 2, 0);
        }
        List<PbField> bodyFields = ProtoCodec.INSTANCE.decodeFields(body);
        PbField collectionField = ProtoCodec.INSTANCE.findField(bodyFields, 1);
        byte[] collectionBytes = collectionField != null ? collectionField.getBytes() : null;
        List<PbField> collectionFields = collectionBytes != null ? ProtoCodec.INSTANCE.decodeFields(collectionBytes) : CollectionsKt.emptyList();
        PbField guidField = ProtoCodec.INSTANCE.findField(collectionFields, 1);
        if (guidField != null) {
            guidBytes = guidField.getBytes();
        }
        PbField limitField = ProtoCodec.INSTANCE.findField(bodyFields, 3);
        int limit = (int) (limitField != null ? limitField.getVarint() : 0);
        String hex = guidBytes != null ? BytesUtil.toHex(guidBytes) : "";
        PbField kindField = ProtoCodec.INSTANCE.findField(bodyFields, 2);
        int kind = (int) (kindField != null ? kindField.getVarint() : 0);
        PbField offsetField = ProtoCodec.INSTANCE.findField(collectionFields, 2);
        return new ListRequest(hex, (int) (offsetField != null ? offsetField.getVarint() : 0), limit == 0 ? 2 : limit, kind);
    }

    public static final byte[] encodeWaypointBatch(byte[] collectionGuid, String collectionName, long timestamp, List<GuidPoint> waypoints, int offset, int limit) {
        Intrinsics.checkNotNullParameter(collectionGuid, "collectionGuid");
        Intrinsics.checkNotNullParameter(collectionName, "collectionName");
        Intrinsics.checkNotNullParameter(waypoints, "waypoints");
        // Offset is clamped to [0, size] and the end to [start, size], so out-of-range requests
        // give a short or empty page rather than an exception. With 5 waypoints, offset 2 and
        // limit 2, the page is items 2–3, hasMore holds since 4 < 5, and the next offset is 4.
        // Offset 4 then gives one item and hasMore false.
        int start = RangesKt.coerceIn(offset, 0, waypoints.size());
        List page = waypoints.subList(start, RangesKt.coerceIn(offset + limit, start, waypoints.size()));
        boolean hasMore = page.size() + offset < waypoints.size();
        List<byte[]> entries = new ArrayList<>();
        Iterator<GuidPoint> it = page.iterator();
        while (it.hasNext()) {
            GuidPoint waypoint = it.next();
            // Each entry holds the GUID, its end value at field 2 and two zero fields.
            entries.add(ProtoCodec.INSTANCE.encodeBytesField(1, BytesUtil.concat(ProtoCodec.INSTANCE.encodeBytesField(1, waypoint.getGuid()), encodeLongValue(2, waypoint.getEnd()), ProtoCodec.INSTANCE.encodeIntField(3, 0), ProtoCodec.INSTANCE.encodeIntField(4, 0))));
        }
        List<byte[]> body = new ArrayList<>();
        body.add(ProtoCodec.INSTANCE.encodeBytesField(1, collectionGuid));
        // Collection header is only sent with the first page
        if (offset == 0) {
            // The header pairs the timestamp at field 1 with the UTF-8 collection name at field 2.
            body.add(ProtoCodec.INSTANCE.encodeBytesField(2, BytesUtil.concat(encodeLongValue(1, timestamp), ProtoCodec.INSTANCE.encodeBytesField(2, stringToBytes(collectionName)))));
        }
        body.add(ProtoCodec.INSTANCE.encodeBytesField(3, BytesUtil.concatList(entries)));
        List<byte[]> message = new ArrayList<>();
        message.add(ProtoCodec.INSTANCE.encodeIntField(1, hasMore ? 1 : 0));
        message.add(ProtoCodec.INSTANCE.encodeBytesField(2, BytesUtil.concatList(body)));
        if (hasMore) {
            // Field 3 tells the device which offset to request next; it is written only while more
            // waypoints remain.
            message.add(ProtoCodec.INSTANCE.encodeIntField(3, page.size() + offset));
        }
        return BytesUtil.concatList(message);
    }

    public static final byte[] encodeWaypointResponse(GuidPoint guidPoint, int index, int count) {
        Intrinsics.checkNotNullParameter(guidPoint, "wp");
        // One waypoint per reply: index 1 of 3 sets hasMore and points to index 2, while the last
        // index clears the flag and omits field 3.
        boolean hasMore = index + 1 < count;
        List<byte[]> message = new ArrayList<>();
        message.add(ProtoCodec.INSTANCE.encodeIntField(1, hasMore ? 1 : 0));
        message.add(ProtoCodec.INSTANCE.encodeBytesField(2, ProtoCodec.INSTANCE.encodeBytesField(1, BytesUtil.concat(ProtoCodec.INSTANCE.encodeBytesField(1, guidPoint.getGuid()), ProtoCodec.INSTANCE.encodeIntField(2, 0), encodeLongValue(3, guidPoint.getStart()), encodeLongValue(4, guidPoint.getEnd()), ProtoCodec.INSTANCE.encodeIntField(5, 1)))));
        if (hasMore) {
            message.add(ProtoCodec.INSTANCE.encodeIntField(3, index + 1));
        }
        return BytesUtil.concatList(message);
    }

    public static final byte[] encodeWaypointSimple(GuidPoint guidPoint) {
        Intrinsics.checkNotNullParameter(guidPoint, "wp");
        // Short form for later parts: the GUID plus field 3 holding the start value and an empty
        // bytes field, with no coordinates or name.
        return BytesUtil.concat(ProtoCodec.INSTANCE.encodeIntField(1, 0), ProtoCodec.INSTANCE.encodeBytesField(2, BytesUtil.concat(ProtoCodec.INSTANCE.encodeBytesField(1, guidPoint.getGuid()), ProtoCodec.INSTANCE.encodeBytesField(3, BytesUtil.concat(encodeLongValue(1, guidPoint.getStart()), ProtoCodec.INSTANCE.encodeBytesField(2, new byte[0]))))));
    }

    public static final byte[] encodeWaypointTransfer(GuidPoint guidPoint) {
        Intrinsics.checkNotNullParameter(guidPoint, "wp");
        // Full form: the GUID plus the complete waypoint record at field 2.
        return BytesUtil.concat(ProtoCodec.INSTANCE.encodeIntField(1, 0), ProtoCodec.INSTANCE.encodeBytesField(2, BytesUtil.concat(ProtoCodec.INSTANCE.encodeBytesField(1, guidPoint.getGuid()), ProtoCodec.INSTANCE.encodeBytesField(2, encodeWaypointRecord(guidPoint.getPoint(), guidPoint.getStart(), guidPoint.getEnd())))));
    }

    public static final byte[] encodeWaypointRecord(PlanWaypoint planWaypoint, long start, long end) {
        Intrinsics.checkNotNullParameter(planWaypoint, "wp");
        Double ele = planWaypoint.getEle();
        // Latitude then longitude are packed as two 4-byte little-endian ints into one fixed64
        // field. Start goes through encodeLongValue while end is a bare varint at field 4, and a
        // null elevation is written as 0.0. Fields 6 to 9 are fixed constants.
        return BytesUtil.concat(encodeLongValue(1, start), ProtoCodec.INSTANCE.encodeFixed64Field(2, BytesUtil.concat(intToBytes(degreesToSemicircles(planWaypoint.getLat())), intToBytes(degreesToSemicircles(planWaypoint.getLon())))), ProtoCodec.INSTANCE.encodeBytesField(3, stringToBytes(planWaypoint.getName())), ProtoCodec.INSTANCE.encodeVarintField(4, end), ProtoCodec.INSTANCE.encodeFixed32Field(5, floatToBytes(ele != null ? ele.doubleValue() : 0.0d)), ProtoCodec.INSTANCE.encodeIntField(6, 8284), ProtoCodec.INSTANCE.encodeIntField(7, 0), ProtoCodec.INSTANCE.encodeIntField(8, 12), ProtoCodec.INSTANCE.encodeIntField(9, 1));
    }

    private static final byte[] encodeLongValue(int fieldNumber, long value) {
        // Wraps a long as the nested message {1: value, 2: 0}, the form used here for every time
        // value except the record's field 4.
        return ProtoCodec.INSTANCE.encodeBytesField(fieldNumber, BytesUtil.concat(ProtoCodec.INSTANCE.encodeVarintField(1, value), ProtoCodec.INSTANCE.encodeIntField(2, 0)));
    }

    private static final byte[] intToBytes(int i) {
        // Little-endian order, so 0x12345678 becomes bytes 78 56 34 12.
        return new byte[]{(byte) (i & 255), (byte) ((i >>> 8) & 255), (byte) ((i >>> 16) & 255), (byte) ((i >>> 24) & 255)};
    }

    private static final byte[] floatToBytes(double d) {
        // Narrows to single precision before writing four little-endian bytes, so digits beyond
        // float precision are dropped.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat((float) d).array();
    }

    // 180 / 2^31 degrees per semicircle
    private static final int degreesToSemicircles(double d) {
        // Rounds to the nearest semicircle: 45 degrees gives 2^29 = 536870912, and -90 gives
        // -2^30.
        return (int) Math.round(d / 8.381903171539307e-08);
    }

    private static final byte[] stringToBytes(String str) {
        // UTF-8 encoding, used for the collection name in batch headers and for waypoint names in
        // records.
        return str.getBytes(Charsets.UTF_8);
    }

    public static final int[] getDescriptorIds() {
        return descriptorIds;
    }
}
