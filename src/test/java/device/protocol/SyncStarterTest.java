/*
 * Builds frames the way the watch sends them and drives SyncStarter with them. Each is a 5043
 * frame carrying a wrapMessage header and a field-22 record. Every handled frame yields a 5000
 * acknowledgement first and, when a whole record was decoded, a 5044 reply whose field-22 record
 * reply() unwraps. The tests cover track download, waypoint upload, a message split across chunks,
 * unreadable frames, flagged and unsupported ids, and page requests past the end. isStarted stays
 * false until a field-3 record arrives after the session's work is done.
 */
package device.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Both exchanges as BleSyncSession runs them: frames through FrameReassembler into SyncStarter. */
public class SyncStarterTest {
    private static final ProtoCodec P = ProtoCodec.INSTANCE;
    /**
     * After wrapMessage adds request id 1, this is what nextSyncFrame sends first.
     */
    private static final byte[] START = f(22, v(1, 1));
    /**
     * One reassembler per test instance, so every frame in a test passes through the same buffer.
     */
    private final FrameReassembler reassembler = new FrameReassembler();

    /**
     * Concatenates the parts into one length-delimited field; f(3) alone is an empty field 3.
     */
    private static byte[] f(int field, byte[]... parts) {
        return P.encodeBytesField(field, BytesUtil.concat(parts));
    }

    private static byte[] v(int field, long value) {
        return P.encodeVarintField(field, value);
    }

