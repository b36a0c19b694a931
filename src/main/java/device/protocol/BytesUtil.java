/*
 * Joins byte arrays into one array and turns bytes into lowercase hex text. Both join methods make
 * two passes over the parts. The first pass adds up the lengths so the result is sized exactly,
 * and the second copies each part in order at a running offset, so the output is the parts laid
 * end to end.
 */
package device.protocol;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public abstract class BytesUtil {
    public static final byte[] concat(byte[]... parts) {
        Intrinsics.checkNotNullParameter(parts, "parts");
        int total = 0;
        for (byte[] part : parts) {
            total += part.length;
        }
        byte[] result = new byte[total];
        int offset = 0;
        for (byte[] part : parts) {
            ArraysKt.copyInto(part, result, offset, 0, part.length);
            offset += part.length;
        }
        return result;
    }

    public static final byte[] concatList(List<byte[]> parts) {
        Intrinsics.checkNotNullParameter(parts, "parts");
        int total = 0;
        for (byte[] part : parts) {
            total += part.length;
        }
        byte[] result = new byte[total];
        int offset = 0;
        for (byte[] part : parts) {
            ArraysKt.copyInto(part, result, offset, 0, part.length);
            offset += part.length;
        }
        return result;
    }

    public static final String toHex(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "b");
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // Each byte gives two characters, high nibble first. Masking with 255 before the shift
        // stops negative bytes from sign-extending, so -1 gives "ff" and not an index out of
        // range.
        for (byte value : bytes) {
            builder.append("0123456789abcdef".charAt((value & 255) >>> 4));
            builder.append("0123456789abcdef".charAt(value & 15));
        }
        return builder.toString();
    }
}
