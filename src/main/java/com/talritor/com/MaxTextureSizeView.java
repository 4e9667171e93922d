package com.talritor.com;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * An empty view that records the canvas's maximum bitmap size in BackgroundLoader when drawn.
 */
class MaxTextureSizeView extends View {

    MaxTextureSizeView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Canvas limits are known only while drawing, so these stay unset until this view is first
        // drawn.
        BackgroundLoader.maxWidth = canvas.getMaximumBitmapWidth();
        BackgroundLoader.maxHeight = canvas.getMaximumBitmapHeight();
    }
}