    /**
     * Writes 32-bit little-endian ints; le(1 << 30) gives the bytes 00 00 00 40.
     */
    private static byte[] le(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    /**
     * Sixteen bytes, all equal to seed.
     */
    private static byte[] guid(int seed) {
        byte[] id = new byte[16];
        Arrays.fill(id, (byte) seed);
        return id;
    }

    private List<SyncStarter.OutboundFrame> deliver(SyncStarter starter, byte[] encoded) {
        List<SyncStarter.OutboundFrame> out = new ArrayList<>();
        // Each whole frame goes to handleFrame, and all outbound frames are collected in order.
        for (FrameCodec.Frame frame : reassembler.feed(encoded)) out.addAll(starter.handleFrame(frame));
        return out;
    }

    /** The watch sends one field-22 record in a 5043 frame. */
    private List<SyncStarter.OutboundFrame> send(SyncStarter starter, int reqId, byte[] record) {
        return deliver(starter, FrameCodec.INSTANCE.encodeFrame(5043, FrameBuilder.INSTANCE.wrapMessage(reqId, f(22, record))));
    }

    private static void assertAck(SyncStarter.OutboundFrame ack, int reqId, int offset) {
        assertEquals(5000, ack.getType());
        assertArrayEquals(FrameCodec.INSTANCE.buildPacket(5043, 0, FrameBuilder.INSTANCE.buildHeader(reqId, offset)), ack.getPayload());
    }

    /** The record that a 5044 reply carries under field 22, checked against its request id. */
    private static byte[] reply(SyncStarter.OutboundFrame frame, int reqId) {
        assertEquals(5044, frame.getType());
        byte[] payload = frame.getPayload();
        assertEquals(reqId, FrameBuilder.INSTANCE.readUShortLE(payload, 0));
        // Skips the 14-byte header and takes the first record.
        return FrameBuilder.INSTANCE.extractRecords(Arrays.copyOfRange(payload, 14, payload.length)).get(0);
    }

    @Test
    public void trackDownloadServesEachIdAndGathersThePoints() {
        SyncSession session = new SyncSession();
        SyncStarter starter = new SyncStarter(session, START);
        // Before any input, the first frame is the start message under request id 1.
        SyncStarter.OutboundFrame first = starter.nextSyncFrame();
        assertEquals(5043, first.getType());
        assertArrayEquals(FrameBuilder.INSTANCE.wrapMessage(1, START), first.getPayload());

        byte[] a = guid(1), b = guid(2);
        // The watch lists two ids, with 0 and 2 in their field 2; both are kept, and the reply
        // asks for the first chunk of a at offset 0.
        List<SyncStarter.OutboundFrame> out = send(starter, 7, f(24, f(1, f(1, f(1, a), v(2, 0)), f(1, f(1, b), v(2, 2)))));
        assertEquals(2, out.size());
        assertAck(out.get(0), 7, 0);
        assertArrayEquals(f(25, v(1, 0), f(2, MessageBuilder.buildChunk(a, 0))), reply(out.get(1), 7));

        // The four ints decode to latitude and longitude: 1 << 30 becomes 90.0, -(1 << 29) becomes
        // -45.0, 1 << 29 becomes 45.0 and 1 << 28 becomes 22.5. The times 1700 and 1701 become
        // 1700000.0 and 1701000.0. Only one elevation is given, so the second point gets null.
        byte[] track = f(8, f(2, le(1 << 30, -(1 << 29), 1 << 29, 1 << 28)), f(3, le(Float.floatToIntBits(12.5f))),
                f(4, P.encodeVarint(1700), P.encodeVarint(1701)));
        out = send(starter, 8, f(28, v(1, 0), f(2, track), v(3, 0)));
        // After the first track arrives, the reply asks for b's chunk.
        assertArrayEquals(f(29, f(1, MessageBuilder.buildChunk(b, 0))), reply(out.get(1), 8));
        out = send(starter, 9, f(28, v(1, 0)));
        // An empty track leaves nothing to ask for, so the reply is an empty field 29.
        assertArrayEquals(f(29), reply(out.get(1), 9));
        assertFalse(starter.isStarted());

        out = send(starter, 10, f(3));
        // The field-3 record gets only the acknowledgement, and the session is done.
        assertEquals(1, out.size());
        assertTrue(starter.isStarted());
        assertEquals(2, session.getIds().size());
        assertEquals(Arrays.asList(new TrackPoint(1700000.0, 90.0, -45.0, 12.5), new TrackPoint(1701000.0, 45.0, 22.5, null)),
                session.getRecords());
    }

    @Test
    public void waypointUploadFinishesOnlyOnceEveryWaypointWentWhole() {
        byte[] coll = guid(9);
        List<GuidPoint> points = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // wp0 has no elevation; the others get 100 and 200.
            points.add(new GuidPoint(guid(20 + i), new PlanWaypoint("wp" + i, 10 + i, 20 + i, i == 0 ? null : 100.0 * i), 1000 + i, 2000 + i));
        }
        SyncSession2 session = new SyncSession2(coll, "Trip", points, 1234);
        SyncStarter starter = new SyncStarter(session, START);
        starter.nextSyncFrame();

        // A field-1 request gets a reply that holds field 2.
        assertEquals(2, P.findField(P.decodeFields(reply(send(starter, 1, f(1)).get(1), 1)), 2).getFieldNumber());
        // The collection list is built from an empty byte array, the collection GUID and the
        // timestamp.
        assertArrayEquals(f(5, WaypointCodec.encodeCollectionList(new byte[0], coll, 1234)), reply(send(starter, 2, f(4)).get(1), 2));
        // The first page, then the second one (offset 2, kind 1).
        for (int offset = 0; offset <= 2; offset += 2) {
            // Asks for a page of two at the given offset, with kind 1: offset 0 covers points 0
            // and 1, and offset 2 covers point 2 alone.
            byte[] request = f(6, f(1, f(1, f(1, coll), v(2, offset)), v(2, 1), v(3, 2)));
            assertArrayEquals(f(7, WaypointCodec.encodeWaypointBatch(coll, "Trip", 1234, points, offset, 2)), reply(send(starter, 3, request).get(1), 3));
        }
        // The request for index 1 gets points[1], with its index and the total of 3.
        assertArrayEquals(f(17, WaypointCodec.encodeWaypointResponse(points.get(1), 1, 3)), reply(send(starter, 4, f(16, v(3, 1))).get(1), 4));
        // The reply carries the request's value plus one, here 4 becoming 5.
        assertArrayEquals(f(19, v(1, 5), v(3, 1), v(4, 1), v(5, 1)), reply(send(starter, 5, f(18, v(1, 4))).get(1), 5));
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                // A field-3 record arriving before the last waypoint went out must leave the
                // starter unfinished.
                send(starter, 6, f(3));
                assertFalse(starter.isStarted());
            }
            byte[] request = f(12, f(1, f(1, f(1, points.get(i).getGuid()), v(2, 1))));
            assertArrayEquals(f(13, WaypointCodec.encodeWaypointTransfer(points.get(i))), reply(send(starter, 7, request).get(1), 7));
        }
        // Once all three were sent, the field-3 record gets only the acknowledgement and finishes
        // the session.
        assertEquals(1, send(starter, 8, f(3)).size());
        assertTrue(starter.isStarted());
        assertEquals(3, session.getSentGuids().size());
        assertEquals("coll: f4x1 f6kind=1 name=\"Trip\" sent=true", session.describeState());
    }

    /** A payload with the EntryDecoder header: request id, data offset, total length, chunk length. */
    private static byte[] chunk(int reqId, int offset, byte[] message, int end) {
        // The header and the bytes from offset up to end, which is exclusive.
        ByteBuffer buffer = ByteBuffer.allocate(14 + end - offset).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) reqId).putInt(offset).putInt(message.length).putInt(end - offset);
        return buffer.put(message, offset, end - offset).array();
    }

    @Test
    public void messageSplitOverTwoFramesReachesTheHandlerOnceWhole() {
        SyncStarter starter = new SyncStarter(new SyncSession2(guid(9), "Trip", new ArrayList<>(), 1), START);
        byte[] message = f(22, f(18, v(1, 41)));
        List<SyncStarter.OutboundFrame> out = deliver(starter, FrameCodec.INSTANCE.encodeFrame(5043, chunk(3, 0, message, 4)));
        // Only the first four bytes have arrived, so the handler stays silent and the
        // acknowledgement is the only output.
        assertEquals(1, out.size());
        assertAck(out.get(0), 3, 0);
        out = deliver(starter, FrameCodec.INSTANCE.encodeFrame(5043, chunk(3, 4, message, message.length)));
        assertEquals(2, out.size());
        assertAck(out.get(0), 3, 4);
        // The whole message reaches the handler once: the request's 41 comes back as 42.
        assertArrayEquals(f(19, v(1, 42), v(3, 1), v(4, 1), v(5, 1)), reply(out.get(1), 3));
        // A chunk whose start never came is dropped.
        assertEquals(1, deliver(starter, FrameCodec.INSTANCE.encodeFrame(5043, chunk(4, 4, message, message.length))).size());
    }

    @Test
    public void framesThatCannotBeReadGetNoHandlerReply() {
        SyncSession session = new SyncSession();
        SyncStarter starter = new SyncStarter(session, START);
        // A CRC failure: no reply at all.
        byte[] raw = FrameCodec.INSTANCE.cobsDecode(Arrays.copyOfRange(FrameCodec.INSTANCE.encodeFrame(5043, FrameBuilder.INSTANCE.wrapMessage(1, f(22, f(3)))), 1, 26));
        raw[raw.length - 1] ^= 1;
        assertEquals(0, deliver(starter, FrameCodec.INSTANCE.cobsEncode(raw)).size());
        // A payload too short for its header: the acknowledgement alone.
        List<SyncStarter.OutboundFrame> out = deliver(starter, FrameCodec.INSTANCE.encodeFrame(5043, new byte[] {5, 0, 1}));
        assertEquals(1, out.size());
        assertAck(out.get(0), 5, 0);
        assertFalse(starter.isStarted());
    }

    @Test
    public void idListCountsUnsupportedTypesAndSkipsFlaggedIds() {
        SyncSession session = new SyncSession();
        SyncStarter starter = new SyncStarter(session, START);
        // Three ids: type 5 is counted as unsupported, guid(2) carries a set field 3 and is
        // skipped without being counted, and guid(3) of type 3 is kept and requested.
        byte[] ids = f(24, f(1, f(1, f(1, guid(1)), v(2, 5)), f(1, f(1, guid(2)), v(2, 0), v(3, 1)), f(1, f(1, guid(3)), v(2, 3))));
        assertArrayEquals(f(25, v(1, 0), f(2, MessageBuilder.buildChunk(guid(3), 0))), reply(send(starter, 1, ids).get(1), 1));
        assertEquals(1, session.getUnsupportedCount());
        assertEquals(1, session.getIds().size());
        assertArrayEquals(guid(3), session.getIds().get(0));
    }

    @Test
    public void pageRequestsPastTheEndGetEmptyAnswers() {
        byte[] coll = guid(9);
        List<GuidPoint> points = new ArrayList<>();
        points.add(new GuidPoint(guid(20), new PlanWaypoint("wp", 1, 2, null), 1, 2));
        SyncStarter starter = new SyncStarter(new SyncSession2(coll, "Trip", points, 7), START);
        // Offset 5 is past the single waypoint, so the page has a count of 0 and an empty field 3.
        byte[] page = reply(send(starter, 1, f(6, f(1, f(1, f(1, coll), v(2, 5)), v(2, 1), v(3, 2)))).get(1), 1);
        assertArrayEquals(f(7, v(1, 0), f(2, f(1, coll), f(3))), page);
        // Index 4 is past the end, so the response carries only a zero.
        assertArrayEquals(f(17, v(1, 0)), reply(send(starter, 2, f(16, v(3, 4))).get(1), 2));
    }
}
