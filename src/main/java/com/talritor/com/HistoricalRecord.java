package com.talritor.com;

import android.content.ComponentName;

/**
 * One past choice of a chooser target: which activity, when, and how much it counts.
 */
final class HistoricalRecord
{
    final ComponentName activity;
    final long time;
    final float weight;

    /**
     * PersistHistoryTask writes these three fields as the activity, time and weight attributes.
     */
    HistoricalRecord(ComponentName activity, long time, float weight)
    {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }
}
