/*
 * Robolectric tests that build each generated delegate around one RecordingViewManager and push
 * props through setProperty. For each prop they check the value the setter records and the default
 * it records when the prop is set to null. assertRoutes also checks that a prop the delegate does
 * not name reaches the view through the base delegate without touching the manager. The
 * passthrough managers must forward even a prop that NamedViewManager would route to setName.
 */
package app.mapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each delegate as React Native's UI manager calls it, with the real react-android classes. */
@RunWith(RobolectricTestRunner.class)
public class ViewManagerDelegatesTest {
    /**
     * One recorder serves every delegate in a test; received is cleared only after each case loop.
     */
    private final RecordingViewManager manager = new RecordingViewManager();
    private final View view = new View(RuntimeEnvironment.getApplication());
    /**
     * The same map is the input and the expected value, because a map prop reaches the setter as
     * an equal map.
     */
    private final JavaOnlyMap map = JavaOnlyMap.of("top", 8.0);

    /**
     * Cases come in fours: prop, value, what the setter gets, what it gets for null. A prop that the
     * delegate doesn't name (opacity) falls to the base delegate and reaches the view.
     */
    @SuppressWarnings("unchecked")
    private void assertRoutes(BaseViewManagerDelegate delegate, Object... cases) {
        // Cases are read four at a time, so their count must be a multiple of four or the indexing
        // runs past the end.
        for (int i = 0; i < cases.length; i += 4) {
            String prop = (String) cases[i];
            delegate.setProperty(view, prop, cases[i + 1]);
            assertEquals(prop, cases[i + 2], manager.received.get(prop));
            // Setting null checks the default the delegate substitutes. For example,
            // preferredFramesPerSecond becomes -1, contextId becomes 0 and touchPitch becomes
            // true.
            delegate.setProperty(view, prop, null);
            assertEquals(prop, cases[i + 3], manager.received.get(prop));
        }
        // Clearing first lets isEmpty show that opacity reached no recorded setter.
        manager.received.clear();
        // Alpha is reset to 1, so a 0.25 afterwards can only come from this call.
        view.setAlpha(1f);
        delegate.setProperty(view, "opacity", 0.25);
        // 0.25 is exact as a float, so a delta of zero is enough.
        assertEquals(0.25f, view.getAlpha(), 0f);
        assertTrue(manager.received.isEmpty());
    }

    @Test
    public void mapProps() {
        // Numbers are passed as doubles, as the UI manager passes them, and int props are
        // truncated: 59.9 records 59. The negative int 0xFF336699 goes through double and comes
        // back unchanged.
        assertRoutes(new MapViewManager(manager),
                "compassPosition", map, map, null, "preferredFramesPerSecond", 59.9, 59, -1,
                "logoPosition", map, map, null, "touchPitch", false, false, true,
                "doubleTapZoom", false, false, true, "doubleTapHoldZoom", false, false, true,
                "attributionPosition", map, map, null, "scaleBar", true, true, false,
                "attribution", false, false, true, "logo", false, false, true,
                "light", map, map, null, "mapStyle", "mapbox://styles/outdoors", "mapbox://styles/outdoors", null,
                "touchZoom", false, false, true, "contentInset", map, map, null,
                "compass", true, true, false, "tintColor", (double) 0xFF336699, 0xFF336699, null,
                "touchRotate", false, false, true, "dragPan", false, false, true,
                "compassHiddenFacingNorth", false, false, true, "scaleBarPosition", map, map, null);
    }

    @Test
    public void cameraProps() {
        JavaOnlyArray bounds = JavaOnlyArray.of(7.0, 46.0, 8.0, 47.0);
        // maxZoom and minZoom clear to -1.0, a double, unlike the int props that clear to -1.
        assertRoutes(new CameraViewManager(manager),
                "initialViewState", map, map, null, "maxBounds", bounds, bounds, null, "stop", map, map, null,
                "maxZoom", 18.5, 18.5, -1.0, "minZoom", 2.5, 2.5, -1.0, "trackUserLocation", "heading", "heading", null);
    }

    @Test
    public void shapeSourceProps() {
        // 50.7 records 50 and 14.9 records 14, because truncation always rounds toward zero for
        // these positive values.
        assertRoutes(new ShapeSourceViewManager(manager),
                "clusterProperties", map, map, null, "clusterRadius", 50.7, 50, -1, "buffer", 128.0, 128, -1,
                "hitbox", map, map, null, "id", "trail", "trail", null, "data", "{}", "{}", null,
                "clusterMinPoints", 3.0, 3, -1, "hasOnPress", true, true, false, "maxzoom", 14.9, 14, -1,
                "cluster", true, true, false, "tolerance", 0.375, 0.375, -1.0, "lineMetrics", true, true, false,
                "clusterMaxZoom", 12.0, 12, -1);
    }

    @Test
    public void imageSourceProps() {
        assertRoutes(new ImageSourceViewManager(manager), "images", map, map, null);
    }

    @Test
    public void surfaceProps() {
        assertRoutes(new SurfaceViewManager(manager),
                "opaque", true, true, false, "androidWarmup", true, true, false, "pointerEvents", "none", "none", null,
                "debug", true, true, false, "colorSpace", "display-p3", "display-p3", null);
    }

    @Test
    public void contextProps() {
        // contextId clears to 0, not the -1 the other int props get.
        assertRoutes(new ContextViewManager(manager), "transparent", true, true, false, "contextId", 3.9, 3, 0);
    }

    @Test
    public void namedProps() {
        // A cleared name arrives as "" rather than null.
        assertRoutes(new NamedViewManager(manager), "name", "summit", "summit", "");
    }

    @Test
    public void passthroughsHandEveryPropToTheBase() {
        for (BaseViewManagerDelegate delegate : new BaseViewManagerDelegate[] {
                new NavStatePassthroughManager(manager), new ShapeSourcePassthroughManager(manager), new TabBarPassthroughManager(manager)}) {
            // With no cases, only the opacity check runs, which also leaves received empty for the
            // check below.
            assertRoutes(delegate);
            delegate.setProperty(view, "name", "summit");
            // Because received was just cleared, this shows the name prop was not routed to
            // setName.
            assertTrue(manager.received.isEmpty());
        }
    }
}
