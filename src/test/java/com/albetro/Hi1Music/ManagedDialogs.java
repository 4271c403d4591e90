/*
 * Each dialog call is routed through a reflector proxy whose methods are marked Direct. Those
 * methods invoke Activity's own code on the real object instead of re-entering this shadow, so
 * managed dialogs are created, prepared and removed the way the framework does it.
 */
package com.albetro.Hi1Music;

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
 * Robolectric's activity shadow keeps managed dialogs apart from the activity: it prepares a dialog
 * only when it creates it, removeDialog leaves it showing, and a recreate drops it. This shadow
 * hands the calls to Android's own code instead. It is named in robolectric.properties: a shadow of
 * Activity named in one test's Config alone is not seen by activities of a reused sandbox.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    /**
     * Robolectric injects the activity this shadow belongs to, and every proxy is built on it.
     */
    @RealObject
    private Activity activity;

    @Implementation
    protected void showDialog(int id) {
        reflector(Real.class, activity).showDialog(id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, activity).removeDialog(id);
    }

    /**
     * Direct on each method makes the call skip shadow interception; without it the calls would
     * come straight back into the Implementation methods above.
     */
    @ForType(Activity.class)
    interface Real {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
