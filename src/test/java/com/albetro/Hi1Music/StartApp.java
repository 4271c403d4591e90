/*
 * Starts the app from its launcher entry, the way a launcher would, and prints a text snapshot of
 * the screen. The launcher activity is found through the package manager, built and set up, and
 * ServiceHost.settle lets started services and posted work finish before the snapshot. screen() is
 * also used by RingtoneTest, which relies on it to lay out the track list.
 */
package com.albetro.Hi1Music;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as its launcher would, under Robolectric with the app's services hosted by
 * ServiceHost, and prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Limited to the app's own package, so only its launcher activities are returned.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first launcher activity is taken; if the app had none, get(0) would throw.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // Made explicit, so the activity receives the same intent it would get from a launcher.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class),
                main).setup().get();
        ServiceHost.settle();
        System.out.println(screen(activity));
    }

    /**
     * The toolbar title, a line per row of the track list (the current one marked with >), and
     * the player bar's title and times.
     */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("[").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append("]\n");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measured and laid out at a fixed 480 by 800 px so the rows exist as child views; only
        // rows that fit are created, so a long list prints only its first screenful.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int n = 0; n < list.getChildCount(); n++) {
            View row = list.getChildAt(n);
            // The marker takes three characters either way, so titles line up: " > B" for the
            // current row, "   A" for the others.
            out.append(row.findViewById(R.id.playing_indicator).getVisibility() == View.VISIBLE ? " > " : "   ")
                    .append(((TextView) row.findViewById(R.id.item_title)).getText()).append("\n");
        }
        out.append("--\n").append(text(activity, R.id.track_title)).append("\n")
                .append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total))
                .append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "  [play]" : "")
                .append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "  [pause]" : "");
        return out.toString();
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
