/*
 * Immutable track sample holding a tMs value, latitude, longitude and an elevation that may be
 * null. Equality, hashing and toString cover all four fields, so samples compare by value.
 */
package device.protocol;

import kotlin.jvm.internal.Intrinsics;

public final class TrackPoint {
    /**
     * Nullable so that a sample can lack elevation. equals compares it null-safely, and hashCode
     * adds 0 for null.
     */
    private final Double ele;
    private final double lat;
    private final double lon;
    private final double tMs;

    public TrackPoint(double tMs, double lat, double lon, Double ele) {
        this.tMs = tMs;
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

    public final double getTMs() {
        return this.tMs;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrackPoint)) {
            return false;
        }
        TrackPoint trackPoint = (TrackPoint) obj;
        // Double.compare makes NaN equal to itself and keeps 0.0 apart from -0.0, so equals stays
        // consistent with Double.hashCode.
        if (Double.compare(this.tMs, trackPoint.tMs) != 0) {
            return false;
        }
        if (Double.compare(this.lat, trackPoint.lat) != 0) {
            return false;
        }
        if (Double.compare(this.lon, trackPoint.lon) != 0) {
            return false;
        }
        return Intrinsics.areEqual(this.ele, trackPoint.ele);
    }

    @Override
    public int hashCode() {
        int hashCode = ((((Double.hashCode(this.tMs) * 31) + Double.hashCode(this.lat)) * 31) + Double.hashCode(this.lon)) * 31;
        return hashCode + (ele == null ? 0 : ele.hashCode());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The text is labelled TrackPointK, for example TrackPointK(tMs=1000.0, lat=1.5, lon=2.0,
        // ele=null).
        builder.append("TrackPointK(tMs=");
        builder.append(tMs);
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
