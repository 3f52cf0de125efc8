/*
 * Sizes an image view so its content keeps the drawable's intrinsic proportions. The constructor
 * reads an adjust mode, an optional ancestor id and two ratios from XML attributes. onMeasure
 * first shrinks the available content box to a fraction of that ancestor's size. It then derives
 * one or both dimensions from the drawable and hands exact specs to ImageView. The attributes are
 * read once, so they stay fixed for the view's life.
 */
package com.talveno.lulu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  private final int parentId;
  private final boolean useHeightRatio;
  private final boolean useWidthRatio;
  private final double heightRatio;
  private final double widthRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    final TypedArray a =
        context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Bit 1: derive the height from the width, bit 2: derive the width from the height.
    int mask = a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0);
    useWidthRatio = (mask & 1) == 1;
    useHeightRatio = (mask & 2) == 2;
    // NO_ID means no ancestor limit; the ratios then have no effect.
    parentId = a.getResourceId(R.styleable.AspectRatioImageView_limitParentId, View.NO_ID);
    // Both ratios default to 1.0, and when both are 1.0 the ancestor limit is skipped even if an
    // id is set.
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthMeasureSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMeasureSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    final int widthMeasureSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightMeasureSpecSize = MeasureSpec.getSize(heightMeasureSpec);

    final int wPadding = getPaddingLeft() + getPaddingRight();
    final int hPadding = getPaddingTop() + getPaddingBottom();

    // The spec size is taken whatever its mode, and padding is removed so the arithmetic works on
    // the content area; padding is added back when the exact specs are built.
    double width = (double) MeasureSpec.getSize(widthMeasureSpec) - wPadding;
    double height = (double) MeasureSpec.getSize(heightMeasureSpec) - hPadding;

    // Limit the available size to a fraction of the size of the ancestor with the given id.
    if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      ViewParent p = getParent();
      View v;
      // Walks up the parents until one has the given id; the top of the tree (no parent, or the
      // window's root, which is not a View) ends the loop.
      while ((v = p instanceof View ? (View) p : null) != null) {
        if (v.getId() == parentId) {
          ViewGroup.LayoutParams parentLpa = v.getLayoutParams();
          if (parentLpa != null) {
            // An explicit positive layout size wins over the ancestor's last measured size.
            // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the measured value,
            // which may still be zero.
            double parentWidth = (parentLpa.width > 0) ? parentLpa.width : v.getMeasuredWidth();
            double widthRef = parentWidth * widthRatio - wPadding;
            double heightRef =
                (parentLpa.height > 0) ? parentLpa.height * heightRatio - hPadding :
                    v.getMeasuredHeight() * heightRatio - hPadding;
            // The limit only shrinks the size, and a non-positive reference leaves it alone.
            // Example: an ancestor 1000 px wide, widthRatio 0.5 and 20 px of padding give 480, so
            // a 700 px spec is cut to 480.
            if (widthRef > 0 && width > widthRef) {
              width = widthRef;
            }
            if (heightRef > 0 && height > heightRef) {
              height = heightRef;
            }
          }

          // The walk stops at the first ancestor with the id, even when that ancestor has no
          // layout params.
          break;
        } else {
          p = v.getParent();
        }
      }
    }

    final Drawable d = getDrawable();
    if (d != null) {
      // Fit-inside mode scales by the smaller factor so both sides fit. Example: a 200×100
      // drawable in a 480×600 box gives fx 2.4 and fy 6, so the factor is 2.4 and the result is
      // 480×240.
      if (useWidthRatio && useHeightRatio) {
        final double iw = (double) d.getIntrinsicWidth();
        final double ih = (double) d.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, and this check then falls back to
        // ImageView's own measuring.
        if (iw > 0 && ih > 0) {
          final double fx = Math.abs(width / iw);
          final double fy = Math.abs(height / ih);
          double factor = Math.min(fx, fy);
          // Adding .5 before the int cast rounds positive values to the nearest pixel.
          final double w = iw * factor + .5;
          final double h = ih * factor + .5;
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) w + wPadding, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec((int) h + hPadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (useWidthRatio) {
        final double iw = (double) d.getIntrinsicWidth();
        if (iw > 0) {
          // The width spec is kept and only the height is forced. Example: a 480 px box with a
          // 200×100 drawable gives 240.5, which is cast to 240 before the vertical padding is
          // added.
          final double h = width * d.getIntrinsicHeight() / iw + .5;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) h + hPadding,
                                                                        MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (useHeightRatio) {
        final double ih = (double) d.getIntrinsicHeight();
        if (ih > 0) {
          // This mirrors the width-driven case: the height spec is kept and the width is forced
          // from the drawable's proportions.
          final double w = height * d.getIntrinsicWidth() / ih + .5;
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) w + wPadding, MeasureSpec.EXACTLY),
                          heightMeasureSpec);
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
