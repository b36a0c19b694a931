/*
 * Passes the name prop to the wrapped NamedViewManagerDelegate and every other prop to the base
 * delegate.
 */
package app.mapbox;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

@SuppressWarnings("unused")
public class NamedViewManager extends BaseViewManagerDelegate {
    public NamedViewManager(BaseViewManager<?, ?> manager) {
        super(manager);
    }
    @Override
    public void setProperty(View view, String property, Object value) {
        switch(property){
            case "name":
                ((NamedViewManagerDelegate) this.mViewManager).setName(view,value == null ? "" : (String) value);
                break;
            default:
                super.setProperty(view, property, value);
        }
    }
}
