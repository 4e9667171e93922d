/*
 * Serializes the chooser history as XML into the app-private file named by the model. It copies
 * the record list under historyLock and then writes outside the lock, so the file reflects the
 * list at the moment of copying. Open and write failures are logged under the model's tag and not
 * rethrown; opening has already emptied the file, so a write failure can leave it partly written.
 */
package com.talritor.com;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the model's records, oldest first, to its history file; runs on the model's worker thread.
 */
final class PersistHistoryTask implements Runnable
{
    /**
     * The output looks like <historical-records><historical-record activity="package/class"
     * time="..." weight="1.0"/></historical-records>.
     */
    static final String TAG_RECORDS = "historical-records";
    static final String TAG_RECORD = "historical-record";
    static final String ATTRIBUTE_ACTIVITY = "activity";
    static final String ATTRIBUTE_TIME = "time";
    static final String ATTRIBUTE_WEIGHT = "weight";

    private final ChooserHistoryModel model;

    PersistHistoryTask(ChooserHistoryModel model, byte unused)
    {
        this.model = model;
    }

    @Override
    public void run()
    {
        List records;
        // A copy, so the main thread can add records while this one writes.
        synchronized (model.historyLock)
        {
            records = new ArrayList(model.historicalRecords);
        }
        FileOutputStream out;
        try
        {
            // MODE_PRIVATE replaces any earlier contents rather than appending to them.
            out = model.appContext.openFileOutput(model.historyFileName, Context.MODE_PRIVATE);
        }
        catch (FileNotFoundException e)
        {
            Log.e(ChooserHistoryModel.TAG, "Could not open history file " + model.historyFileName, e);
            // Nothing is written in this case, and the previous file is left as it was.
            return;
        }
        try
        {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            // Passing true writes standalone="yes" in the XML declaration.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, TAG_RECORDS);
            int recordCount = records.size();
            for (int i = 0; i < recordCount; i++)
            {
                HistoricalRecord record = (HistoricalRecord) records.get(i);
                serializer.startTag(null, TAG_RECORD);
                serializer.attribute(null, ATTRIBUTE_ACTIVITY, record.activity.flattenToString());
                // The time is written as a decimal long and the weight through
                // String.valueOf(float), for example 1.0.
                serializer.attribute(null, ATTRIBUTE_TIME, String.valueOf(record.time));
                serializer.attribute(null, ATTRIBUTE_WEIGHT, String.valueOf(record.weight));
                serializer.endTag(null, TAG_RECORD);
            }
            serializer.endTag(null, TAG_RECORDS);
            serializer.endDocument();
        }
        catch (IOException e)
        {
            Log.e(ChooserHistoryModel.TAG, "Could not write history file " + model.historyFileName, e);
        }
        finally
        {
            try
            {
                // Close errors are ignored, because the result has already been written or logged.
                out.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
