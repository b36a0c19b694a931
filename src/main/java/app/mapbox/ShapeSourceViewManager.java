/*
 * Decodes each shape source prop into the type its setter on the wrapped
 * ShapeSourceViewManagerDelegate expects and hands unknown props to the base delegate. Integer
 * props come from JavaScript numbers that arrive as Double, are truncated and fall back to -1 when
 * null. Booleans fall back to false, while strings and the hitbox map stay null when cleared.
 */
package app.mapbox;

import android.view.View;

import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

@SuppressWarnings("unused")
public class ShapeSourceViewManager extends BaseViewManagerDelegate {
    public ShapeSourceViewManager(BaseViewManager<?, ?> manager) {
        super(manager);
    }
    @Override
    public void setProperty(View view, String property, Object value) {
        switch(property){
            case "clusterProperties":
                ((ShapeSourceViewManagerDelegate) this.mViewManager).setClusterProperties(view,new DynamicFromObject(value));
                break;
            case "clusterRadius":
                ((ShapeSourceViewManagerDelegate) this.mViewManager).setClusterRadius(view,value != null ? ((Double) value).intValue() : -1);
                break;
            case "buffer":
                ((ShapeSourceViewManagerDelegate) this.mViewManager).setBuffer(view,value != null ? ((Double) value).intValue() : -1);
                break;
            case "hitbox":
                ((ShapeSourceViewManagerDelegate) this.mViewManager).setHitbox(view,(ReadableMap) value);
                break;
            case "id":
                ((ShapeSourceViewManagerDelegate) this.mViewManager).setId(view,value != null ? (String) value : null);
                break;
            case "data":
                ((ShapeSourceViewManagerDelegate) this.mViewManager).setData(view,value != null ? (String) value : null);
                break;
            case "clusterMinPoints":
                ((ShapeSourceViewManagerDelegate) this.mViewManager).setClusterMinPoints(view,value != null ? ((Double) value).intValue() : -1);
                break;
            case "hasOnPress":
                ((ShapeSourceViewManagerDelegate) this.mViewManager).setHasOnPress(view,value != null ? (boolean) value : false);
                break;
            case "maxzoom":
                ((ShapeSourceViewManagerDelegate) this.mViewManager).setMaxzoom(view,value != null ? ((Double) value).intValue() : -1);
                break;
            case "cluster":
                ((ShapeSourceViewManagerDelegate) this.mViewManager).setCluster(view,value != null ? (boolean) value : false);
                break;
            case "tolerance":
                ((ShapeSourceViewManagerDelegate) this.mViewManager).setTolerance(view,value != null ? (double) value : (double) -1);
                break;
            case "lineMetrics":
                ((ShapeSourceViewManagerDelegate) this.mViewManager).setLineMetrics(view,value != null ? (boolean) value : false);
                break;
            case "clusterMaxZoom":
                ((ShapeSourceViewManagerDelegate) this.mViewManager).setClusterMaxZoom(view,value != null ? ((Double) value).intValue() : -1);
                break;
            default:
                super.setProperty(view, property, value);
        }
    }
}
