package com.dorsara.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that shrinks one side to keep a set width/height ratio inside the space the parent
 * offers.
 */
public final class AspectFrameLayout extends FrameLayout {
    private static final String TAG = "AFL";
    private double mTargetAspect = -1.0;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set the desired aspect ratio.  The value is width / height.
     */
    public void setAspectRatio(double aspectRatio) {
        // Zero is accepted and leaves the layout unconstrained, since onMeasure only applies
        // ratios above 0.
        if (aspectRatio < 0) {
            throw new IllegalArgumentException();
        }
        // Skips the layout pass when the ratio has not changed.
        if (mTargetAspect != aspectRatio) {
            mTargetAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Target aspect ratio will be < 0 if it hasn't been set yet.  In that case, just use the
        // whole parent layout.
        if (mTargetAspect > 0) {
            int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
            int initialHeight = MeasureSpec.getSize(heightMeasureSpec);

            // padding
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            // The ratio applies to the content area, so padding is removed first and added back
            // after.
            initialWidth -= horizontalPadding;
            initialHeight -= verticalPadding;

            // Zero content height yields Infinity, so aspectDifference becomes -1 and the width is
            // set to 0.
            final double viewAspectRatio = (double) initialWidth / initialHeight;
            // Example: target 16/9 (1.78) in a 1000x1000 area gives 0.78 > 0, so height becomes
            // 562 and width stays 1000.
            final double aspectDifference = mTargetAspect / viewAspectRatio - 1;

            if (Math.abs(aspectDifference) < 0.01) {
                // Already close enough; leave the size alone so rounding errors don't
                // flip between "fill" and "fit".
            } else {
                if (aspectDifference > 0) {
                    // limited by narrow width; reduce height
                    initialHeight = (int) (initialWidth / mTargetAspect);
                } else {
                    // limited by short height; restrict width
                    initialWidth = (int) (initialHeight * mTargetAspect);
                }

                // Padding
                initialWidth += horizontalPadding;
                initialHeight += verticalPadding;

                // EXACTLY forces the children to the computed size rather than treating it as a
                // maximum.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(initialWidth, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(initialHeight, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
