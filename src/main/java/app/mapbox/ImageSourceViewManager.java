/*
 * Forwards the images prop to the wrapped ImageSourceViewManagerDelegate and leaves every other
 * prop to the base delegate.
 */
package app.mapbox;

import android.view.View;

import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

@SuppressWarnings("unused")
public class ImageSourceViewManager extends BaseViewManagerDelegate {
    public ImageSourceViewManager(BaseViewManager<?, ?> manager) {
        super(manager);
    }
    @Override
    public void setProperty(View view, String property, Object value) {
        switch(property){
            case "images":
                ((ImageSourceViewManagerDelegate) this.mViewManager).setImages(view,new DynamicFromObject(value));
                break;
            default:
                super.setProperty(view, property, value);
        }
    }
}
