/*
 * Setters called by ContextViewManager with a plain boolean and an int that default to false and
 * 0.
 */
package app.mapbox;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface ContextViewManagerDelegate extends ViewManagerWithGeneratedInterface {
    public void setTransparent(View view, boolean value);
    public void setContextId(View view, int value);
}
