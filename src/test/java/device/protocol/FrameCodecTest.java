/*
 * Checks that a frame from FrameCodec.encodeFrame survives being cut into 19-byte pieces and fed
 * to one FrameReassembler. Exactly one frame must come out, with its type, CRC flag and payload
 * intact.
 */
package device.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class FrameCodecTest {
    @Test
    public void frameComesBackWholeFromPacketsOfNineteenBytes() {
        byte[] payload = new byte[40];
        // The values 0 to 6 repeat, so the payload contains zero bytes.
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i % 7);
        byte[] encoded = FrameCodec.INSTANCE.encodeFrame(5043, payload);
        FrameReassembler reassembler = new FrameReassembler();
        List<FrameCodec.Frame> frames = new ArrayList<>();
        for (int i = 0; i < encoded.length; i += 19) {
            // The last slice is shorter; Math.min keeps it inside the array.
            frames.addAll(reassembler.feed(Arrays.copyOfRange(encoded, i, Math.min(i + 19, encoded.length))));
        }
        assertEquals(1, frames.size());
        assertEquals(5043, frames.get(0).getType());
        assertTrue(frames.get(0).getCrcOk());
        assertArrayEquals(payload, frames.get(0).getPayload());
    }
}
