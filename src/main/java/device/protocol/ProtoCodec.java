/*
 * Reads and writes the protobuf wire format through one stateless shared instance. decodeFields
 * walks a buffer into a flat list of PbField records, each holding either a varint value or a
 * copied payload. findField, findByLength and the pair, float and varint readers then pick values
 * out of those records. Each encode method builds a tag with makeTag and appends the value, and
 * the pieces can be joined with BytesUtil.concat to form a message.
 */
package device.protocol;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;

public final class ProtoCodec {
    public static final ProtoCodec INSTANCE = new ProtoCodec();

    private ProtoCodec() {
    }

    private final byte[] makeTag(int fieldNumber, int wireType) {
        // Field 22 with wire type 2 gives 22<<3|2 = 178, which is encoded as B2 01.
        return encodeVarint((fieldNumber << 3) | wireType);
    }

    // Little-endian 32-bit value.
    private final int readFixed32(byte[] bytes, int offset) {
        // Masking stops sign extension, so bytes 01 00 00 80 give 0x80000001, a negative int.
        return ((bytes[offset + 3] & 255) << 24) | ((bytes[offset + 2] & 255) << 16) | (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8);
    }

    // Reads a base-128 varint; the pair holds the value and the offset after it.
    private final Pair<Long, Integer> readVarint(byte[] bytes, int offset) {
        long value = 0;
        int shift = 0;
        long lastValue = 0;
        while (offset < bytes.length) {
            int next = offset + 1;
            int current = bytes[offset] & 255;
            // Each byte adds its low 7 bits at the next multiple of 7. For AC 02, 0x2C at shift 0
            // plus 0x02 at shift 7 gives 300.
            value |= (current & 127L) << shift;
            if ((current & 128) == 0) {
                return new Pair<>(Long.valueOf(value), Integer.valueOf(next));
            }
            shift += 7;
            lastValue = value;
            offset = next;
        }
        // If the buffer ends while the continuation bit is still set, the bits read so far are
        // returned with the offset at the end. An offset that starts at the end returns 0 and
        // leaves the offset unchanged, so calling loops stop instead of throwing.
        return new Pair<>(Long.valueOf(lastValue), Integer.valueOf(offset));
    }

