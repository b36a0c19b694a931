/*
 * Setters called by SurfaceViewManager: three booleans that default to false and two strings that
 * may be null.
 */
package app.mapbox;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface SurfaceViewManagerDelegate extends ViewManagerWithGeneratedInterface {
    public void setOpaque(View view, boolean value);
    public void setAndroidWarmup(View view, boolean value);
    public void setPointerEvents(View view, String value);
    public void setDebug(View view, boolean value);
    public void setColorSpace(View view, String value);
}
