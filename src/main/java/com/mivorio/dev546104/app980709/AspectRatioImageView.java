/*
 * Image view that sizes itself from its drawable's aspect ratio while being measured. The
 * constructor reads a flags bitmask, an optional ancestor id and width and height ratios from
 * layout attributes. onMeasure first shrinks the available space to a fraction of that ancestor.
 * Then, depending on the flag bits, it derives one dimension or both from the drawable's intrinsic
 * size and hands exact specs to ImageView. With no drawable, no flag bit, or a non-positive
 * intrinsic size on the side it uses, it falls back to plain ImageView measuring.
 */
package com.mivorio.dev546104.app980709;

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
     * Bit 1 of the flags attribute; bit 2 sets matchHeight. A value of 3 sets both, which makes
     * onMeasure fit the whole drawable inside the available box.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Id of the ancestor whose size caps the available space; the default of -1 turns the cap off.
     */
    private final int parentId;
    /**
     * Fractions of that ancestor's width and height, both defaulting to 1.0; while both stay 1.0
     * the ancestor is never looked up.
     */
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        this.matchWidth = (array.getInt(R.styleable.AspectRatioImageView_flags, 0) & 1) == 1;
        this.matchHeight = (array.getInt(R.styleable.AspectRatioImageView_flags, 0) & 2) == 2;
        this.parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = (double) array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = (double) array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

        // Content space leaves out padding; each branch below adds the padding back after scaling,
        // so the size it reports includes padding.
        double viewWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - paddingWidth);
        double viewHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - paddingHeight);

        // Limit the available size to a fraction of the ancestor view with the configured id
        if (this.parentId != -1 && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            // Walk up the ancestors until one has parentId; the first match ends the walk whether
            // or not it has layout params.
            ViewParent p = this.getParent();
            while (p instanceof View) {
                View pv = (View) p;
                if (pv != null && pv.getId() == this.parentId) {
                    ViewGroup.LayoutParams params = pv.getLayoutParams();
                    if (params != null) {
                        // A positive layout width wins over the measured width, because
                        // MATCH_PARENT and WRAP_CONTENT are negative constants. For example, a
                        // 1000 px ancestor with widthRatio 0.5 and 20 px horizontal padding gives
                        // rw = 480.
                        double pw = (double) (params.width > 0 ? params.width : pv.getMeasuredWidth());
                        double ph;
                        double rw = pw * this.widthRatio - (double) paddingWidth;
                        double rh;
                        if (params.height > 0) {
                            rh = ((double) params.height) * this.heightRatio - (double) paddingHeight;
                        } else {
                            ph = (double) pv.getMeasuredHeight();
                            rh = ph * this.heightRatio - (double) paddingHeight;
                        }
                        // The cap only shrinks the space, and it is ignored when the computed
                        // limit is zero or negative.
                        if (rw > 0.0d && viewWidth > rw) {
                            viewWidth = rw;
                        }
                        if (rh > 0.0d && viewHeight > rh) {
                            viewHeight = rh;
                        }
                    }
                    break;
                }
                p = pv.getParent();
            }
        }


        final Drawable d = this.getDrawable();


        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Both flags: one scale fits the whole drawable inside the box. A 200x100 drawable in a
        // 300x300 content area gets scale = min(1.5, 3.0) = 1.5, so it measures 300x150 plus
        // padding.
        if (this.matchWidth && this.matchHeight) {
            final double intrinsicWidth = (double) d.getIntrinsicWidth();
            final double intrinsicHeight = (double) d.getIntrinsicHeight();
            if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            final double scale = Math.min(Math.abs(viewWidth / intrinsicWidth), Math.abs(viewHeight / intrinsicHeight));
            // Adding 0.5 before the int cast rounds a non-negative product to the nearest pixel.
            final int offsetWidth = (int) ((intrinsicWidth * scale) + 0d + 0.5) + paddingWidth;
            final int offsetHeight = (int) ((intrinsicHeight * scale) + 0d + 0.5) + paddingHeight;
            super.onMeasure(MeasureSpec.makeMeasureSpec(offsetWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(offsetHeight, MeasureSpec.EXACTLY));
        } else if (this.matchWidth) {
            // Width flag only: the width spec passes through unchanged and the height follows the
            // ratio. A 200x100 drawable at 300 px content width gets 100*300/200 = 150 plus
            // vertical padding.
            final double intrinsicWidth = (double) d.getIntrinsicWidth();
            if (intrinsicWidth <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            final double intrinsicHeight = (double) d.getIntrinsicHeight();
            final int offsetHeight = (int) (((intrinsicHeight * viewWidth) / intrinsicWidth) + 0d + 0.5) + paddingHeight;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(offsetHeight, MeasureSpec.EXACTLY));
        } else if (this.matchHeight) {
            // Height flag only: the mirror case, keeping the height spec and deriving the width
            // from the content height.
            final double intrinsicHeight = (double) d.getIntrinsicHeight();
            if (intrinsicHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            final double intrinsicWidth = (double) d.getIntrinsicWidth();
            final int offsetWidth = (int) (((intrinsicWidth * viewHeight) / intrinsicHeight) + 0d + 0.5) + paddingWidth;
            super.onMeasure(MeasureSpec.makeMeasureSpec(offsetWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
