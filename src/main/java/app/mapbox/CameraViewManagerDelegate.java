/*
 * Setters the manager wrapped by CameraViewManager implements; each receives the target view and a
 * prop value already converted from its bridge form.
 */
package app.mapbox;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface CameraViewManagerDelegate extends ViewManagerWithGeneratedInterface {
    public void setInitialViewState(View view, ReadableMap value);
    public void setMaxBounds(View view, ReadableArray value);
    public void setStop(View view, ReadableMap value);
    /**
     * Receives -1 when the prop is cleared.
     */
    public void setMaxZoom(View view, double value);
    public void setMinZoom(View view, double value);
    public void setTrackUserLocation(View view, String value);
}
