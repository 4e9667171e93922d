/*
 * Keeps a map of audio items keyed by URI and coordinates three helper services: FileDownloader
 * fetches files, AudioCacheSaver writes the whole map to a named file, and AudioCacheLoader reads
 * one back. Requests arrive as onStartCommand actions or as direct calls through the binder.
 * Results come back as broadcasts to three nested receivers, which update item status and
 * re-broadcast AudioCache events to the app. The service and receivers share savingFile,
 * loadingFile, loadedFile and pendingFile to sequence work, so switching files saves the loaded
 * map before the next one loads. The CacheStore methods forward to whichever map is current and
 * return empty values once onDestroy has cleared it.
 */
package com.talritor.com;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
  implements CacheStore
{
  /**
   * Name of the file being saved, or empty. startSave skips a second request for this name, and
   * the saver receiver ignores results for any other name.
   */
  String savingFile;
  boolean isSaving;
  /**
   * Name of the file being loaded, or empty. It plays the same guard role for startLoad and the
   * loader receiver.
   */
  String loadingFile;
  boolean isLoading;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private final Handler handler = new Handler();
  /**
   * File whose contents are in the current map. Empty means nothing has been loaded, so selectItem
   * loads at once; onDestroy saves to this name.
   */
  String loadedFile = "";
  /**
   * File chosen by selectItem while another was loaded. The saver receiver starts its load once
   * the save of loadedFile ends.
   */
  String pendingFile = "";
  /**
   * Replaced wholesale by the map delivered with a LOADED broadcast and set to null in onDestroy,
   * which is why the delegating methods check it for null.
   */
  CacheStore cache = new AudioCacheMap();
  /**
   * Stored by setListener only; the map itself gets a ServiceCacheListener in onCreate or a
   * LoaderCacheListener after a load.
   */
  CacheListener listener;

  /**
   * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps cannot
   * deliver to it. Older versions have no such flag and use the two-argument form.
   */
  private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  /**
   * Ignores empty names, a null cache and a repeat request for the file already being saved. The
   * map is cast to AudioCacheMap to travel as an extra, so the cache must be that type here. The
   * outcome arrives later in AudioCacheSaverReceiver.
   */
  private void startSave(String filename)
  {
    if ((filename == null) || (filename.length() <= 0) || (this.cache == null) || (filename.equals(this.savingFile))) {
      return;
    }

    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
    saveIntent.putExtra("com.talritor.com.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);

    saveIntent.putExtra("com.talritor.com.extra.FILENAME", filename);
    this.isSaving = true;
    this.savingFile = filename;
    startService(saveIntent);
  }

  /**
   * Relays a finished download to the app with source URI, local path and the autoplay flag that
   * rode along since requestDownload.
   */
  final void broadcastDownloaded(String uri, String filePath, boolean playOnDownload)
  {
    Intent downloadedIntent = new Intent();
    downloadedIntent.setAction("com.talritor.com.AudioCache.broadcast.DOWNLOADED");
    downloadedIntent.addCategory("android.intent.category.DEFAULT");
    downloadedIntent.putExtra("com.talritor.com.extra.FROM_URI", uri);
    downloadedIntent.putExtra("com.talritor.com.extra.TO_PATH", filePath);
    downloadedIntent.putExtra("com.talritor.com.extra.AUTOPLAY", playOnDownload);
    sendBroadcast(downloadedIntent);
  }

  /**
   * Returns false for a null cache, an empty URI or unavailable storage, and true once a download
   * has started or the cached copy has been announced.
   */
  public final boolean requestDownload(String uri, boolean forceDownload, boolean playOnDownload)
  {
    if ((this.cache == null) || (uri == null) || (uri.length() <= 0)) {
      return false;
    }
    // Unless forced, a cached item whose file still exists is marked READY and announced as
    // ALREADY_IN_CACHE without downloading. A cached entry whose file has vanished falls through
    // to a fresh download.
    if ((!forceDownload) && (this.cache.isCached(uri))) {
      String filePath = this.cache.getFilePath(uri);
      File audioFile = new File(filePath);
      if (audioFile.exists()) {
        this.cache.setStatus(uri, CacheState.READY);

        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.talritor.com.AudioCache.broadcast.ALREADY_IN_CACHE");
        downloadedIntent.addCategory("android.intent.category.DEFAULT");
        downloadedIntent.putExtra("com.talritor.com.extra.FROM_URI", uri);
        downloadedIntent.putExtra("com.talritor.com.extra.TO_PATH", filePath);
        downloadedIntent.putExtra("com.talritor.com.extra.AUTOPLAY", playOnDownload);
        sendBroadcast(downloadedIntent);
        return true;
      }
    }

    if (!AppSettings.isStorageAvailable()) {
      return false;
    }

    // The item is QUEUED before the downloader starts. cancelDownload leaves QUEUED items alone,
    // so a cancel only acts after the DOWNLOADING broadcast moves the item on.
    this.cache.setStatus(uri, CacheState.QUEUED);

    File cacheDirectory = new File(this.cache.getCachePath());
    // Creates the cache directory and any missing parents so the downloader has somewhere to
    // write; an existing directory is left as is.
    cacheDirectory.mkdirs();

    // The downloader gets the path as the map reports it after setPath, not the raw temporary path
    // returned here.
    String filePath = this.cache.createTempPath(uri);
    this.cache.setPath(uri, filePath);

    Intent downloadIntent = new Intent(this, FileDownloader.class);
    downloadIntent.putExtra("com.talritor.com.extra.FROM_URI", uri);
    downloadIntent.putExtra("com.talritor.com.extra.TO_PATH", this.cache.getFilePath(uri));
    downloadIntent.putExtra("com.talritor.com.extra.ACCEPT_HEADER", "audio/*");
    downloadIntent.putExtra("com.talritor.com.extra.AUTOPLAY", playOnDownload);
    downloadIntent.putExtra("com.talritor.com.extra.OVERWRITE", false);
    ArrayList<String> mimeTypes = new ArrayList<>();
    mimeTypes.add("text/html");
    downloadIntent.putStringArrayListExtra("com.talritor.com.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

    startService(downloadIntent);

    return true;
  }

  /**
   * Generic ERROR with an empty FILE extra. Saver and loader failures use it, as do downloader
   * errors that carry no message.
   */
  final void broadcastError()
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.talritor.com.AudioCache.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.talritor.com.extra.FILE", "");
    sendBroadcast(errorIntent);
  }

  /**
   * The state travels as its enum name string, so receivers compare it against CacheState names.
   */
  final void broadcastStatusChange(String uri, CacheState status) {
    Intent statusChangeIntent = new Intent();
    statusChangeIntent.setAction("com.talritor.com.AudioCache.broadcast.STATUS_CHANGE");
    statusChangeIntent.addCategory("android.intent.category.DEFAULT");
    statusChangeIntent.putExtra("com.talritor.com.extra.STATUS", status.name());
    statusChangeIntent.putExtra("com.talritor.com.extra.FILE", uri);
    sendBroadcast(statusChangeIntent);
  }

  final void broadcastDownloading(String uri, String filePath)
  {
    Intent downloadingIntent = new Intent();
    downloadingIntent.setAction("com.talritor.com.AudioCache.broadcast.DOWNLOADING");
    downloadingIntent.addCategory("android.intent.category.DEFAULT");
    downloadingIntent.putExtra("com.talritor.com.extra.FROM_URI", uri);
    downloadingIntent.putExtra("com.talritor.com.extra.TO_PATH", filePath);
    sendBroadcast(downloadingIntent);
  }

  final void broadcastDeleted(String uri, String filePath)
  {
    Intent deletedIntent = new Intent();
    deletedIntent.setAction("com.talritor.com.AudioCache.broadcast.DELETED");
    deletedIntent.addCategory("android.intent.category.DEFAULT");
    deletedIntent.putExtra("com.talritor.com.extra.FROM_URI", uri);
    deletedIntent.putExtra("com.talritor.com.extra.TO_PATH", filePath);
    sendBroadcast(deletedIntent);
  }

  /**
   * Uses the same guards as startSave, but only the file name is sent; the loader returns the map
   * itself in its LOADED broadcast. Clearing a matching pendingFile stops the saver receiver from
   * starting the same load again.
   */
  final void startLoad(String filename) {
    if ((filename == null) || (filename.length() <= 0) || (this.cache == null) || (filename.equals(this.loadingFile))) {
      return;
    }

    Intent loadIntent = new Intent(this, AudioCacheLoader.class);

    loadIntent.putExtra("com.talritor.com.extra.FILENAME", filename);
    this.isLoading = true;
    this.loadingFile = filename;
    startService(loadIntent);

    if (filename.equals(this.pendingFile))
      this.pendingFile = "";
  }

  /**
   * Suppose loadedFile is "a.dat" and "b.dat" then "c.dat" are selected during one save.
   * pendingFile ends as "c.dat", and the second startSave("a.dat") is skipped because savingFile
   * already matches, so only "c.dat" loads afterwards.
   */
  public final void selectItem(String filename)
  {
    if ((filename == null) || (filename.length() <= 0)) {
      return;
    }
    if ((this.loadedFile != null) && (this.loadedFile.length() != 0)) {
      if (filename.equals(this.loadedFile)) {
        this.pendingFile = "";
      }
      else {
        // the current cache is saved first; the pending file is loaded once saving ends
        this.pendingFile = filename;
        startSave(this.loadedFile);
      }
    }
    else
      startLoad(filename);
  }

  /**
   * Only an item in DOWNLOADING gets a CANCEL sent to FileDownloader; QUEUED and all other states
   * return without action. The result comes back as a CANCELLED broadcast handled by
   * FileDownloaderReceiver.
   */
  public final void cancelDownload(String uri)
  {
    if ((this.cache == null) || (uri == null) || (uri.length() <= 0)) {
      return;
    }
    CacheState status = this.cache.getStatus(uri);
    if (status == CacheState.QUEUED) {
      return;
    }

    if (status != CacheState.DOWNLOADING) {
      return;
    }

    // The action, null data and explicit component together deliver the cancel to FileDownloader
    // as a start command.
    Intent cancelIntent = new Intent("com.talritor.com.FileDownloader.action.CANCEL", null, 
      getApplicationContext(), FileDownloader.class);
    cancelIntent.putExtra("com.talritor.com.extra.FROM_URI", uri);
    startService(cancelIntent);
  }

  /**
   * Returns false for a null cache, an empty URI, unavailable storage or an uncached URI. It
   * returns true otherwise, including when no path is recorded.
   */
  public final boolean deleteItem(String uri)
  {
    if ((this.cache == null) || (uri == null) || (uri.length() <= 0) || (!AppSettings.isStorageAvailable()) || (!this.cache.isCached(uri)))
    {
      return false;
    }

    String filePath = this.cache.getFilePath(uri);
    if ((filePath == null) || (filePath.length() <= 0)) {
      return true;
    }
    File audioFile = new File(filePath);
    // An existing file is deleted in the background, with DeleteCallback carrying the URI and
    // path. A file that is already gone just has its entry un-kept and set to READY here.
    if (audioFile.exists()) {
      new FileDeleteTask(new DeleteCallback(this, uri, filePath)).execute(new String[] { filePath });
    } else {
      this.cache.setKeep(uri, false);
      this.cache.setStatus(uri, CacheState.READY);
    }
    return true;
  }

  final void broadcastSaved(String filename)
  {
    Intent savedIntent = new Intent();
    savedIntent.setAction("com.talritor.com.AudioCache.broadcast.SAVED");
    savedIntent.addCategory("android.intent.category.DEFAULT");
    savedIntent.putExtra("com.talritor.com.extra.FILENAME", filename);
    sendBroadcast(savedIntent);
  }

  final void broadcastLoaded(String filename)
  {
    Intent loadedIntent = new Intent();
    loadedIntent.setAction("com.talritor.com.AudioCache.broadcast.LOADED");
    loadedIntent.addCategory("android.intent.category.DEFAULT");
    loadedIntent.putExtra("com.talritor.com.extra.FILENAME", filename);
    sendBroadcast(loadedIntent);
  }

  /**
   * Save and load cancellations share this action, so listeners can tell them apart only by the
   * file name.
   */
  final void broadcastCancelled(String filename)
  {
    Intent cancelledIntent = new Intent();
    cancelledIntent.setAction("com.talritor.com.AudioCache.broadcast.CANCELLED");
    cancelledIntent.addCategory("android.intent.category.DEFAULT");
    cancelledIntent.putExtra("com.talritor.com.extra.FILENAME", filename);
    sendBroadcast(cancelledIntent);
  }

  final void broadcastFileError(String file) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.talritor.com.AudioCache.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.talritor.com.extra.FILE", file);
    sendBroadcast(errorIntent);
  }

  /**
   * FileDownloaderReceiver uses this variant when the downloader supplied a non-empty message.
   */
  final void broadcastErrorMessage(String file, String errorMessage) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.talritor.com.AudioCache.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.talritor.com.extra.ERROR_MESSAGE", errorMessage);
    errorIntent.putExtra("com.talritor.com.extra.FILE", file);
    sendBroadcast(errorIntent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ServiceBinder wrapping this service.
    return new ServiceBinder(this);
  }
  
  @Override
  public void onCreate() {
    // A null cache or the shared EMPTY map is replaced with a fresh one so the listener is never
    // attached to EMPTY.
    if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) {
      this.cache = new AudioCacheMap();
    }
    this.cache.setListener(new ServiceCacheListener(this));

    // Each receiver is created and registered only when its field is null, and is unregistered in
    // onDestroy. Save and load state is reset as the saver and loader receivers are registered.
    if (this.downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.talritor.com.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.talritor.com.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.talritor.com.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.talritor.com.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      this.downloaderReceiver = new FileDownloaderReceiver(this);
      if (this.downloaderReceiver != null) {
        registerPrivateReceiver(this.downloaderReceiver, filter);
      }
    }
    if (this.saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.talritor.com.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.talritor.com.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.talritor.com.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      this.saverReceiver = new AudioCacheSaverReceiver(this);
      if (this.saverReceiver != null) {
        registerPrivateReceiver(this.saverReceiver, filter);
        this.isSaving = false;
        this.savingFile = "";
      }
    }
    if (this.loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.talritor.com.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.talritor.com.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.talritor.com.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      this.loaderReceiver = new AudioCacheLoaderReceiver(this);
      if (this.loaderReceiver != null) {
        registerPrivateReceiver(this.loaderReceiver, filter);
        this.isLoading = false;
        this.loadingFile = "";
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START and SET_ITEM take no action here; any unknown action is ignored too. SAVE_CACHE and
    // LOAD_CACHE fall back to a default file name when none is given.
    String action = intent.getAction();

    if (!action.equals("com.talritor.com.AudioCache.action.START")) {
      if (action.equals("com.talritor.com.AudioCache.action.SAVE_CACHE")) {
        String filename = intent.getStringExtra("com.talritor.com.extra.FILENAME");
        if ((filename == null) || (filename.length() == 0)) {
          filename = "com.talritor.com_cache.dat";
        }
        startSave(filename);
      } else if (action.equals("com.talritor.com.AudioCache.action.LOAD_CACHE")) {
        String filename = intent.getStringExtra("com.talritor.com.extra.FILENAME");
        if ((filename == null) || (filename.length() == 0)) {
          filename = "com.talritor.com_cache.dat";
        }

        startLoad(filename);
      } else if (!action.equals("com.talritor.com.AudioCache.action.SET_ITEM")) {
        if (action.equals("com.talritor.com.AudioCache.action.DOWNLOAD")) {
          String uri = intent.getStringExtra("com.talritor.com.extra.FROM_URI");
          // OVERWRITE becomes forceDownload, which skips the already-cached shortcut in
          // requestDownload.
          boolean forceDownload = intent.getBooleanExtra("com.talritor.com.extra.OVERWRITE", false);
          boolean playOnDownload = intent.getBooleanExtra("com.talritor.com.extra.AUTOPLAY", false);
          requestDownload(uri, forceDownload, playOnDownload);
        } else if (action.equals("com.talritor.com.AudioCache.action.DELETE")) {
          String uri = intent.getStringExtra("com.talritor.com.extra.FROM_URI");
          deleteItem(uri);
        }
      }
    }
    // START_NOT_STICKY means the system does not recreate the service after killing it to
    // redeliver a command.
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the framework call onRebind when clients bind again after all have
    // unbound.
    return true;
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first, so a save or load finishing after this point goes unanswered.
    if (this.downloaderReceiver != null) {
      unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.saverReceiver != null) {
      unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.isSaving = false;
      this.savingFile = "";
    }
    if (this.loaderReceiver != null) {
      unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.isLoading = false;
      this.loadingFile = "";
    }

    // This last save must run while cache is still non-null, which is why it precedes clearing it.
    // Because savingFile was just reset, the call is not skipped as a duplicate; an empty
    // loadedFile means no save.
    startSave(this.loadedFile);

    if (this.cache != null) {
      this.cache.setListener(null);
    }
    this.cache = null;
  }

  /**
   * This and the following CacheStore methods forward to the current map. Once cache is null,
   * getters return an empty item, NONE, false or "" and setters do nothing.
   */
  @Override
  public final CacheItem getCacheItem(String key)
  {
    if (this.cache != null) {
      return this.cache.getCacheItem(key);
    }
    return CacheItem.empty();
  }

  @Override
  public final CacheState getStatus(String key)
  {
    if (this.cache != null) {
      return this.cache.getStatus(key);
    }
    return CacheState.NONE;
  }

  @Override
  public final boolean isCached(String key)
  {
    if (this.cache != null) {
      return this.cache.isCached(key);
    }
    return false;
  }

  @Override
  public final boolean hasItem(String key)
  {
    if (this.cache != null) {
      return this.cache.hasItem(key);
    }
    return false;
  }

  @Override
  public final void setListener(CacheListener cacheListener)
  {
    this.listener = cacheListener;
  }

  @Override
  public final String getFileName(String key)
  {
    if (this.cache != null) {
      return this.cache.getFileName(key);
    }
    return "";
  }

  @Override
  public final String getCachePath()
  {
    if (this.cache != null) {
      return this.cache.getCachePath();
    }
    return "";
  }

  @Override
  public final String getFilePath(String key)
  {
    if (this.cache != null) {
      return this.cache.getFilePath(key);
    }
    return "";
  }

  @Override
  public final void setProgress(String key, int progress)
  {
    if (this.cache != null)
      this.cache.setProgress(key, progress);
  }

  @Override
  public final void setStatusAt(String path, int status, CacheState errorStatus)
  {
    if (this.cache != null)
      this.cache.setStatusAt(path, status, errorStatus);
  }

  @Override
  public final void setStatus(String key, CacheState status)
  {
    if (this.cache != null)
      this.cache.setStatus(key, status);
  }

  @Override
  public final String createTempPath(String directory)
  {
    if (this.cache != null) {
      return this.cache.createTempPath(directory);
    }
    return "";
  }

  @Override
  public final void setPath(String key, String path)
  {
    if (this.cache != null)
      this.cache.setPath(key, path);
  }

  @Override
  public final void setKeep(String key, boolean keep)
  {
    if (this.cache != null)
      this.cache.setKeep(key, keep);
  }

  /**
   * Handles saver outcomes only for the file in savingFile, so broadcasts from an earlier save are
   * dropped. SAVED, CANCELLED and ERROR all clear the save state and start any pending load, so a
   * file switch proceeds even when the save fails.
   */
  public static class AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheSaverReceiver(
        AudioCacheService service) {
      this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String receivedAction = intent.getAction();

      if ("com.talritor.com.AudioCacheSaver.broadcast.SAVED"
          .equals(receivedAction)) {
        String file = intent.getStringExtra("com.talritor.com.extra.FILENAME");
        if ((file == null) || (!file.equals(this.service.savingFile)))
          return;
        this.service.broadcastSaved(file);
        this.service.isSaving = false;
        this.service.savingFile = "";

        // startLoad here loads the file selectItem deferred; clearing pendingFile afterwards keeps
        // a later outcome from loading it twice.
        if ((this.service.pendingFile != null)
            && (this.service.pendingFile.length() > 0)) {
          this.service.startLoad(this.service.pendingFile);
          this.service.pendingFile = "";
        }
      } else if ("com.talritor.com.AudioCacheSaver.broadcast.CANCELLED"
          .equals(receivedAction)) {
        String file = intent.getStringExtra("com.talritor.com.extra.FILENAME");
        if ((file == null) || (!file.equals(this.service.savingFile)))
          return;
        this.service.broadcastCancelled(file);
        this.service.isSaving = false;
        this.service.savingFile = "";

        if ((this.service.pendingFile != null)
            && (this.service.pendingFile.length() > 0)) {
          this.service.startLoad(this.service.pendingFile);
          this.service.pendingFile = "";
        }
      } else if ("com.talritor.com.AudioCacheSaver.broadcast.ERROR"
          .equals(receivedAction)) {
        String file = intent.getStringExtra("com.talritor.com.extra.FILENAME");
        if ((file == null) || (!file.equals(this.service.savingFile)))
          return;
        this.service.broadcastError();
        this.service.isSaving = false;
        this.service.savingFile = "";

        if ((this.service.pendingFile != null)
            && (this.service.pendingFile.length() > 0)) {
          this.service.startLoad(this.service.pendingFile);
          this.service.pendingFile = "";
        }
      }
    }
  }

  /**
   * Handles loader outcomes only for the file in loadingFile. CANCELLED and ERROR leave the
   * current map and loadedFile untouched.
   */
  public static class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service)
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
        // The map in the intent replaces the service's map wholesale and is cast to AudioCacheMap,
        // so the loader must send that type.
        this.service.cache = ((AudioCacheMap)intent.getParcelableExtra("com.talritor.com.extra.AUDIO_CACHE"));

        if (file.equals(this.service.pendingFile)) {
          this.service.pendingFile = "";
        }

        // The new map gets a LoaderCacheListener, not the ServiceCacheListener attached in
        // onCreate.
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

  /**
   * Turns downloader broadcasts into item states: DOWNLOADING, DOWNLOADED with keep set, CANCELLED
   * or ERROR. URIs for which the map reports no item are ignored. It reads service.cache directly
   * rather than through the null-checked delegates.
   */
  public static class FileDownloaderReceiver extends BroadcastReceiver
  {
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service)
    {
      this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();

      if ("com.talritor.com.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
        String sourceUrl = intent.getStringExtra("com.talritor.com.extra.FROM_URI");
        if ((sourceUrl == null) || (sourceUrl.length() <= 0) || (!this.service.cache.hasItem(sourceUrl))) {
          return;
        }
        String localFilePath = intent.getStringExtra("com.talritor.com.extra.TO_PATH");

        this.service.cache.setStatus(sourceUrl, CacheState.DOWNLOADING);
        this.service.broadcastDownloading(sourceUrl, localFilePath);
      }

      // This chain starts a new if rather than else-if, but an action equals only one string, so
      // at most one branch runs.
      if ("com.talritor.com.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
        String sourceUrl = intent.getStringExtra("com.talritor.com.extra.FROM_URI");
        if ((sourceUrl == null) || (sourceUrl.length() <= 0) || (!this.service.cache.hasItem(sourceUrl)))
        {
          return;
        }
        String localFilePath = intent.getStringExtra("com.talritor.com.extra.TO_PATH");

        // keep is set before the status becomes DOWNLOADED; deleteItem clears it again.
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
        // Only the status changes on cancel; no AudioCache broadcast is sent from here.
        this.service.cache.setStatus(sourceUrl, CacheState.CANCELLED);
      } else if ("com.talritor.com.FileDownloader.broadcast.ERROR".equals(intentAction)) {
        String sourceUrl = intent.getStringExtra("com.talritor.com.extra.FROM_URI");
        if ((sourceUrl == null) || (sourceUrl.length() <= 0) || (!this.service.cache.hasItem(sourceUrl))) {
          return;
        }
        this.service.cache.setStatus(sourceUrl, CacheState.ERROR);

        // A non-empty message picks broadcastErrorMessage; otherwise the generic ERROR without a
        // file name goes out.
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
}
