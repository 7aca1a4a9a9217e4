/*
 * Sizes an ImageView so its drawable keeps its own width-to-height ratio, fitting the width, the
 * height or both into the space the parent offers. The constructor reads the fit mode, an optional
 * ancestor id and two scale ratios from XML attributes once; onMeasure then uses them on every
 * pass. Available space is padding-free content space, optionally capped by the ancestor's size
 * times the ratios, and the drawable's intrinsic size turns that space into exact measure specs.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Scale factors applied to the reference view's size to get an upper bound for this view; if
     * both are 1.0 no bound is applied.
     */
    private final double heightRatio, widthRatio;
    private final boolean fitHeight, fitWidth;
    private final int referenceViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The fit mode is a bit mask: bit value 1 fits width, bit value 2 fits height, so 3 sets
        // both and the default 0 sets neither, which leaves measuring to ImageView.
        fitWidth = (ta.getInt(R.styleable.AspectRatioImageView_aspectFitMode, 0) & 1) == 1;
        fitHeight = (ta.getInt(R.styleable.AspectRatioImageView_aspectFitMode, 0) & 2) == 2;
        // -1 means no reference view, which skips the capping step in onMeasure.
        referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_aspectReferenceView, -1);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
        // All values are copied into final fields first, because the TypedArray must not be read
        // after recycle().
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content space excludes padding; padding is added back when the final exact specs are
        // built.
        double rvw = (double) MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double rvh = (double) MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (referenceViewId != -1) {
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                View referenceView = null;
                ViewParent parent = getParent();
                // Walk up the view ancestors looking for the reference view.
                while (parent instanceof View) {
                    View v = (View) parent;
                    if (v.getId() == referenceViewId) {
                        referenceView = v;
                        break;
                    } else {
                        parent = v.getParent();
                    }
                }
                // Only ancestors are searched, so an id that is not on the parent chain leaves the
                // space uncapped.
                if (referenceView != null) {
                    ViewGroup.LayoutParams params = referenceView.getLayoutParams();
                    if (params != null) {
                        // A positive layout size is used as is; MATCH_PARENT and WRAP_CONTENT are
                        // negative constants, so they fall back to the measured size. Example:
                        // width 1000, widthRatio 0.5, padding 20 gives a cap of 480.
                        double divisorWidth = params.width > 0 ? params.width : referenceView.getMeasuredWidth();
                        divisorWidth = divisorWidth * widthRatio - horizontalPadding;
                        double divisorHeight = params.height > 0 ? params.height : referenceView.getMeasuredHeight();
                        divisorHeight = divisorHeight * heightRatio - verticalPadding;

                        // A non-positive cap leaves that dimension as is; otherwise the smaller
                        // value wins, e.g. rvw 700 with cap 480 becomes 480.
                        rvw = (divisorWidth > 0.0 ? (rvw > divisorWidth ? divisorWidth : rvw) : rvw);
                        rvh = (divisorHeight > 0.0 ? (rvh > divisorHeight ? divisorHeight : rvh) : rvh);
                    }
                }
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fitWidth && fitHeight) {
                final double w = drawable.getIntrinsicWidth();
                final double h = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall through to the
                // default measure.
                if (w > 0.0 && h > 0.0) {
                    final double rw = Math.abs(rvw / w);
                    final double rh = Math.abs(rvh / h);
                    // The smaller scale keeps the image inside both bounds. Example: drawable
                    // 200x100, space 480x300 gives rw 2.4 and rh 3, so r is 2.4 and the content is
                    // 480x240 before padding; adding 0.5 rounds to nearest.
                    final double r = Math.min(rw, rh);
                    final int fw = (int) (w * r + 0.5) + horizontalPadding;
                    final int fh = (int) (h * r + 0.5) + verticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(fw, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(fh, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                final double w = drawable.getIntrinsicWidth();
                if (w > 0.0) {
                    // Height follows from the width: space 480 wide with a 200x100 drawable gives
                    // 240 plus vertical padding; the width spec is passed through unchanged.
                    final int fh = (int) (0.5 + rvw * drawable.getIntrinsicHeight() / w) + verticalPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(fh, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                final double h = drawable.getIntrinsicHeight();
                if (h > 0.0) {
                    // Height is kept and width follows from it, the mirror image of the width-fit
                    // case.
                    final int fw = (int) (0.5 + rvh * drawable.getIntrinsicWidth() / h) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(fw, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
