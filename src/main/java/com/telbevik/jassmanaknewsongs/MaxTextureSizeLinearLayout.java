/*
 * A LinearLayout that, on its first draw, reads the largest bitmap a hardware-accelerated canvas
 * accepts and stores it in TextureLimits.
 */
package com.telbevik.jassmanaknewsongs;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout normally skips onDraw when it has no background, so this forces one draw
        // pass in which the limits can be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    // Records the hardware canvas's maximum bitmap size on the first draw, then stops drawing.
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getMaximumBitmapWidth exists only from API 14. Software canvases are skipped and leave
        // TextureLimits unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        setWillNotDraw(true);
    }
}
