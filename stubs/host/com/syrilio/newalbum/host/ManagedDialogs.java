package com.syrilio.newalbum.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * STAND-IN (host, test class path) for the phone's managed dialogs, registered in
 * robolectric.properties. Robolectric's ShadowActivity keeps showDialog's dialogs in a
 * map of its own: it prepares a dialog only when creating it, and neither saves, restores nor
 * dismisses them when the screen is re-created. Here the framework's own code runs:
 * onPrepareDialog on every showDialog, dialogs saved with the screen's state, re-created and
 * prepared on restore, dismissed on destroy.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity real;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, real).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, real).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, real).removeDialog(id);
    }
}

@ForType(Activity.class)
interface ActivityDialogs {
    @Direct
    boolean showDialog(int id, Bundle args);

    @Direct
    void dismissDialog(int id);

    @Direct
    void removeDialog(int id);
}
