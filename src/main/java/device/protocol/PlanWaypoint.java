/*
 * Immutable named waypoint holding latitude, longitude and an elevation that may be null.
 * Equality, hashing and toString use all four fields, so waypoints can be compared or deduplicated
 * by value.
 */
package device.protocol;

import kotlin.jvm.internal.Intrinsics;

public final class PlanWaypoint {
    /**
     * Boxed so that a missing elevation can be null and not a number.
     */
    private final Double ele;
    private final double lat;
    private final double lon;
    private final String name;

    public PlanWaypoint(String name, double lat, double lon, Double ele) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.ele = ele;
    }

    public final Double getEle() {
        return this.ele;
    }

    public final double getLat() {
        return this.lat;
    }

    public final double getLon() {
        return this.lon;
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlanWaypoint)) {
            return false;
        }
        PlanWaypoint planWaypoint = (PlanWaypoint) obj;
        if (!Intrinsics.areEqual(this.name, planWaypoint.name)) {
            return false;
        }
        // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0. This
        // keeps equals consistent with Double.hashCode.
        if (Double.compare(this.lat, planWaypoint.lat) != 0) {
            return false;
        }
        if (Double.compare(this.lon, planWaypoint.lon) != 0) {
            return false;
        }
        // The comparison is null-safe. Two waypoints with null elevation are equal, while one with
        // null and one with 5.0 are not.
        return Intrinsics.areEqual(this.ele, planWaypoint.ele);
    }

    @Override
    public int hashCode() {
        int hashCode = (((((this.name.hashCode() * 31) + Double.hashCode(this.lat)) * 31) + Double.hashCode(this.lon)) * 31);
        // A null elevation adds 0 to the hash.
        return hashCode + (ele == null ? 0 : ele.hashCode());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PlanWaypoint(name=");
        builder.append(name);
        builder.append(", lat=");
        builder.append(lat);
        builder.append(", lon=");
        builder.append(lon);
        builder.append(", ele=");
        builder.append(ele);
        builder.append(")");
        return builder.toString();
    }
}
