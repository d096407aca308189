/*
 * Reveals its image from the left in proportion to a progress value from 0 to 100.
 */
package com.elvorix.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image drawn only up to the progress, from the left. */
public class GameProgressBar extends ImageView {
    private int progress;

    public GameProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int percent) {
        // Values out of range are clamped, so -5 shows nothing and 130 shows the full image;
        // invalidate asks for a redraw.
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The width is worked out in integer pixels, so a 300 px wide view at 40 shows its left
        // 120 px. Save and restore keep the clip from affecting later drawing.
        canvas.clipRect(0, 0, getWidth() * progress / 100, getHeight());
        super.onDraw(canvas);
        canvas.restore();
    }
}
