/*
 * Immutable pairing of a request id with a message body. Equality and hashing compare the body by
 * content through Arrays, so two instances with the same id and equal bytes are equal even when
 * their arrays are distinct objects.
 */
package device.protocol;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class SmartMessageParts {
    private final byte[] body;
    private final int reqId;

    public SmartMessageParts(int reqId, byte[] body) {
        Intrinsics.checkNotNullParameter(body, "body");
        this.reqId = reqId;
        this.body = body;
    }

    public final byte[] getBody() {
        return this.body;
    }

    public final int getReqId() {
        return this.reqId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SmartMessageParts)) {
            return false;
        }
        SmartMessageParts smartMessageParts = (SmartMessageParts) obj;
        if (this.reqId != smartMessageParts.reqId) {
            return false;
        }
        return Arrays.equals(this.body, smartMessageParts.body);
    }

    @Override
    public int hashCode() {
        // The body hash plus 31 times the id; equal contents give equal hashes, matching equals.
        return Arrays.hashCode(this.body) + (Integer.hashCode(this.reqId) * 31);
    }

    @Override
    public String toString() {
        return "SmartMessageParts(reqId=" + this.reqId + ", body=" + Arrays.toString(this.body) + ")";
    }
}
