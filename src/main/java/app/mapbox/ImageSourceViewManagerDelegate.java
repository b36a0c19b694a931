package app.mapbox;

import android.view.View;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.uimanager.p0_2;

/**
 * The setter always gets a Dynamic, even when the value inside is null.
 */
public interface ImageSourceViewManagerDelegate extends p0_2 {
    public void setImages(View view, Dynamic value);
}
