/*
 * A test view manager that implements all seven delegate interfaces, so every generated delegate
 * under test can wrap the same instance. Each setter funnels into put, which stores the value the
 * setter received under its prop name in received. A test reads received after each setProperty
 * call to see what the delegate converted the raw value into, and clears it between runs.
 */
package app.mapbox;

import android.view.View;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The caller's view manager, as React Native code would write it: it implements every delegate
 * interface and records what each setter receives, under the prop's name. A Dynamic is recorded as
 * the map it holds, or null.
 */
public class RecordingViewManager extends SimpleViewManager<View> implements MapViewManagerDelegate,
        CameraViewManagerDelegate, ShapeSourceViewManagerDelegate, ImageSourceViewManagerDelegate,
        SurfaceViewManagerDelegate, ContextViewManagerDelegate, NamedViewManagerDelegate {
    /**
     * Public and mutable so the test can read and clear it. A later call for the same prop
     * overwrites the earlier entry, so each key holds the last value it received.
     */
    public final Map<String, Object> received = new LinkedHashMap<>();

    @Override
    public String getName() {
        // The ViewManager contract requires a name; the tests build the delegates around this
        // instance directly.
        return "Recording";
    }

    @Override
    protected View createViewInstance(ThemedReactContext context) {
        // The tests build their own View and pass it to setProperty, so the views this creates are
        // not the ones under test.
        return new View(context);
    }

    private void put(String prop, Object value) {
        // A Dynamic is unwrapped into its map so the test can compare it with a plain map, and
        // isNull is checked first so a cleared Dynamic records null. Other values are stored as
        // they arrive, with primitives boxed: an int setter given 59 stores Integer 59, which
        // equals the test's 59 but not 59.0.
        received.put(prop, value instanceof Dynamic ? (((Dynamic) value).isNull() ? null : ((Dynamic) value).asMap()) : value);
    }

    /**
     * Map view props: ReadableMap values are stored as the same object the delegate passed in.
     */
    public void setCompassPosition(View view, ReadableMap value) { put("compassPosition", value); }
    public void setPreferredFramesPerSecond(View view, int value) { put("preferredFramesPerSecond", value); }
    public void setLogoPosition(View view, ReadableMap value) { put("logoPosition", value); }
    public void setTouchPitch(View view, boolean value) { put("touchPitch", value); }
    public void setDoubleTapZoom(View view, boolean value) { put("doubleTapZoom", value); }
    public void setDoubleTapHoldZoom(View view, boolean value) { put("doubleTapHoldZoom", value); }
    public void setAttributionPosition(View view, ReadableMap value) { put("attributionPosition", value); }
    public void setScaleBar(View view, boolean value) { put("scaleBar", value); }
    public void setAttribution(View view, boolean value) { put("attribution", value); }
    public void setLogo(View view, boolean value) { put("logo", value); }
    public void setLight(View view, Dynamic value) { put("light", value); }
    public void setMapStyle(View view, String value) { put("mapStyle", value); }
    public void setTouchZoom(View view, boolean value) { put("touchZoom", value); }
    public void setContentInset(View view, ReadableMap value) { put("contentInset", value); }
    public void setCompass(View view, boolean value) { put("compass", value); }
    /**
     * tintColor is the only boxed parameter among these setters, so a cleared color arrives as
     * null rather than a default number.
     */
    public void setTintColor(View view, Integer value) { put("tintColor", value); }
    public void setTouchRotate(View view, boolean value) { put("touchRotate", value); }
    public void setDragPan(View view, boolean value) { put("dragPan", value); }
    public void setCompassHiddenFacingNorth(View view, boolean value) { put("compassHiddenFacingNorth", value); }
    public void setScaleBarPosition(View view, ReadableMap value) { put("scaleBarPosition", value); }

    /**
     * Camera view props; maxZoom and minZoom are doubles, so their cleared default is recorded as
     * a double.
     */
    public void setInitialViewState(View view, ReadableMap value) { put("initialViewState", value); }
    public void setMaxBounds(View view, ReadableArray value) { put("maxBounds", value); }
    public void setStop(View view, ReadableMap value) { put("stop", value); }
    public void setMaxZoom(View view, double value) { put("maxZoom", value); }
    public void setMinZoom(View view, double value) { put("minZoom", value); }
    public void setTrackUserLocation(View view, String value) { put("trackUserLocation", value); }

    /**
     * Shape source props; setMaxzoom records under "maxzoom", a separate key from
     * "clusterMaxZoom".
     */
    public void setClusterProperties(View view, Dynamic value) { put("clusterProperties", value); }
    public void setClusterRadius(View view, int value) { put("clusterRadius", value); }
    public void setBuffer(View view, int value) { put("buffer", value); }
    public void setHitbox(View view, ReadableMap value) { put("hitbox", value); }
    public void setId(View view, String value) { put("id", value); }
    public void setData(View view, String value) { put("data", value); }
    public void setClusterMinPoints(View view, int value) { put("clusterMinPoints", value); }
    public void setHasOnPress(View view, boolean value) { put("hasOnPress", value); }
    public void setMaxzoom(View view, int value) { put("maxzoom", value); }
    public void setCluster(View view, boolean value) { put("cluster", value); }
    public void setTolerance(View view, double value) { put("tolerance", value); }
    public void setLineMetrics(View view, boolean value) { put("lineMetrics", value); }
    public void setClusterMaxZoom(View view, int value) { put("clusterMaxZoom", value); }

    /**
     * Image source prop; it arrives as a Dynamic, so put records its map or null.
     */
    public void setImages(View view, Dynamic value) { put("images", value); }

    /**
     * Surface view props.
     */
    public void setOpaque(View view, boolean value) { put("opaque", value); }
    public void setAndroidWarmup(View view, boolean value) { put("androidWarmup", value); }
    public void setPointerEvents(View view, String value) { put("pointerEvents", value); }
    public void setDebug(View view, boolean value) { put("debug", value); }
    public void setColorSpace(View view, String value) { put("colorSpace", value); }

    /**
     * Context view props.
     */
    public void setTransparent(View view, boolean value) { put("transparent", value); }
    public void setContextId(View view, int value) { put("contextId", value); }

    /**
     * Named view prop; a cleared value is recorded as the string it arrives as, not as null.
     */
    public void setName(View view, String value) { put("name", value); }
}
