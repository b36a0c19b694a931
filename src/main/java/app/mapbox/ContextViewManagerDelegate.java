package app.mapbox;

import android.view.View;

import com.facebook.react.uimanager.p0_2;

/**
 * contextId arrives truncated, and an unset prop looks the same as an explicit 0.
 */
public interface ContextViewManagerDelegate extends p0_2 {
    public void setTransparent(View view, boolean value);
    public void setContextId(View view, int value);
}
