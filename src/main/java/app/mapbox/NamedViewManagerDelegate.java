package app.mapbox;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

/**
 * The name arrives as "" when the prop is unset or cleared to null.
 */
public interface NamedViewManagerDelegate extends ViewManagerWithGeneratedInterface {
    public void setName(View view, String value);
}
