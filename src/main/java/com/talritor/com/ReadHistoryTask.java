/*
 * Loads the model's XML history file into HistoricalRecord objects and puts them at the front of
 * the model's in-memory list. Trimming and listener notification are then handed to the model's
 * handler as a separate step. A missing file ends the task with no log entry and no notification.
 * A parse or I/O error is logged, and in that case nothing is added or posted, because records are
 * only added after the whole file has been read. The tag and attribute names come from
 * PersistHistoryTask, so the reader stays in step with whatever that class writes.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the model's history file on its worker thread, then trims and notifies on the main thread.
 */
final class ReadHistoryTask implements Runnable
{
    private final ChooserHistoryModel model;

    ReadHistoryTask(ChooserHistoryModel model, byte unused)
    {
        this.model = model;
    }

    @Override
    public void run()
    {
        FileInputStream in;
        try
        {
            in = model.appContext.openFileInput(model.historyFileName);
        }
        catch (FileNotFoundException e)
        {
            // Nothing has been written yet.
            return;
        }
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            List records = new ArrayList();
            // Walks every parser event up to the end of the document. Only start tags named
            // TAG_RECORD become records; other elements and text are skipped, and the records keep
            // their order in the file.
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
            {
                if (type == XmlPullParser.START_TAG && PersistHistoryTask.TAG_RECORD.equals(parser.getName()))
                {
                    // Each record reads three attributes. The activity is unflattened into a
                    // ComponentName, the time is parsed as a long and the weight as a float.
                    ComponentName activity = ComponentName.unflattenFromString(parser.getAttributeValue(null, PersistHistoryTask.ATTRIBUTE_ACTIVITY));
                    long time = Long.parseLong(parser.getAttributeValue(null, PersistHistoryTask.ATTRIBUTE_TIME));
                    float weight = Float.parseFloat(parser.getAttributeValue(null, PersistHistoryTask.ATTRIBUTE_WEIGHT));
                    records.add(new HistoricalRecord(activity, time, weight));
                }
            }
            // The list is changed only while holding historyLock, the same lock the posted step
            // takes before trimming.
            synchronized (model.historyLock)
            {
                // The stored records are older than any added since the read was queued.
                model.historicalRecords.addAll(0, records);
            }
            // The trim and notify step is posted rather than run here, so it always sees the
            // file's records already in the list.
            model.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (model.historyLock)
                    {
                        // Only trimHistory runs under the lock; notifyHistoryChanged is called
                        // after the lock is released.
                        model.trimHistory();
                    }
                    model.notifyHistoryChanged();
                }
            });
        }
        catch (XmlPullParserException e)
        {
            Log.e(ChooserHistoryModel.TAG, "Could not read history file " + model.historyFileName, e);
        }
        catch (IOException e)
        {
            Log.e(ChooserHistoryModel.TAG, "Could not read history file " + model.historyFileName, e);
        }
        finally
        {
            // The stream is closed whether parsing succeeded or failed, and an error from close is
            // ignored. The early return above never reaches this block, since no stream was opened
            // then.
            try
            {
                in.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
