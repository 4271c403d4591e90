/*
 * Gives every screen the same creation sequence. The subclass's setContentView fills the window
 * first. Then a view with id toolbar, if present and enabled, becomes the action bar, with an up
 * arrow when the screen has a parent. After creation, onPostCreate reads the primary colour and
 * the toolbar theme's foreground colour and passes both to onToolbarSwatchReady. A message posted
 * to the main loop calls onDelayedAdLoad on a later turn. Subclasses answer the abstract
 * questions, and pressing the up arrow simply finishes the screen.
 */
package com.albetro.Hi1Music;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: lays out the content, sets up the toolbar and hands its colours to
 * the screen, and offers the hooks each screen fills.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentHelper {

        /**
         * A screen has a parent when it stands in its parent class list after the first entry,
         * which is the app's root screen. The style names the look of the up button.
         */
        public boolean canReachParent(AndromoActivity activity, String style) {
            // Strips the package name and its dot, so com.albetro.Hi1Music.Foo becomes Foo; the
            // parent class list is matched in this short form.
            String name = activity.getClass().getName().substring(activity.getPackageName().length() + 1);
            // indexOf gives -1 when the name is absent and 0 for the root entry, so neither case
            // counts as having a parent.
            return Arrays.asList(activity.getParentClassNamesArray()).indexOf(name) > 0;
        }
    }

    private Toolbar toolbar;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // The up arrow is shown only when isParentReachable is true; onOptionsItemSelected
            // handles its press.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posted rather than called directly, so ad loading waits until onCreate and the rest of
        // the current message have finished; the isFinishing check skips it for a screen that was
        // closed in the meantime.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * The toolbar's colours are handed on once the screen has set up its views.
     */
    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        if (isToolbarEnabled() && toolbar != null) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
                    ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, ThemeUtils.getAttrResId(this,
                            R.attr.toolbar_theme))));
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /**
     * Called once the toolbar is set up, with its background and foreground colours.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes this screen, which returns to whatever lies below it in the back
        // stack rather than launching the parent; a screen without a parent passes the press to
        // the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
