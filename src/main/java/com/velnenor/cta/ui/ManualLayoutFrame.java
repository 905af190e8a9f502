/*
 * A frame that centres its first child horizontally, keeps its own width once it has been
 * measured, and holds the child's bottom edge in place between layouts, so a child that grows
 * extends upward. onConfigurationChanged clears both stored values, so the next measure and layout
 * pass works them out again.
 */
package com.velnenor.cta.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ManualLayoutFrame extends ViewGroup {
    private int mContentBottom;
    private int mWidth;

    public ManualLayoutFrame(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public void onConfigurationChanged() {
        mContentBottom = 0;
        mWidth = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After the first pass the stored width is used except under EXACTLY, and under AT_MOST it
        // can only shrink. For example, a stored 600 with AT_MOST 500 gives 500, and a later
        // AT_MOST 700 keeps 500.
        int width = this.mWidth;
        // If configuration changed, mWidth is 0, so onMeasure will update mWidth
        if (mWidth != 0) {
            // Once the width is known, keep measuring the frame at a fixed width
            switch (MeasureSpec.getMode(widthMeasureSpec)) {
                case MeasureSpec.EXACTLY:
                    width = MeasureSpec.getSize(widthMeasureSpec);
                    break;

                case MeasureSpec.AT_MOST:
                    width = Math.min(this.mWidth,
                            MeasureSpec.getSize(widthMeasureSpec));
                    break;
            }
            if (width != this.mWidth) {
                this.mWidth = width;
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(this.mWidth, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // On the first pass the width comes from the parent's spec unchanged and is recorded here.
        if (this.mWidth == 0) {
            this.mWidth = this.getMeasuredWidth();
        }

        this.measureChild(this.getChildAt(0), widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View container = this.getChildAt(0);

        // Keep the content bottom stable unless the content no longer fits above it
        if (this.mContentBottom == 0 || container.getMeasuredHeight() > this.mContentBottom) {
            // The bottom is placed where a vertically centred child would end. For example, a
            // 1000-high frame with a 400-high child gives 700, so the child spans 300 to 700; if
            // the child grows to 500 it spans 200 to 700.
            this.mContentBottom = (this.getMeasuredHeight() + container.getMeasuredHeight()) / 2;
        }

        // Center container
        int cLeft = (this.getMeasuredWidth() - container.getMeasuredWidth()) / 2;
        int cTop = this.mContentBottom - container.getMeasuredHeight();
        container.layout(cLeft, cTop, cLeft + container.getMeasuredWidth(), this.mContentBottom);
    }
}
