/*
 * Keeps one history model per file name, listing the activities that can handle an Intent plus a
 * list of weighted choice records. Records are added when an activity is chosen or made default.
 * The list is trimmed to historySize, persisted by PersistHistoryTask, and reported to
 * historyListener and to DataSetObservable observers. Reads and writes of history run on one
 * shared single-thread executor, so they run in the order they are submitted. Most list access is
 * guarded by historyLock.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ChooserHistoryModel extends DataSetObservable
{

	static final String TAG = ChooserHistoryModel.class.getSimpleName();

	private static final Object LOCK = new Object();
	/**
	 * Maps a history file name to its model; guarded by LOCK.
	 */
	private static final Map INSTANCES = new HashMap();

	final Object historyLock = new Object();
	private final List activities = new ArrayList();
	final List historicalRecords = new ArrayList();

	private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

	final Context appContext;
	final String historyFileName;
	private ListPairListener historyListener;

	private Intent launchIntent;
	private LaunchVetoPolicy launchPolicy;
	private int historySize;
	private boolean canReadHistory;
	private boolean hasReadHistory;
	boolean historyChanged;
	final Handler handler;

	/**
	 * The first call for a name creates the model. Since canReadHistory and historyChanged start
	 * true, that call also sets hasReadHistory and queues a ReadHistoryTask. Later calls queue
	 * another read only when both flags are true again.
	 */
	public static ChooserHistoryModel getInstance(Context context, String historyFileName)
	{
		ChooserHistoryModel dataModel;
		synchronized(LOCK)
		{
			dataModel = (ChooserHistoryModel)INSTANCES.get(historyFileName);
			if(dataModel == null)
			{
				dataModel = new ChooserHistoryModel(context, historyFileName);
				INSTANCES.put(historyFileName, dataModel);
			}
			synchronized(dataModel.historyLock)
			{
				if(dataModel.canReadHistory && dataModel.historyChanged)
				{
					dataModel.canReadHistory = false;
					dataModel.hasReadHistory = true;
					if(!TextUtils.isEmpty(dataModel.historyFileName))
						EXECUTOR.execute(new ReadHistoryTask(dataModel, (byte) 0));
				}
			}
		}
		return dataModel;
	}

	private ChooserHistoryModel(Context applicationContext, String historyFileName)
	{
	    historyListener = new DefaultHistoryListener(this, (byte) 0);
	    historySize = 50;
	    canReadHistory = true;
	    hasReadHistory = false;
	    historyChanged = true;
	    handler = new Handler();
	    appContext = applicationContext.getApplicationContext();
	    // For example, "share_history" becomes "share_history.xml". A null or empty name is kept,
	    // and no read or persist task is then queued.
	    if(!TextUtils.isEmpty(historyFileName) && !historyFileName.endsWith(".xml"))
	        this.historyFileName = (new StringBuilder()).append(historyFileName).append(".xml").toString();
	    else
	        this.historyFileName = historyFileName;
	}
	
	/**
	 * Appends the record, trims old entries and queues a persist when anything changed, then
	 * notifies listeners. After a persist, canReadHistory is true but historyChanged is false, so
	 * getInstance does not reread until the history changes again.
	 */
	private boolean addHistoricalRecord(HistoricalRecord historicalRecord)
	{
	    synchronized(historyLock)
	    {
	    	boolean added = historicalRecords.add(historicalRecord);
		    if(added)
		    {
		        historyChanged = true;
		        trimHistory();
				synchronized(historyLock)
				{
				    if(!hasReadHistory)
				        throw new IllegalStateException("No preceding call to #readHistoricalData");
			        if(historyChanged)
			        {
			            historyChanged = false;
			            canReadHistory = true;
			            if(!TextUtils.isEmpty(historyFileName))
			                EXECUTOR.execute(new PersistHistoryTask(this, (byte) 0));
			        }
				}
		        notifyHistoryChanged();
		        return added;
		    }
	    }
	    return false;
	}

	final void notifyHistoryChanged()
	{
    	synchronized(historyLock)
   		{
    		// With no activities loaded, neither the listener nor the observers are told.
    		if(historyListener != null && !activities.isEmpty())
    		{
    			historyListener.onListsLoaded(activities, Collections.unmodifiableList(historicalRecords));
    			notifyChanged();
    		}
    	}
	}

	// Drops the oldest records beyond the history size.
	final void trimHistory()
	{
	    int recordCount = historicalRecords.size();
	    // For example, 53 records with historySize 50 give pruneCount 3, so the three entries at
	    // index 0, the earliest appended, are removed.
	    int pruneCount = recordCount - historySize;
	    if(pruneCount <= 0)
	        return;
	    historyChanged = true;
	    int i=0;
	    while(i < pruneCount) 
	    {
	        historicalRecords.remove(0);
	        i++;
	    }
	}

	public final int getActivityCount()
	{
		synchronized(historyLock)
		{
			return activities.size();
		}
	}

	/**
	 * Matches by reference identity, not equals, and returns -1 when nothing matches.
	 */
	public final int getActivityIndex(ResolveInfo resolveInfo)
	{
	    int activityCount = activities.size();
		for (int i = 0; i < activityCount; i++)
		{
	    	ResolveInfo currentResolveInfo = ((ResolveWeight) activities.get(i)).resolveInfo;
	        if(currentResolveInfo == resolveInfo)
	            return i;
		}
	    return -1;
	}

	public final ResolveInfo getActivity(int index)
	{
		synchronized(historyLock)
		{
			return ((ResolveWeight)activities.get(index)).resolveInfo;
		}
	}

	public final void setIntent(Intent intent)
	{
		synchronized(historyLock)
		{
			// The reference comparison means setting the same Intent object again does not requery
			// the package manager.
			if(launchIntent != intent)
			{
			    launchIntent = intent;
			    activities.clear();
			    if(launchIntent != null)
			    {
			        List unweightedActivities = appContext.getPackageManager().queryIntentActivities(launchIntent, 0);
			        int activityCount = unweightedActivities.size();
			        for(int i = 0; i < activityCount; i++)
			        {
			            ResolveInfo resolveInfo = (ResolveInfo)unweightedActivities.get(i);
			            activities.add(new ResolveWeight(this, resolveInfo));
			        }

			        notifyHistoryChanged();
			    } else
			    {
			        // A null intent leaves the list empty and informs only the observers.
			        notifyChanged();
			    }
			}
		}
	}

	public final void setPolicy(LaunchVetoPolicy policy)
	{
	    launchPolicy = policy;
	}

	/**
	 * Returns a copy of the launch intent aimed at the chosen component. A vetoing policy makes it
	 * return null without recording the choice.
	 */
	public final Intent chooseActivity(int index)
	{
	    ResolveWeight chosenResolveWeight = (ResolveWeight)activities.get(index);
	    ComponentName chosenName = new ComponentName(chosenResolveWeight.resolveInfo.activityInfo.packageName, chosenResolveWeight.resolveInfo.activityInfo.name);
	    Intent choiceIntent = new Intent(launchIntent);
	    choiceIntent.setComponent(chosenName);
	    if(launchPolicy != null)
	    {
	        if(launchPolicy.isLaunchVetoed())
	            return null;
	    }
	    addHistoricalRecord(new HistoricalRecord(chosenName, System.currentTimeMillis(), 1.0F));
	    
	    return choiceIntent;
	}

	public final ResolveInfo getDefaultActivity()
	{
		synchronized(historyLock)
		{
			if(!activities.isEmpty())
			    return ((ResolveWeight)activities.get(0)).resolveInfo;
			return null;
		}
	}

	public final void setDefaultActivity(int index)
	{
	    ResolveWeight chosenActivity = (ResolveWeight)activities.get(index);
	    ResolveWeight currentDefaultActivity = (ResolveWeight)activities.get(0);
	    float weight;
	    // Weight the chosen activity above the current default.
	    if(currentDefaultActivity != null)
	        weight = (currentDefaultActivity.weight - chosenActivity.weight) + 5F;
	    else
	        weight = 1.0F;
	    ComponentName defaultName = new ComponentName(chosenActivity.resolveInfo.activityInfo.packageName, chosenActivity.resolveInfo.activityInfo.name);
	    addHistoricalRecord(new HistoricalRecord(defaultName, System.currentTimeMillis(), weight));
	}

}
