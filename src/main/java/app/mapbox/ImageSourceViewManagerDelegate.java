/*
 * Receives the images prop from ImageSourceViewManager as an unconverted Dynamic, whatever its
 * runtime type.
 */
package app.mapbox;

import android.view.View;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface ImageSourceViewManagerDelegate extends ViewManagerWithGeneratedInterface {
    public void setImages(View view, Dynamic value);
}
