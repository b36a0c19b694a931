/*
 * Setters a tab bar view manager implements, each taking the target view and one already typed
 * prop value.
 */
package app.mapbox;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface TabBarManagerDelegate extends ViewManagerWithGeneratedInterface {
    /**
     * A boxed Integer, so the color can be passed as null.
     */
    public void setNativeContainerBackgroundColor(View view, Integer value);
    public void setTabBarRespectsIMEInsets(View view, boolean value);
    public void setRejectStaleNavStateUpdates(View view, boolean value);
    public void setColorScheme(View view, String value);
    public void setTabBarHidden(View view, boolean value);
    public void setNavStateRequest(View view, ReadableMap value);
}
