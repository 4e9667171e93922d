package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto cache statuses and re-broadcasts them under AudioCache
 * actions; URIs not present in the cache are ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
  final AudioCacheService service;

  public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
  {
    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String intentAction = intent.getAction();

    // Checked in its own if, not the else-if chain below; the actions differ so only one branch
    // can still match.
    if ("com.talritor.com.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
      String sourceUrl = intent.getStringExtra("com.talritor.com.extra.FROM_URI");
      if ((sourceUrl == null) || (sourceUrl.length() <= 0) || (!this.service.cache.hasItem(sourceUrl))) {
        return;
      }
      String localFilePath = intent.getStringExtra("com.talritor.com.extra.TO_PATH");

      this.service.cache.setStatus(sourceUrl, CacheState.DOWNLOADING);
      this.service.broadcastDownloading(sourceUrl, localFilePath);
    }

    if ("com.talritor.com.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
      String sourceUrl = intent.getStringExtra("com.talritor.com.extra.FROM_URI");
      if ((sourceUrl == null) || (sourceUrl.length() <= 0) || (!this.service.cache.hasItem(sourceUrl)))
      {
        return;
      }
      String localFilePath = intent.getStringExtra("com.talritor.com.extra.TO_PATH");

      // Downloaded files are marked kept, which deleteItem clears again.
      this.service.cache.setKeep(sourceUrl, true);
      this.service.cache.setStatus(sourceUrl, CacheState.DOWNLOADED);

      boolean playOnDownload = intent.getBooleanExtra("com.talritor.com.extra.AUTOPLAY", false);
      this.service.broadcastDownloaded(sourceUrl, localFilePath, playOnDownload);
    } else if ("com.talritor.com.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
      String sourceUrl = intent.getStringExtra("com.talritor.com.extra.FROM_URI");
      if ((sourceUrl == null) || (sourceUrl.length() <= 0) || (!this.service.cache.hasItem(sourceUrl)))
      {
        return;
      }
      // No AudioCache broadcast is sent for a cancel; listeners learn of it only through the
      // status change.
      this.service.cache.setStatus(sourceUrl, CacheState.CANCELLED);
    } else if ("com.talritor.com.FileDownloader.broadcast.ERROR".equals(intentAction)) {
      String sourceUrl = intent.getStringExtra("com.talritor.com.extra.FROM_URI");
      if ((sourceUrl == null) || (sourceUrl.length() <= 0) || (!this.service.cache.hasItem(sourceUrl))) {
        return;
      }
      this.service.cache.setStatus(sourceUrl, CacheState.ERROR);

      String errorMessage = intent.getStringExtra("com.talritor.com.extra.ERROR_MESSAGE");
      if ((errorMessage != null) && (errorMessage.length() > 0))
      {
        this.service.broadcastErrorMessage(sourceUrl, errorMessage);
      }
      else
      {
        this.service.broadcastError();
      }
    }
  }
}
