/*
 * Routes each camera prop arriving from React Native to the matching setter on the wrapped
 * manager, which must implement CameraViewManagerDelegate. Each raw Object is converted into the
 * setter's type first, and props without a case go to the base delegate.
 */
package app.mapbox;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

@SuppressWarnings("unused")
public class CameraViewManager extends BaseViewManagerDelegate {
    public CameraViewManager(BaseViewManager<?, ?> manager) {
        super(manager);
    }
    @Override
    public void setProperty(View view, String property, Object value) {
        switch(property){
            case "initialViewState":
                ((CameraViewManagerDelegate) this.mViewManager).setInitialViewState(view,(ReadableMap) value);
                break;
            case "maxBounds":
                ((CameraViewManagerDelegate) this.mViewManager).setMaxBounds(view,(ReadableArray) value);
                break;
            case "stop":
                ((CameraViewManagerDelegate) this.mViewManager).setStop(view,(ReadableMap) value);
                break;
            case "maxZoom":
                ((CameraViewManagerDelegate) this.mViewManager).setMaxZoom(view,value != null ? (double) value : (double) -1);
                break;
            case "minZoom":
                ((CameraViewManagerDelegate) this.mViewManager).setMinZoom(view,value != null ? (double) value : (double) -1);
                break;
            case "trackUserLocation":
                ((CameraViewManagerDelegate) this.mViewManager).setTrackUserLocation(view,(String) value);
                break;
            default:
                super.setProperty(view, property, value);
        }
    }
}
