/*
 * Setters the manager wrapped by ShapeSourceViewManager implements; each receives the target view
 * and one converted prop value.
 */
package app.mapbox;

import android.view.View;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface ShapeSourceViewManagerDelegate extends ViewManagerWithGeneratedInterface {
    /**
     * Receives the raw prop wrapped as a Dynamic.
     */
    public void setClusterProperties(View view, Dynamic value);
    /**
     * Integer setters here receive -1 when their prop is cleared.
     */
    public void setClusterRadius(View view, int value);
    public void setBuffer(View view, int value);
    public void setHitbox(View view, ReadableMap value);
    public void setId(View view, String value);
    public void setData(View view, String value);
    public void setClusterMinPoints(View view, int value);
    public void setHasOnPress(View view, boolean value);
    public void setMaxzoom(View view, int value);
    public void setCluster(View view, boolean value);
    /**
     * The only fractional numeric setter; it also receives -1 for a cleared prop.
     */
    public void setTolerance(View view, double value);
    public void setLineMetrics(View view, boolean value);
    public void setClusterMaxZoom(View view, int value);
}
