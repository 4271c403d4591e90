/*
 * Checks how AspectRatioImageView sizes itself from a 2:1 drawable under different measure specs,
 * scaling modes, and a width ratio tied to an ancestor by id. Each case builds a fresh view,
 * measures it once, and compares the measured size as text.
 */
package com.albetro.Hi1Music;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Measures a 200x100 drawable in a view with the given attributes inside an ancestor 400
     * wide, and returns "width x height".
     */
    private static String measure(String scaleBy, String widthRatio, int padding, int widthSpec, int heightSpec) {
        // aspectRatioViewId points at the id the ancestor below is given; the height ratio stays
        // 1.0 in every case.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScaleBy, scaleBy)
                        .addAttribute(R.attr.aspectRatioViewId, "@id/recycler")
                        .addAttribute(R.attr.aspectWidthRatio, widthRatio)
                        .addAttribute(R.attr.aspectHeightRatio, "1.0").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.setPadding(padding, 0, padding, 0);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The ancestor itself is never measured; only its layout params say 400.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(view);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesItselfFromTheDrawable() {
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int exactly150 = View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY);
        int atMost300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        // A width fixed at 300 leaves the height to the drawable's ratio: 300 * 100 / 200 = 150.
        assertEquals("300x150", measure("width", "1.0", 0, exactly300, atMost300));
        // A height fixed at 150 gives a width of 150 * 200 / 100 = 300.
        assertEquals("300x150", measure("height", "1.0", 0, atMost300, exactly150));
        // With both dimensions only capped at 300, the result is still the 2:1 ratio at full
        // width.
        assertEquals("300x150", measure("width|height", "1.0", 0, atMost300, atMost300));
        // The ancestor caps the content at 400 * 0.5 - 20 = 180 wide, so 180x90 plus the padding.
        assertEquals("200x90", measure("width|height", "0.5", 10, atMost300, atMost300));
    }
}
