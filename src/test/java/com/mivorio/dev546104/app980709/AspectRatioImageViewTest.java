/*
 * Robolectric tests of how AspectRatioImageView measures a 200 by 100 bitmap inside a box. The
 * helper measured builds the view in an activity from a flags attribute, gives it the bitmap and
 * measures it against an exact width and an at-most height. The cases check two things: the height
 * follows the width at the image's 2:1 ratio and shrinks to fit the box, and a parentId naming an
 * id no ancestor has leaves the size unchanged.
 */
package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private AspectRatioImageView measured(String flags, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.flags, flags).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A 200 by 100 bitmap, so every expected size keeps a 2:1 ratio.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void heightFollowsWidthAndBothFitInsideTheBox() {
        // Flags "1": the exact width 300 stays, and the height follows at 300 / 2 = 150, under the
        // 1000 limit.
        AspectRatioImageView byWidth = measured("1", 300, 1000);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        // Flags "3": width 400 would need height 200, over the limit of 100. Both sides shrink to
        // fit: height 100, width 100 × 2 = 200.
        AspectRatioImageView fitted = measured("3", 400, 100);
        assertEquals(200, fitted.getMeasuredWidth());
        assertEquals(100, fitted.getMeasuredHeight());
    }

    @Test
    public void aParentIdThatNoAncestorHasLeavesTheSizeUncapped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The widthRatio of 0.5 comes with a parentId that the frame does not carry; the expected
        // 300 by 150 equals the result without either attribute.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.flags, "1")
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view);
        activity.setContentView(frame);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
