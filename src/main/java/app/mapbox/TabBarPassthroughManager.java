package app.mapbox;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

// Has no props of its own; every prop goes to the base delegate.
@SuppressWarnings("unused")
public class TabBarPassthroughManager extends BaseViewManagerDelegate {
    /**
     * The base delegate keeps this manager and uses it for the common view props.
     */
    public TabBarPassthroughManager(BaseViewManager<?, ?> manager) {
        super(manager);
    }
    /**
     * This override only calls super, so behaviour matches the base delegate exactly.
     */
    @Override
    public void setProperty(View view, String property, Object value) {
        super.setProperty(view, property, value);
    }
}
