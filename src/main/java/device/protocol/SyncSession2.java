/*
 * Answers a device's waypoint-sync requests one message at a time, serving a single collection and
 * its list of waypoints. Each incoming buffer is decoded with ProtoCodec and only its first field
 * is dispatched on. Most replies are a bytes field numbered one above the request, with payloads
 * built by WaypointCodec. State is shared across calls: sentGuids records waypoints delivered in
 * full, kinds and sentCount feed describeState, and collectionSent flags that the first page of
 * this collection was requested. The boolean of an ExploreResult is true only on request 3, and
 * only when sentGuids holds at least as many GUIDs as there are waypoints.
 */
package device.protocol;

import device.protocol.ProtoCodec.PbField;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

public final class SyncSession2 implements MessageHandler {
    private final byte[] collectionGuid;
    private final String collectionName;
    private final List<GuidPoint> waypoints;
    private final long timestamp;
    /**
     * Hex GUIDs of waypoints sent with the full transfer encoding (part below 2); being a set,
     * repeated requests for one waypoint count once toward the completion check.
     */
    private final HashSet<String> sentGuids;
    /**
     * Distinct kind values seen in list requests, kept sorted so describeState prints them in
     * ascending order.
     */
    private final TreeSet<Integer> kinds;
    /**
     * Counts request-4 messages, not waypoints.
     */
    private int sentCount;
    private int lastRecordIndex;
    private boolean collectionSent;
    private boolean finished;

    public SyncSession2(byte[] collectionGuid, String collectionName, List<GuidPoint> waypoints, long timestamp) {
        Intrinsics.checkNotNullParameter(collectionGuid, "collectionGuid");
        Intrinsics.checkNotNullParameter(collectionName, "collectionName");
        Intrinsics.checkNotNullParameter(waypoints, "waypoints");
        this.collectionGuid = collectionGuid;
        this.collectionName = collectionName;
        this.waypoints = waypoints;
        this.timestamp = timestamp;
        this.sentGuids = new HashSet<>();
        this.kinds = SetsKt.sortedSetOf(new Integer[0]);
    }

