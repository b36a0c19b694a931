package app.mapbox;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

// Has no props of its own; every prop goes to the base delegate.
@SuppressWarnings("unused")
public class ShapeSourcePassthroughManager extends BaseViewManagerDelegate {
    public ShapeSourcePassthroughManager(BaseViewManager<?, ?> manager) {
        super(manager);
    }
    /**
     * Forwards every prop unchanged; this view gets only the props the base delegate already
     * handles.
     */
    @Override
    public void setProperty(View view, String property, Object value) {
        super.setProperty(view, property, value);
    }
}
