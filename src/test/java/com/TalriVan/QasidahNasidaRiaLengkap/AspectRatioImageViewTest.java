/*
 * Checks how AspectRatioImageView sizes itself from its drawable's 2:1 shape and from its
 * aspectFitMode, aspectReferenceView and aspectWidthRatio attributes. Each case builds a fresh
 * view holding a 200x100 ShapeDrawable, measures it under given specs and reads back the measured
 * size. The second case first puts the view in a FrameLayout so that the reference lookup finds an
 * ancestor.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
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
     * Context for the views; they are never attached to this activity's window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view showing a 200x100 drawable. */
    private AspectRatioImageView view(AttributeSet attrs) {
        // ShapeDrawable reports only the intrinsic size set here, giving the fixed 2:1 ratio that
        // all expected numbers below follow.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(drawable);
        return view;
    }

    private AspectRatioImageView measure(AttributeSet attrs, int widthSpec, int heightSpec) {
        AspectRatioImageView view = view(attrs);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    /**
     * Builds attributes with only aspectFitMode set, given in the flag's string form, e.g.
     * "width|height".
     */
    private static AttributeSet fit(String mode) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFitMode, mode).build();
    }

    @Test
    public void sizeFollowsTheDrawableAlongTheFitAxes() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);

        // The width is fixed at 300, so the height follows as 300 * 100 / 200 = 150, well inside
        // the 1000 cap.
        AspectRatioImageView width = measure(fit("width"), exactly300, atMost1000);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        // The height is fixed at 50, so the width is 50 * 200 / 100 = 100.
        AspectRatioImageView height = measure(fit("height"), atMost1000, MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(100, height.getMeasuredWidth());
        assertEquals(50, height.getMeasuredHeight());

        // The expected 200x100 keeps 2:1 inside both caps; a width of 400 would need a height of
        // 200, over the 100 cap.
        AspectRatioImageView both = measure(fit("width|height"), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void aReferenceAncestorCapsTheAvailableSize() {
        FrameLayout reference = new FrameLayout(activity);
        // Given R.id.list so that "@id/list" below resolves to this parent; it is never measured,
        // and the cap in the comment below uses the 1000 width from these layout params.
        reference.setId(R.id.list);
        reference.setLayoutParams(new ViewGroup.LayoutParams(1000, 500));
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFitMode, "width")
                .addAttribute(R.attr.aspectReferenceView, "@id/list")
                .addAttribute(R.attr.aspectWidthRatio, "0.5")
                .build();
        AspectRatioImageView view = view(attrs);
        // The 20 px of horizontal padding comes off the capped width before the ratio is applied.
        view.setPadding(10, 0, 10, 0);
        reference.addView(view);

        // Cap: 1000 * 0.5 - 20 padding = 480 of the 680 available, so the height is 480 / 2.
        view.measure(MeasureSpec.makeMeasureSpec(700, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // The width stays 700 because the spec is EXACTLY; only the height uses the capped 480.
        assertEquals(700, view.getMeasuredWidth());
        assertEquals(240, view.getMeasuredHeight());
    }
}
