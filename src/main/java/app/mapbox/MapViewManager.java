/*
 * Translates each map prop sent from React Native into a typed call on the wrapped manager, which
 * must implement MapViewManagerDelegate. Every case casts or unboxes the raw Object and
 * substitutes a default when it is null, so primitive setters never see null, while maps, strings
 * and the light value pass null through. Props without a case go to the base delegate, which
 * handles those shared by all views.
 */
package app.mapbox;

import android.view.View;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

@SuppressWarnings("unused")
public class MapViewManager extends BaseViewManagerDelegate {
    public MapViewManager(BaseViewManager<?, ?> manager) {
        super(manager);
    }
    @Override
    public void setProperty(View view, String property, Object value) {
        switch(property){
            case "compassPosition":
                ((MapViewManagerDelegate) this.mViewManager).setCompassPosition(view,(ReadableMap) value);
                break;
            case "preferredFramesPerSecond":
                ((MapViewManagerDelegate) this.mViewManager).setPreferredFramesPerSecond(view,value != null ? ((Double) value).intValue() : -1);
                break;
            case "logoPosition":
                ((MapViewManagerDelegate) this.mViewManager).setLogoPosition(view,(ReadableMap) value);
                break;
            case "touchPitch":
                ((MapViewManagerDelegate) this.mViewManager).setTouchPitch(view,value != null ? (boolean) value : true);
                break;
            case "doubleTapZoom":
                ((MapViewManagerDelegate) this.mViewManager).setDoubleTapZoom(view,value != null ? (boolean) value : true);
                break;
            case "doubleTapHoldZoom":
                ((MapViewManagerDelegate) this.mViewManager).setDoubleTapHoldZoom(view,value != null ? (boolean) value : true);
                break;
            case "attributionPosition":
                ((MapViewManagerDelegate) this.mViewManager).setAttributionPosition(view,(ReadableMap) value);
                break;
            case "scaleBar":
                ((MapViewManagerDelegate) this.mViewManager).setScaleBar(view,value != null ? (boolean) value : false);
                break;
            case "attribution":
                ((MapViewManagerDelegate) this.mViewManager).setAttribution(view,value != null ? (boolean) value : true);
                break;
            case "logo":
                ((MapViewManagerDelegate) this.mViewManager).setLogo(view,value != null ? (boolean) value : true);
                break;
            case "light":
                ((MapViewManagerDelegate) this.mViewManager).setLight(view,new DynamicFromObject(value));
                break;
            case "mapStyle":
                ((MapViewManagerDelegate) this.mViewManager).setMapStyle(view,value == null ? null : (String) value);
                break;
            case "touchZoom":
                ((MapViewManagerDelegate) this.mViewManager).setTouchZoom(view,value != null ? (boolean) value : true);
                break;
            case "contentInset":
                ((MapViewManagerDelegate) this.mViewManager).setContentInset(view,(ReadableMap) value);
                break;
            case "compass":
                ((MapViewManagerDelegate) this.mViewManager).setCompass(view,value != null ? (boolean) value : false);
                break;
            case "tintColor":
                ((MapViewManagerDelegate) this.mViewManager).setTintColor(view,ColorPropConverter.getColor(value, view.getContext()));
                break;
            case "touchRotate":
                ((MapViewManagerDelegate) this.mViewManager).setTouchRotate(view,value != null ? (boolean) value : true);
                break;
            case "dragPan":
                ((MapViewManagerDelegate) this.mViewManager).setDragPan(view,value != null ? (boolean) value : true);
                break;
            case "compassHiddenFacingNorth":
                ((MapViewManagerDelegate) this.mViewManager).setCompassHiddenFacingNorth(view,value != null ? (boolean) value : true);
                break;
            case "scaleBarPosition":
                ((MapViewManagerDelegate) this.mViewManager).setScaleBarPosition(view,(ReadableMap) value);
                break;
            default:
                super.setProperty(view, property, value);
        }
    }
}
