/*
 * Makes a RecyclerView's smooth scrolls run at an adjustable speed. Each call to
 * smoothScrollToPosition builds a scroller whose time per pixel comes from speedFactor, so a lower
 * value gives a faster scroll.
 */
package com.s9h.family97.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SpeedyLinearLayoutManager extends LinearLayoutManager {

    /**
     * This is milliseconds per inch of scroll distance, and it is read each time a scroll starts.
     * It is public, so it can be changed between scrolls.
     */
    public float speedFactor = 25f;

    public SpeedyLinearLayoutManager(Context context) {
        super(context);
    }

    public SpeedyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {

        LinearSmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Converts milliseconds per inch into milliseconds per pixel. At 480 dpi,
                        // 25 / 480 is about 0.052 ms per pixel, so scrolling 1000 pixels takes
                        // about 52 ms.
                        return speedFactor / displayMetrics.densityDpi;
                    }

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // Falls back to the layout manager's own direction for the target, via the
                        // scroller's default behaviour.
                        return super.computeScrollVectorForPosition(targetPosition);
                    }
                };
        linearSmoothScroller.setTargetPosition(position);
        // Starting a new smooth scroll replaces any smooth scroll still running.
        startSmoothScroll(linearSmoothScroller);
    }
}
