/*
 * Sends the surface props to the wrapped manager, which must implement SurfaceViewManagerDelegate,
 * and leaves any other prop to the base delegate.
 */
package app.mapbox;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

@SuppressWarnings("unused")
public class SurfaceViewManager extends BaseViewManagerDelegate {
    public SurfaceViewManager(BaseViewManager<?, ?> manager) {
        super(manager);
    }
    @Override
    public void setProperty(View view, String property, Object value) {
        switch(property){
            case "opaque":
                ((SurfaceViewManagerDelegate) this.mViewManager).setOpaque(view,value != null ? (boolean) value : false);
                break;
            case "androidWarmup":
                ((SurfaceViewManagerDelegate) this.mViewManager).setAndroidWarmup(view,value != null ? (boolean) value : false);
                break;
            case "pointerEvents":
                ((SurfaceViewManagerDelegate) this.mViewManager).setPointerEvents(view,(String) value);
                break;
            case "debug":
                ((SurfaceViewManagerDelegate) this.mViewManager).setDebug(view,value != null ? (boolean) value : false);
                // debug, like opaque and androidWarmup, becomes false when null.
                break;
            case "colorSpace":
                ((SurfaceViewManagerDelegate) this.mViewManager).setColorSpace(view,value == null ? null : (String) value);
                break;
            default:
                super.setProperty(view, property, value);
        }
    }
}
