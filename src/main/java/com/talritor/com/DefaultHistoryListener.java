package com.talritor.com;

import android.content.ComponentName;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Weighs each target by its past choices, newest counting most, and sorts the targets by weight.
 */
final class DefaultHistoryListener implements ListPairListener
{
    /**
     * Each record counts this much less than the next newer record of a listed target.
     */
    private static final float WEIGHT_DECAY = 0.95F;

    /**
     * Both arguments are ignored; the listener keeps no state.
     */
    DefaultHistoryListener(ChooserHistoryModel model, byte unused)
    {
    }

    /**
     * Takes the model's ResolveWeight list and its HistoricalRecord list, oldest record first.
     */
    @Override
    public void onListsLoaded(List activities, List historicalRecords)
    {
        Map activitiesByName = new HashMap();
        int activityCount = activities.size();
        for (int i = 0; i < activityCount; i++)
        {
            ResolveWeight activity = (ResolveWeight) activities.get(i);
            // Weights are reset on every load, so repeated loads do not add up.
            activity.weight = 0.0F;
            // Keyed to match record.activity; if two targets share a package and name, only the
            // last one listed is kept.
            activitiesByName.put(new ComponentName(activity.resolveInfo.activityInfo.packageName, activity.resolveInfo.activityInfo.name), activity);
        }
        float decay = 1.0F;
        // Walks newest first. For records A, B, A (oldest first), each of weight 1: A gets 1 +
        // 0.9025 = 1.9025 and B gets 0.95.
        for (int i = historicalRecords.size() - 1; i >= 0; i--)
        {
            HistoricalRecord record = (HistoricalRecord) historicalRecords.get(i);
            ResolveWeight activity = (ResolveWeight) activitiesByName.get(record.activity);
            // Records for unlisted targets are skipped and do not use up a decay step.
            if (activity != null)
            {
                activity.weight += record.weight * decay;
                decay *= WEIGHT_DECAY;
            }
        }
        // ResolveWeight sorts by descending weight; the sort is stable, so unchosen targets keep
        // the package manager's order.
        Collections.sort(activities);
    }
}