    @Override // device.protocol.MessageHandler
    public ExploreResult handle(byte[] serviceBytes) {
        Intrinsics.checkNotNullParameter(serviceBytes, "serviceBytes");
        // Only the first decoded field is acted on; an empty buffer yields a result with no
        // payload.
        PbField pbField = CollectionsKt.firstOrNull(ProtoCodec.INSTANCE.decodeFields(serviceBytes));
        if (pbField == null) {
            return new ExploreResult(null, false);
        }
        // Replies pair each request with the next field number: 1→2, 4→5, 6→7, 10→11, 12→13,
        // 16→17, 18→19. Requests 2 and 3 get no payload, and any other number falls through to the
        // generic acknowledgement.
        switch (pbField.getFieldNumber()) {
            case 1:
                return new ExploreResult(ProtoCodec.INSTANCE.encodeBytesField(2, WaypointCodec.buildHandshake()), false);
            case 2:
                if (pbField.getBytes() != null) {
                    // The record index comes from field 7 of the nested message and falls back to
                    // 0 when absent; a request 2 without bytes leaves the previous value in place.
                    PbField indexField = ProtoCodec.INSTANCE.findField(ProtoCodec.INSTANCE.decodeFields(pbField.getBytes()), 7);
                    int i = 0;
                    if (indexField != null) {
                        i = (int) indexField.getVarint();
                    }
                    this.lastRecordIndex = i;
                }
                return new ExploreResult(null, false);
            case 3:
                this.finished = true;
                return new ExploreResult(null, this.sentGuids.size() >= this.waypoints.size());
            case 4:
                this.sentCount++;
                // The device's existing collection list is echoed back, with this session's
                // collection GUID added if it is missing.
                return new ExploreResult(ProtoCodec.INSTANCE.encodeBytesField(5, WaypointCodec.encodeCollectionList(pbField.getBytes(), this.collectionGuid, this.timestamp)), false);
            case 6:
                ListRequest listRequest = WaypointCodec.parseServiceInfo(pbField.getBytes());
                this.kinds.add(Integer.valueOf(listRequest.getKind()));
                // GUIDs are compared as hex strings because Java arrays lack value equality.
                boolean sameCollection = Intrinsics.areEqual(listRequest.getGuidHex(), BytesUtil.toHex(this.collectionGuid));
                if (sameCollection && listRequest.getOffset() == 0) {
                    this.collectionSent = true;
                }
                // A request naming any other collection gets back only this session's GUID, with
                // no waypoint entries.
                byte[] batch = sameCollection ? WaypointCodec.encodeWaypointBatch(this.collectionGuid, this.collectionName, this.timestamp, this.waypoints, listRequest.getOffset(), listRequest.getLimit()) : WaypointCodec.wrapCollectionGuid(this.collectionGuid);
                return new ExploreResult(ProtoCodec.INSTANCE.encodeBytesField(7, batch), false);
            case 10:
                return new ExploreResult(ProtoCodec.INSTANCE.encodeBytesField(11, WaypointCodec.encodeCollectionFrame(this.collectionGuid, this.timestamp)), false);
            case 12:
                DataRequest dataRequest = WaypointCodec.parseCollectionInfo(pbField.getBytes());
                GuidPoint match = null;
                // Linear scan where the first waypoint whose GUID hex matches wins; a miss breaks
                // out to the generic acknowledgement.
                for (GuidPoint candidate : this.waypoints) {
                    if (Intrinsics.areEqual(BytesUtil.toHex(candidate.getGuid()), dataRequest.getGuidHex())) {
                        match = candidate;
                        break;
                    }
                }
                if (match != null) {
                    // Part 2 and above get the short encoding and do not count toward completion.
                    // A missing part defaults to 1 in parseCollectionInfo, so that request takes
                    // the full transfer and is recorded.
                    byte[] reply = dataRequest.getPart() >= 2 ? WaypointCodec.encodeWaypointSimple(match) : WaypointCodec.encodeWaypointTransfer(match);
                    if (dataRequest.getPart() < 2) {
                        this.sentGuids.add(dataRequest.getGuidHex());
                    }
                    return new ExploreResult(ProtoCodec.INSTANCE.encodeBytesField(13, reply), false);
                }
                break;
            case 16:
                int index = 0;
                if (pbField.getBytes() != null) {
                    PbField positionField = ProtoCodec.INSTANCE.findField(ProtoCodec.INSTANCE.decodeFields(pbField.getBytes()), 3);
                    index = positionField != null ? (int) positionField.getVarint() : 0;
                }
                // getOrNull yields null for a negative or too-large index, which drops to the
                // generic acknowledgement. For example, with 3 waypoints index 1 returns the
                // second one pointing on to index 2, while index 3 is acknowledged empty.
                GuidPoint requested = CollectionsKt.getOrNull(this.waypoints, index);
                if (requested != null) {
                    return new ExploreResult(ProtoCodec.INSTANCE.encodeBytesField(17, WaypointCodec.encodeWaypointResponse(requested, index, this.waypoints.size())), false);
                }
                break;
            case 18:
                long counter = 0L;
                if (pbField.getBytes() != null) {
                    PbField counterField = ProtoCodec.INSTANCE.findField(ProtoCodec.INSTANCE.decodeFields(pbField.getBytes()), 1);
                    if (counterField != null) {
                        counter = counterField.getVarint();
                    }
                }
                // The counter is echoed back incremented, so 41 comes back as 42, and a missing
                // counter replies 1; fields 3 to 5 are fixed at 1.
                return new ExploreResult(ProtoCodec.INSTANCE.encodeBytesField(19, BytesUtil.concat(ProtoCodec.INSTANCE.encodeVarintField(1, counter + 1), ProtoCodec.INSTANCE.encodeIntField(3, 1), ProtoCodec.INSTANCE.encodeIntField(4, 1), ProtoCodec.INSTANCE.encodeIntField(5, 1))), false);
        }
        // Unhandled or unanswerable requests get an empty acknowledgement on the next field number
        return new ExploreResult(ProtoCodec.INSTANCE.encodeBytesField(pbField.getFieldNumber() + 1, ProtoCodec.INSTANCE.encodeIntField(1, 0)), false);
    }

    public final HashSet<String> getSentGuids() {
        return this.sentGuids;
    }

    public final String describeState() {
        // Diagnostic text: two request-4 messages and kinds 1 and 3 give "coll: f4x2 f6kind=1/3
        // name=..." followed by the sent flag.
        return "coll: f4x" + this.sentCount + " f6kind=" + (this.kinds.isEmpty() ? "none" : CollectionsKt.joinToString(this.kinds, "/", "", "", -1, "...", null)) + " name=\"" + this.collectionName + "\" sent=" + this.collectionSent;
    }
}
