/*
 * Checks how AspectRatioImageView sizes itself under exact measure specs. One helper builds the
 * view from attributes inside a parent that is 1000 wide and carries the id the reference
 * attribute names. The first test traces each adjust mode through the padding and the drawable's
 * 2:1 ratio; the second checks a reference id that no view in the tree has.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * @return Measured width and height of a view with a 200x100 drawable and padding 10, in a
     * parent 1000 wide that it may reference
     */
    private static int[] measure(String adjust, String widthRatio, int width, int height) {
        // Attributes are added only when given, so a null argument tests the view's default for
        // that attribute.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (adjust != null) {
            attrs.addAttribute(R.attr.adjust, adjust);
        }
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.referenceView, "@id/tracks").addAttribute(R.attr.widthRatio, widthRatio);
        }
        FrameLayout parent = new FrameLayout(Host.app());
        // The parent takes the id that referenceView names, which makes it the reference view.
        parent.setId(R.id.tracks);
        parent.setLayoutParams(new ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.MATCH_PARENT));
        AspectRatioImageView view = new AspectRatioImageView(Host.app(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.setPadding(10, 10, 10, 10);
        parent.addView(view);
        // Both specs are EXACTLY, so any size that differs from the one passed in comes from the
        // view's own aspect-ratio rule.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void measuresToTheDrawablesAspectRatio() {
        // 600x400 bounds: fit ratios 3 and 4, the smaller wins
        assertEquals(620, measure("both", null, 620, 420)[0]);
        // A scale of 3 gives 600x300 of content, which is 320 tall once padding is added back.
        assertEquals(320, measure("both", null, 620, 420)[1]);
        // 480 wide keeps 2:1
        assertEquals(260, measure("width", null, 500, 900)[1]);
        // Here the height drives the width: 420 less padding is 400, twice that is 800, and
        // padding brings it to 820.
        assertEquals(820, measure("height", null, 300, 420)[0]);
        // half of the 1000 wide reference, less padding, bounds the width
        assertEquals(260, measure("width", "0.5", 740, 900)[1]);
        // With no adjust attribute the exact 300 height stands; the 280 of content width is
        // already under the 480 limit.
        assertEquals(300, measure(null, "0.5", 300, 300)[1]);
    }

    @Test
    public void aReferenceViewMissingUpToTheWindowIsIgnored() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity's tree has no view with that id, so the ratio has no reference and the
        // exact 300 width is kept.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.referenceView, "@id/tracks").addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
    }
}
