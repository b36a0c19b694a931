package app.mapbox;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

// Has no props of its own; every prop goes to the base delegate.
@SuppressWarnings("unused")
public class NavStatePassthroughManager extends BaseViewManagerDelegate {
    public NavStatePassthroughManager(BaseViewManager<?, ?> manager) {
        super(manager);
    }
    /**
     * Only forwards to super; every prop, known or not, is handled by the base delegate.
     */
    @Override
    public void setProperty(View view, String property, Object value) {
        super.setProperty(view, property, value);
    }
}
