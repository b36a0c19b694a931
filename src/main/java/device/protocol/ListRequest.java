/*
 * Value object for one paged list query: a guid as hex text, plus offset, limit and kind.
 * Equality, hashing and text form all cover these four fields, so requests with the same values
 * act alike as map keys or set members. The class is package-private, so only code in
 * device.protocol can use it.
 */
package device.protocol;

import kotlin.jvm.internal.Intrinsics;

final class ListRequest {
    private final String guidHex;
    private final int offset;
    private final int limit;
    private final int kind;

    public ListRequest(String guidHex, int offset, int limit, int kind) {
        Intrinsics.checkNotNullParameter(guidHex, "guidHex");
        this.guidHex = guidHex;
        this.offset = offset;
        this.limit = limit;
        this.kind = kind;
    }

    public final String getGuidHex() {
        return this.guidHex;
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getLimit() {
        return this.limit;
    }

    public final int getOffset() {
        return this.offset;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ListRequest)) {
            return false;
        }
        ListRequest listRequest = (ListRequest) obj;
        // Strings are compared by content. guidHex is never null here, because the constructor
        // rejects null.
        if (!Intrinsics.areEqual(this.guidHex, listRequest.guidHex)) {
            return false;
        }
        if (this.offset != listRequest.offset) {
            return false;
        }
        if (this.limit != listRequest.limit) {
            return false;
        }
        return this.kind == listRequest.kind;
    }

    @Override
    public int hashCode() {
        // Folds the same four fields that equals compares, each step multiplied by 31, so equal
        // requests always hash alike.
        return (((((this.guidHex.hashCode() * 31) + Integer.hashCode(this.offset)) * 31) + Integer.hashCode(this.limit)) * 31) + Integer.hashCode(this.kind);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ListRequest(guidHex=");
        builder.append(guidHex);
        builder.append(", offset=");
        builder.append(offset);
        builder.append(", limit=");
        builder.append(limit);
        builder.append(", kind=");
        builder.append(kind);
        builder.append(")");
        return builder.toString();
    }
}