    // Splits a protobuf message into fields; stops at an unknown wire type or a truncated length-delimited field.
    public final List<PbField> decodeFields(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "b");
        ArrayList<PbField> fields = new ArrayList<>();
        int pos = 0;
        while (pos < bytes.length) {
            Pair<Long, Integer> tagPair = readVarint(bytes, pos);
            long tag = tagPair.getFirst();
            pos = tagPair.getSecond();
            int fieldNumber = (int) (tag >> 3);
            int wireType = (int) (tag & 7);
            // Wire type 0 stores the varint and no bytes. Types 1 and 5 copy 8 and 4 bytes, or
            // fewer if the buffer ends first. Type 2 copies a length-prefixed payload. Any other
            // type ends decoding and returns the fields gathered so far.
            if (wireType != 0) {
                if (wireType != 1) {
                    if (wireType == 2) {
                        Pair<Long, Integer> lengthPair = readVarint(bytes, pos);
                        long length = lengthPair.getFirst();
                        pos = lengthPair.getSecond();
                        // The length is checked against the bytes left, so a payload that would
                        // run past the end ends decoding. A negative value comes only from a
                        // varint with bit 63 set.
                        if (length < 0 || length > bytes.length - pos) {
                            break;
                        }
                        int end = pos + ((int) length);
                        fields.add(new PbField(fieldNumber, wireType, 0L, ArraysKt.copyOfRange(bytes, pos, end)));
                        pos = end;
                    } else {
                        if (wireType != 5) {
                            break;
                        }
                        int end = Math.min(pos + 4, bytes.length);
                        fields.add(new PbField(fieldNumber, wireType, 0L, ArraysKt.copyOfRange(bytes, pos, end)));
                        pos = end;
                    }
                } else {
                    int end = Math.min(pos + 8, bytes.length);
                    fields.add(new PbField(fieldNumber, wireType, 0L, ArraysKt.copyOfRange(bytes, pos, end)));
                    pos = end;
                }
            } else {
                Pair<Long, Integer> valuePair = readVarint(bytes, pos);
                long value = valuePair.getFirst();
                pos = valuePair.getSecond();
                fields.add(new PbField(fieldNumber, wireType, value, null));
            }
        }
        return fields;
    }

    public final List<Pair<Integer, Integer>> readFixed32Pairs(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "b");
        ArrayList<Pair<Integer, Integer>> pairs = new ArrayList<>();
        int pos = 0;
        while (true) {
            // Reads 8 bytes per pair, as two little-endian ints. Trailing bytes that do not fill a
            // pair are ignored, so 12 bytes give one pair.
            int next = pos + 8;
            if (next > bytes.length) {
                return pairs;
            }
            pairs.add(new Pair<>(Integer.valueOf(readFixed32(bytes, pos)), Integer.valueOf(readFixed32(bytes, pos + 4))));
            pos = next;
        }
    }

    public final List<Float> readFloats(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "b");
        ArrayList<Float> floats = new ArrayList<>();
        int pos = 0;
        while (true) {
            int next = pos + 4;
            if (next > bytes.length) {
                return floats;
            }
            // Four bytes are read as IEEE 754 bits, so 00 00 80 3F becomes 0x3F800000, which is
            // 1.0f. One to three trailing bytes are ignored.
            floats.add(Float.valueOf(Float.intBitsToFloat(readFixed32(bytes, pos))));
            pos = next;
        }
    }

    public final List<Long> readVarints(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "b");
        ArrayList<Long> values = new ArrayList<>();
        int pos = 0;
        // Reads varints packed back to back. A final varint cut short still yields its partial
        // value, because readVarint stops at the end.
        while (pos < bytes.length) {
            Pair<Long, Integer> varint = readVarint(bytes, pos);
            long value = varint.getFirst();
            pos = varint.getSecond();
            values.add(Long.valueOf(value));
        }
        return values;
    }

    public final byte[] encodeBytesField(int fieldNumber, byte[] body) {
        Intrinsics.checkNotNullParameter(body, "body");
        // A 3-byte body under field 1 encodes as 0A 03 followed by the body.
        return BytesUtil.concat(makeTag(fieldNumber, 2), encodeVarint(body.length), body);
    }

    public final byte[] encodeFixed32Field(int fieldNumber, byte[] bytes4) {
        Intrinsics.checkNotNullParameter(bytes4, "bytes4");
        // bytes4 is appended as given. The caller must pass exactly four little-endian bytes for
        // the field to decode as one value.
        return ArraysKt.plus(makeTag(fieldNumber, 5), bytes4);
    }

    public final byte[] encodeFixed64Field(int fieldNumber, byte[] bytes8) {
        Intrinsics.checkNotNullParameter(bytes8, "bytes8");
        return ArraysKt.plus(makeTag(fieldNumber, 1), bytes8);
    }

    public final byte[] encodeIntField(int fieldNumber, int value) {
        // The int widens to long with sign extension, so -1 encodes as ten bytes.
        return encodeVarintField(fieldNumber, value);
    }

    /**
     * Seven bits per byte, low group first, with the high bit set on all but the last byte. 300
     * becomes AC 02, values up to 127 take one byte and a negative value takes ten.
     */
    public final byte[] encodeVarint(long value) {
        ArrayList encoded = new ArrayList(4);
        // The unsigned shift is what ends the loop for negative input. An arithmetic shift would
        // keep the sign bits and never reach zero.
        while ((value & ~127L) != 0) {
            encoded.add(Byte.valueOf((byte) ((127 & value) | 128)));
            value >>>= 7;
        }
        encoded.add(Byte.valueOf((byte) (value & 127)));
        return CollectionsKt.toByteArray(encoded);
    }

    public final byte[] encodeVarintField(int fieldNumber, long value) {
        return ArraysKt.plus(makeTag(fieldNumber, 0), encodeVarint(value));
    }

    // Recursively collects length-delimited payloads of the given size, descending at most 8 levels.
    public final ArrayList<byte[]> findByLength(byte[] bytes, int length, int depth, ArrayList<byte[]> out) {
        Intrinsics.checkNotNullParameter(bytes, "b");
        Intrinsics.checkNotNullParameter(out, "out");
        // Past depth 8 the method returns out unchanged. Starting at depth 0 therefore decodes up
        // to nine nested levels, and every recursive call fills and returns the same list.
        if (depth <= 8) {
            for (PbField pbField : decodeFields(bytes)) {
                if (pbField.getWireType() == 2 && pbField.getBytes() != null) {
                    if (pbField.getBytes().length == length) {
                        out.add(pbField.getBytes());
                    }
                    // Every payload longer than one byte is tried as a nested message, because
                    // strings and raw bytes cannot be told apart from messages. decodeFields stops
                    // quietly on bytes that are not a message, so such payloads add nothing or
                    // only chance matches.
                    if (pbField.getBytes().length > 1) {
                        findByLength(pbField.getBytes(), length, depth + 1, out);
                    }
                }
            }
        }
        return out;
    }

    public final PbField findField(List<PbField> fields, int fieldNumber) {
        Intrinsics.checkNotNullParameter(fields, "fields");
        // Returns the first match in list order, or null if no field has that number; later
        // repeats are ignored.
        for (PbField field : fields) {
            if (field.getFieldNumber() == fieldNumber) {
                return field;
            }
        }
        return null;
    }

    /**
     * One decoded field. For wire type 0 the value is in varint and bytes is null; for types 1, 2
     * and 5 varint is 0 and bytes holds the copied payload.
     */
    public static final class PbField {
        private final byte[] bytes;
        private final int fieldNumber;
        private final long varint;
        private final int wireType;

        public PbField(int fieldNumber, int wireType, long varint, byte[] bytes) {
            this.fieldNumber = fieldNumber;
            this.wireType = wireType;
            this.varint = varint;
            this.bytes = bytes;
        }

        public final byte[] getBytes() {
            return this.bytes;
        }

        public final int getFieldNumber() {
            return this.fieldNumber;
        }

        public final long getVarint() {
            return this.varint;
        }

        public final int getWireType() {
            return this.wireType;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof PbField)) {
                return false;
            }
            PbField pbField = (PbField) obj;
            if (this.fieldNumber != pbField.fieldNumber) {
                return false;
            }
            if (this.wireType != pbField.wireType) {
                return false;
            }
            if (this.varint != pbField.varint) {
                return false;
            }
            // Payloads are compared by content, and two null payloads count as equal.
            return Arrays.equals(this.bytes, pbField.bytes);
        }

        @Override
        public int hashCode() {
            int hashCode = ((((Integer.hashCode(this.fieldNumber) * 31) + Integer.hashCode(this.wireType)) * 31) + Long.hashCode(this.varint)) * 31;
            return hashCode + (bytes == null ? 0 : Arrays.hashCode(bytes));
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("PbField(field=");
            builder.append(fieldNumber);
            builder.append(", wire=");
            builder.append(wireType);
            builder.append(", varint=");
            builder.append(varint);
            builder.append(", bytes=");
            builder.append(Arrays.toString(this.bytes));
            builder.append(")");
            return builder.toString();
        }
    }
}
