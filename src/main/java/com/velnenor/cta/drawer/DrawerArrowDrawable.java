/*
 * Draws the action bar drawer indicator as one stroked Path rebuilt on each draw call. Sizes are
 * converted from dp to pixels once in the constructor. mProgress, set from outside through
 * setProgress, picks the shape by linear interpolation of every bar end. The path is built around
 * the origin, and draw moves it to the bounds' center and mirrors it for right-to-left layouts.
 */
package com.velnenor.cta.drawer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Drawer indicator for the action bar: three bars (the "hamburger") that turn into a back arrow
 * as the progress goes from 0 (drawer closed) to 1 (drawer open). Each bar end moves in a straight
 * line between its two shapes. The arrow points to the start side, so it is mirrored when
 * isLayoutRtl() returns true.
 */
public class DrawerArrowDrawable extends Drawable {

    /** Size of the drawable, in dp. */
    private static final float SIZE_DP = 24f;

    /** Length of each bar of the hamburger, in dp. */
    private static final float BAR_LENGTH_DP = 18f;

    /** Thickness of the bars and of the arrow, in dp. */
    private static final float BAR_THICKNESS_DP = 2f;

    /** Distance between the centers of two neighbouring bars, in dp. */
    private static final float BAR_SPACING_DP = 5f;

    /** Length of the arrow's shaft, in dp. */
    private static final float ARROW_SHAFT_DP = 16f;

    /** Length of each side of the arrow's head, in dp. */
    private static final float ARROW_HEAD_DP = 9f;

    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();
    /**
     * Rounded to whole pixels for the intrinsic size. For example, density 1.5 gives round(36.0) =
     * 36.
     */
    private final int mSize;
    /**
     * Half lengths let every coordinate be measured from the center, which draw translates to the
     * middle of the bounds.
     */
    private final float mBarHalf;
    private final float mBarSpacing;
    private final float mShaftHalf;
    /**
     * At density 2, the head is 18 px long, giving 18 / √2 ≈ 12.73 px along each axis.
     */
    private final float mHeadSide;

    /** 0 shows the hamburger, 1 the arrow. */
    private float mProgress;

    public DrawerArrowDrawable(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        mSize = Math.round(SIZE_DP * density);
        mBarHalf = BAR_LENGTH_DP * density / 2f;
        mBarSpacing = BAR_SPACING_DP * density;
        mShaftHalf = ARROW_SHAFT_DP * density / 2f;
        // The head's sides are at 45 degrees, so both offsets of their far ends are equal.
        mHeadSide = (float) (ARROW_HEAD_DP * density / Math.sqrt(2));

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        // Square caps extend each bar by half the stroke width past its ends, so the hamburger is
        // slightly wider than BAR_LENGTH_DP.
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setStrokeWidth(BAR_THICKNESS_DP * density);
        mPaint.setColor(resolveColor(context));
    }

    /**
     * The color of the theme's normal controls, which the platform's own up indicator uses.
     */
    static int resolveColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(
                new int[] { android.R.attr.colorControlNormal });
        try {
            // Falls back to black when the theme does not define colorControlNormal.
            return a.getColor(0, Color.BLACK);
        } finally {
            // Recycled in finally, so the TypedArray is released even if reading the color fails.
            a.recycle();
        }
    }

    /**
     * Whether the arrow is drawn pointing to the right (right-to-left layout). By default this
     * follows the drawable's layout direction.
     */
    public boolean isLayoutRtl() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Sets the shape between hamburger (0) and arrow (1). Values outside that range are clamped.
     */
    public void setProgress(float progress) {
        // Example: 1.2 becomes 1 and -0.3 becomes 0.
        progress = Math.max(0f, Math.min(1f, progress));
        // An unchanged value skips invalidateSelf, so repeated slide callbacks with the same
        // offset do not trigger a redraw.
        if (progress != mProgress) {
            mProgress = progress;
            invalidateSelf();
        }
    }

    /**
     * Sets the color of the bars.
     */
    void setColor(int color) {
        // Skipping equal colors avoids a redraw when the same theme color is applied again.
        if (color != mPaint.getColor()) {
            mPaint.setColor(color);
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final float cx = bounds.exactCenterX();
        final float cy = bounds.exactCenterY();
        final float p = mProgress;

        // rewind clears the previous frame's segments but keeps the path's allocated storage for
        // reuse.
        mPath.rewind();
        // Middle bar: shrinks to the shaft, its start end becoming the arrow's tip.
        final float tipX = -mShaftHalf;
        // Worked at density 2 and p = 0.5, with bar half 18 and shaft half 16. The middle bar runs
        // from lerp(-18, -16, 0.5) = -17 to 17.
        mPath.moveTo(lerp(-mBarHalf, tipX, p), 0f);
        mPath.lineTo(lerp(mBarHalf, mShaftHalf, p), 0f);
        // Top bar: its start end moves to the tip, its far end to the end of the upper side.
        mPath.moveTo(lerp(-mBarHalf, tipX, p), lerp(-mBarSpacing, 0f, p));
        // At the same numbers, the top bar runs from (-17, -5) to (lerp(18, -3.27, 0.5), lerp(-10,
        // -12.73, 0.5)) ≈ (7.37, -11.36).
        mPath.lineTo(lerp(mBarHalf, tipX + mHeadSide, p), lerp(-mBarSpacing, -mHeadSide, p));
        // Bottom bar: the mirror image of the top bar.
        mPath.moveTo(lerp(-mBarHalf, tipX, p), lerp(mBarSpacing, 0f, p));
        mPath.lineTo(lerp(mBarHalf, tipX + mHeadSide, p), lerp(mBarSpacing, mHeadSide, p));

        // save and restore keep the translation and mirroring from leaking into the caller's
        // canvas.
        canvas.save();
        canvas.translate(cx, cy);
        if (isLayoutRtl()) {
            // Mirrors around the bounds' vertical center line, because the origin was already
            // moved there.
            canvas.scale(-1f, 1f);
        }
        canvas.drawPath(mPath, mPaint);
        canvas.restore();
    }

    private static float lerp(float from, float to, float fraction) {
        return from + (to - from) * fraction;
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != mPaint.getAlpha()) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the stroked bars are painted, so the rest of the bounds stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }
}
