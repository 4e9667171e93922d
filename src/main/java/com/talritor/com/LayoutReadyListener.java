/*
 * Once the grid has been laid out, selects the cell at the activity's selectedPosition.
 */
package com.talritor.com;

import android.view.ViewTreeObserver;
import android.widget.GridView;

/**
 * Runs once, after the dashboard's first layout pass: shows the selected cell.
 */
class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final Dashboard_000 activity;

    LayoutReadyListener(Dashboard_000 activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        GridView gridview = (GridView) activity.findViewById(R.id.gridview);
        // Removed before selecting, so a layout pass triggered by setSelection cannot run this
        // again.
        gridview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        gridview.setSelection(activity.selectedPosition);
    }
}
