/*
 * Measures AspectRatioImageView under exact measure specs. adjustMode chooses which side is
 * derived from the image's 2:1 ratio. widthRatio and heightRatio cap the view at a share of the
 * ancestor named by limitParentId, and where no such ancestor is found only the mode applies.
 */
package com.talveno.lulu;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The view measures a 200x100 image by its attributes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogScreen.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView view(String mode, String widthRatio, String heightRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (mode != null) {
            attrs.addAttribute(R.attr.adjustMode, mode);
        }
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.limitParentId, "@id/recycler").addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        BitmapDrawable image = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // With the display's density as target, the drawable reports 100 as its intrinsic height,
        // which the first assertion relies on.
        image.setTargetDensity(context.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(image);
        return view;
    }

    private static String measure(View view, int width, int height) {
        // Both specs are EXACTLY, so any result other than the given width and height comes from
        // the view overriding them.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void followsTheImagesRatioByItsMode() {
        assertEquals(100, view("heightFromWidth", null, null).getDrawable().getIntrinsicHeight());
        // 300 wide at 2:1 gives 300 / 2 = 150 high, and the 900 offered is ignored.
        assertEquals("300x150", measure(view("heightFromWidth", null, null), 300, 900));
        // 150 high gives 150 * 2 = 300 wide.
        assertEquals("300x150", measure(view("widthFromHeight", null, null), 900, 150));
        // With both modes on a 300x300 square, the width stays and the height drops to 150.
        assertEquals("300x150", measure(view("heightFromWidth|widthFromHeight", null, null), 300, 300));
        // Without a mode, the exact specs are kept.
        assertEquals("120x200", measure(view(null, null, null), 120, 200));
    }

    @Test
    public void staysInsideItsShareOfTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(context);
        ancestor.addView(middle);
        AspectRatioImageView view = view("heightFromWidth|widthFromHeight", "0.5", "0.2");
        middle.addView(view);
        // The 400x400 ancestor caps the width at 0.5 * 400 = 200 and the height at 0.2 * 400 = 80.
        // At 2:1, 80 high gives 160 wide.
        assertEquals("160x80", measure(view, 300, 300));

        // In a window no ancestor has the id: the walk ends at the window's root.
        middle.removeView(view);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // Without the cap the result is the same as with both modes alone.
        assertEquals("300x150", measure(view, 300, 300));
    }
}
