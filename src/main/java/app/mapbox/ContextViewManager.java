/*
 * Dispatches the two context props to the wrapped manager, which must implement
 * ContextViewManagerDelegate, and hands every other prop to the base delegate.
 */
package app.mapbox;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

@SuppressWarnings("unused")
public class ContextViewManager extends BaseViewManagerDelegate {
    public ContextViewManager(BaseViewManager<?, ?> manager) {
        super(manager);
    }
    @Override
    public void setProperty(View view, String property, Object value) {
        switch(property){
            case "transparent":
                ((ContextViewManagerDelegate) this.mViewManager).setTransparent(view,value != null ? (boolean) value : false);
                break;
            case "contextId":
                ((ContextViewManagerDelegate) this.mViewManager).setContextId(view,value != null ? ((Double) value).intValue() : 0);
                break;
            default:
                super.setProperty(view, property, value);
        }
    }
}
