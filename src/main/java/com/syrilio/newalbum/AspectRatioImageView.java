/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio, with limits read from XML
 * attributes in the constructor and applied in onMeasure. The aspect_adjust flags choose whether
 * height, width or both are derived from the drawable's intrinsic size. The available space can
 * first be capped at a fraction of a named ancestor's size. Whenever a dimension is derived, the
 * result goes to ImageView.onMeasure as an EXACTLY spec with padding added back.
 */
package com.syrilio.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 of aspect_adjust, so a value of 1 or 3 turns it on.
     */
    private final boolean adjustHeight;
    /**
     * Set from bit 2 of aspect_adjust, so a value of 2 or 3 turns it on.
     */
    private final boolean adjustWidth;
    /**
     * Id of the ancestor whose size caps the available space; -1 means no ancestor is used.
     */
    private final int parentId;
    private final double heightRatio;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Both flags read the same integer, so a value of 3 sets both and makes onMeasure fit the
        // drawable inside both bounds.
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspect_adjust, 0) & 1) == 1;
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspect_adjust, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspect_parentId, -1);
        // With both ratios at their default of 1.0 the ancestor walk is skipped, even when
        // parentId is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspect_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspect_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content space is the spec size minus padding; padding is added back when the final spec
        // is built.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Limit the available size to a fraction of the ancestor with the given id
        if ((parentId != -1) && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View ancestor = getParent() instanceof View ? (View) getParent() : null;
            while (ancestor != null) {
                if (ancestor.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
                    if (layoutParams != null) {
                        double newMaxWidth = 0.0;
                        // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's last measured width is used instead.
                        if (layoutParams.width > 0) {
                            newMaxWidth = layoutParams.width * widthRatio - horizontalPadding;
                        } else {
                            newMaxWidth = ancestor.getMeasuredWidth() * widthRatio - horizontalPadding;
                        }
                        double newMaxHeight = 0.0;
                        if (layoutParams.height > 0) {
                            newMaxHeight = layoutParams.height * heightRatio - verticalPadding;
                        } else {
                            newMaxHeight = ancestor.getMeasuredHeight() * heightRatio - verticalPadding;
                        }

                        // The cap only ever narrows. A zero or negative result, such as from an
                        // ancestor not yet measured, is ignored. Example: layout width 600,
                        // widthRatio 0.5, padding 20 gives 280, replacing a maxWidth of 480.
                        if (newMaxWidth > 0 && maxWidth > newMaxWidth) {
                            maxWidth = newMaxWidth;
                        }
                        if (newMaxHeight > 0 && maxHeight > newMaxHeight) {
                            maxHeight = newMaxHeight;
                        }
                    }
                    
                    // The first ancestor with a matching id ends the walk, even when it has no
                    // layout params.
                    break;
                }
                
                // The walk ends at the window's root, whose parent is not a view.
                ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            // Scales by the smaller ratio so the drawable fits both bounds. Example: drawable
            // 200x100 in 400x400 gives rw 2 and rh 4, so ratio 2 and a size of 400x200 plus
            // padding.
            if ((adjustHeight && adjustWidth)) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                if (dw > 0 && dh > 0) {
                    double rw = maxWidth / dw;
                    rw = Math.abs(rw);
                    double rh = maxHeight / dh;
                    rh = Math.abs(rh);
                    double ratio = Math.min(rw, rh);
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dw * ratio + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (dh * ratio + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    // A drawable with no intrinsic size, such as a colour, has nothing to scale
                    // from, so the incoming specs are used as they are.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double dw = d.getIntrinsicWidth();
                if (dw > 0) {
                    double dh = d.getIntrinsicHeight();
                    // The width spec passes through unchanged and only the height is derived.
                    // Example: maxWidth 300 with a 400x200 drawable gives 150 plus vertical
                    // padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (maxWidth * dh / dw + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double dh = d.getIntrinsicHeight();
                if (dh > 0) {
                    double dw = d.getIntrinsicWidth();
                    // Mirrors the height case: maxHeight 150 with a 400x200 drawable gives a width
                    // of 300 plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (maxHeight * dw / dh + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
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
