/*
 * Builds and reads the little-endian frames and fixed byte templates of the device protocol
 * through one shared instance. Three constant arrays are decoded once when the class loads, and
 * their getters return those same arrays on every call. buildHeader and wrapMessage lay out type
 * and length fields with the private little-endian writers, and readUShortLE and readUIntLE read
 * them back. extractRecords hands parsing to ProtoCodec.decodeFields.
 */
package device.protocol;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;

import java.util.ArrayList;
import java.util.List;

public final class FrameBuilder {
    public static final FrameBuilder INSTANCE = new FrameBuilder();
    private static final byte[] VERSION_MARKER;
    /**
     * INSTANCE is assigned above, so calling hexToBytes on it works here. Static fields initialise
     * in textual order, so moving these lines above INSTANCE would make it null at this point.
     */
    private static final byte[] PRIMARY_TEMPLATE = INSTANCE.hexToBytes("9600ffffffffffff632bffff08506978656c20386106476f6f676c6508506978656c20386101");
    private static final byte[] SECONDARY_TEMPLATE = INSTANCE.hexToBytes("03060101070101080100");

    static {
        // The second byte keeps Java's default of zero, giving the marker 08 00.
        byte[] marker = new byte[2];
        marker[0] = 8;
        VERSION_MARKER = marker;
    }

    private FrameBuilder() {
    }

    private final byte[] hexToBytes(String hex) {
        // Each pair of hex digits becomes one byte, so "ab12" gives 0xAB, 0x12. An odd trailing
        // character is dropped, and digitToInt throws on any character that is not a hex digit.
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            bytes[i] = (byte) ((CharsKt.digitToInt(hex.charAt(pos), 16) << 4) | CharsKt.digitToInt(hex.charAt(pos + 1), 16));
        }
        return bytes;
    }

    private final void writeIntLE(byte[] bytes, int offset, long value) {
        // The lowest byte comes first, so 0x12345678 is written 78 56 34 12. Only the low 32 bits
        // of the long are kept.
        bytes[offset] = (byte) (value & 255);
        bytes[offset + 1] = (byte) ((value >> 8) & 255);
        bytes[offset + 2] = (byte) ((value >> 16) & 255);
        bytes[offset + 3] = (byte) ((value >> 24) & 255);
    }

    private final void writeShortLE(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value & 255);
        bytes[offset + 1] = (byte) ((value >> 8) & 255);
    }

    public final byte[] buildHeader(int type, long value) {
        // The type goes in bytes 0-1 and the value in bytes 2-5; bytes 6 and 7 stay zero.
        byte[] header = new byte[8];
        writeShortLE(header, 0, type);
        writeIntLE(header, 2, value);
        return header;
    }

    // Payloads of all length-delimited fields numbered 22.
    public final List<byte[]> extractRecords(byte[] full) {
        Intrinsics.checkNotNullParameter(full, "full");
        ArrayList<byte[]> records = new ArrayList<>();
        for (ProtoCodec.PbField pbField : ProtoCodec.INSTANCE.decodeFields(full)) {
            // Only the field number and a non-null payload are checked, so a field 22 with wire
            // type 1 or 5 is collected too.
            byte[] bytes = (pbField.getFieldNumber() != 22 || pbField.getBytes() == null) ? null : pbField.getBytes();
            if (bytes != null) {
                records.add(bytes);
            }
        }
        return records;
    }

    public final byte[] getPrimaryTemplate() {
        return PRIMARY_TEMPLATE;
    }

    public final byte[] getSecondaryTemplate() {
        return SECONDARY_TEMPLATE;
    }

    public final byte[] getVersionMarker() {
        return VERSION_MARKER;
    }

    public final int readUShortLE(byte[] bytes, int offset) {
        Intrinsics.checkNotNullParameter(bytes, "b");
        // Masking keeps the high byte from sign-extending, so bytes 34 12 read as 0x1234.
        return ((bytes[offset + 1] & 255) << 8) | (bytes[offset] & 255);
    }

    // 14-byte header (type, zero, then the message length twice) followed by the message.
    public final byte[] wrapMessage(int type, byte[] msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        byte[] frame = new byte[msg.length + 14];
        writeShortLE(frame, 0, type);
        writeIntLE(frame, 2, 0L);
        // For a 5-byte message the frame is 19 bytes, with 05 00 00 00 at both offset 6 and offset
        // 10.
        writeIntLE(frame, 6, msg.length);
        writeIntLE(frame, 10, msg.length);
        ArraysKt.copyInto(msg, frame, 14, 0, msg.length);
        return frame;
    }

    public final long readUIntLE(byte[] bytes, int offset) {
        Intrinsics.checkNotNullParameter(bytes, "b");
        // Masking each byte as a long keeps the result unsigned, so FF FF FF FF reads as
        // 4294967295 and not -1.
        return (bytes[offset] & 255L) | ((bytes[offset + 3] & 255L) << 24) | ((bytes[offset + 1] & 255L) << 8) | ((bytes[offset + 2] & 255L) << 16);
    }
}
