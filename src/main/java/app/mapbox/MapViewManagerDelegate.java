/*
 * Setters the manager wrapped by MapViewManager implements, one per map prop, each receiving the
 * target view and an already converted value.
 */
package app.mapbox;

import android.view.View;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface MapViewManagerDelegate extends ViewManagerWithGeneratedInterface {
    public void setCompassPosition(View view, ReadableMap value);
    /**
     * Receives -1 when the prop is cleared; other values are truncated from a JavaScript number.
     */
    public void setPreferredFramesPerSecond(View view, int value);
    public void setLogoPosition(View view, ReadableMap value);
    public void setTouchPitch(View view, boolean value);
    public void setDoubleTapZoom(View view, boolean value);
    public void setDoubleTapHoldZoom(View view, boolean value);
    public void setAttributionPosition(View view, ReadableMap value);
    public void setScaleBar(View view, boolean value);
    public void setAttribution(View view, boolean value);
    public void setLogo(View view, boolean value);
    /**
     * A Dynamic, since the light prop is passed on without conversion.
     */
    public void setLight(View view, Dynamic value);
    /**
     * Receives null when the style prop is cleared.
     */
    public void setMapStyle(View view, String value);
    public void setTouchZoom(View view, boolean value);
    public void setContentInset(View view, ReadableMap value);
    public void setCompass(View view, boolean value);
    /**
     * Boxed Integer, matching what ColorPropConverter returns for the color prop.
     */
    public void setTintColor(View view, Integer value);
    public void setTouchRotate(View view, boolean value);
    public void setDragPan(View view, boolean value);
    public void setCompassHiddenFacingNorth(View view, boolean value);
    public void setScaleBarPosition(View view, ReadableMap value);
}
