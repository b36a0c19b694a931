/*
 * Immutable holder that ties a guid byte array to a PlanWaypoint and a start and end value. The
 * constructor rejects a null guid or point, and getGuid returns the stored array itself.
 */
package device.protocol;

import kotlin.jvm.internal.Intrinsics;

public final class GuidPoint {
    private final byte[] guid;
    private final PlanWaypoint point;
    private final long start;
    private final long end;

    public GuidPoint(byte[] guid, PlanWaypoint point, long start, long end) {
        Intrinsics.checkNotNullParameter(guid, "guid");
        Intrinsics.checkNotNullParameter(point, "point");
        this.guid = guid;
        this.point = point;
        this.start = start;
        this.end = end;
    }


    public final long getStart() {
        return this.start;
    }

    public final long getEnd() { return this.end; }

    public final byte[] getGuid() {
        return this.guid;
    }

    public final PlanWaypoint getPoint() {
        return this.point;
    }
}
