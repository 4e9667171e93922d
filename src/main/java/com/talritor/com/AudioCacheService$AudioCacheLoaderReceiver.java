package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles replies from AudioCacheLoader; a reply counts only when its filename matches the load in
 * progress, so late replies from an earlier load are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
  final AudioCacheService service;

  public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
  {
    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String receivedAction = intent.getAction();

    if ("com.talritor.com.AudioCacheLoader.broadcast.LOADED".equals(receivedAction)) {
      String file = intent.getStringExtra("com.talritor.com.extra.FILENAME");
      if ((file == null) || (!file.equals(this.service.loadingFile))) {
        return;
      }
      this.service.loadedFile = file;
      // The loaded map replaces the service's cache entirely; the previous map and its listener
      // are dropped.
      this.service.cache = ((AudioCacheMap)intent.getParcelableExtra("com.talritor.com.extra.AUDIO_CACHE"));

      if (file.equals(this.service.pendingFile)) {
        this.service.pendingFile = "";
      }

      // The new map has no listener of its own, so one is attached before any status change can
      // occur.
      this.service.cache.setListener(new LoaderCacheListener(this));
      this.service.broadcastLoaded(file);
      this.service.isLoading = false;
      this.service.loadingFile = "";
    }
    else if ("com.talritor.com.AudioCacheLoader.broadcast.CANCELLED".equals(receivedAction)) {
      String file = intent.getStringExtra("com.talritor.com.extra.FILENAME");
      if ((file == null) || (!file.equals(this.service.loadingFile))) {
        return;
      }
      this.service.broadcastCancelled(file);
      this.service.isLoading = false;
      this.service.loadingFile = "";
    }
    else if ("com.talritor.com.AudioCacheLoader.broadcast.ERROR".equals(receivedAction)) {
      String file = intent.getStringExtra("com.talritor.com.extra.FILENAME");
      if ((file == null) || (!file.equals(this.service.loadingFile))) {
        return;
      }
      this.service.broadcastError();
      this.service.isLoading = false;
      this.service.loadingFile = "";
    }
  }
}
