package com.talritor.com;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over with setPlaylist, one MediaPlayer for all
 * of them. The screens start it with the play/pause/stop/next/previous actions, read its state
 * through the binder, and follow it through the broadcasts below.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    private static final String ACTION_PLAY = "com.talritor.com.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.talritor.com.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.talritor.com.audio.action.STOP";
    private static final String ACTION_NEXT = "com.talritor.com.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.talritor.com.audio.action.PREVIOUS";

    /**
     * Created in onCreate, then released and set to null in onDestroy.
     */
    MediaPlayer mediaPlayer;
    private Playlist playlist;
    /**
     * The track loaded in the player; null while stopped.
     */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    /**
     * Whether the next play command on the paused track resumes it where it was. A screen clears
     * it before a play it means as a fresh start; every command sets it back.
     */
    private boolean resumePosition = true;

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system never restarts the service with a null intent, so
        // intent is not null here.
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            // -1 means no track was named.
            int index = intent.getIntExtra("com.talritor.com.extra.TRACK_INDEX", -1);

            if (playlist != null) {
                // Resumes only when paused on the very track the index names; anything else
                // reloads from the start.
                if (resumePosition && state == PlayerState.Paused
                        && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
                    mediaPlayer.start();
                    setState(PlayerState.Playing);
                } else {
                    // With no track chosen yet, play starts at the first track of the play order.
                    if (!playlist.isValidIndex(index)
                            && playlist.moveToNext(TrackAdvanceReason.MANUAL)) {
                        index = playlist.getCurrentIndex();
                    }
                    playTrack(index);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlayerState.Playing) {
                // Pause works only while playing; a pause during Preparing is ignored.
                mediaPlayer.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(TrackAdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                playTrack(playlist.getCurrentIndex());
            }
        }

        // Every command sets this back, even one that did nothing, so setResumePosition(false)
        // applies to the next command only.
        resumePosition = true;

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player cannot be used after release, so the field is cleared with it.
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }

    /**
     * Makes the track at index current and starts loading it; onPrepared starts it.
     */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);

        if (item == null) {
            return;
        }

        // Index, item and title are set and announced before loading, so screens show the new
        // track while it prepares.
        playlist.setCurrentIndex(index);
        currentItem = item;
        sendPlayerBroadcast(new Intent("com.talritor.com.broadcast.TRACK_CHANGED"));
        // A track without a title shows its uri.
        setNowPlayingText(item.getTitle().length() > 0 ? item.getTitle() : item.getUri());
        setState(PlayerState.Preparing);

        // reset returns the player to idle from any state, as setDataSource requires.
        mediaPlayer.reset();

        try {
            if (item.isAsset()) {
                String folder = playlist.getAudioFolder();
                // Asset uris are relative to the playlist folder; a null or empty folder means the
                // asset root. For example, folder music and uri a.mp3 open music/a.mp3.
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && folder.length() > 0
                                ? folder + "/" + item.getUri() : item.getUri());

                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // The player no longer needs the descriptor once setDataSource returns, so it
                    // is closed here on every path.
                    descriptor.close();
                }
            } else {
                mediaPlayer.setDataSource(item.getUri());
            }

            // Preparation runs off the main thread; onPrepared or onError follows.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            failPlayback();
        }
    }

    private void stopPlayback() {
        // Stopping while already stopped sends no broadcasts.
        if (state != PlayerState.Stopped) {
            mediaPlayer.reset();
            currentItem = null;
            setNowPlayingText("");
            setState(PlayerState.Stopped);
        }
    }

    /**
     * Stops, then reports the track that could not be played; the screens show the message as
     * the title.
     */
    private void failPlayback() {
        // Saved before stopPlayback clears the now-playing text.
        String title = nowPlayingText;

        stopPlayback();

        Intent intent = new Intent("com.talritor.com.broadcast.ERROR");
        intent.putExtra("com.talritor.com.extra.ERROR_MESSAGE",
                getString(R.string.audio_service_unable_to_play, title));
        sendPlayerBroadcast(intent);
    }

    private void setState(PlayerState newState) {
        // A broadcast is sent on every call, even when the state is unchanged.
        state = newState;

        // The playlist carries the state for the row icon of its current track.
        if (playlist != null) {
            playlist.setPlayerState(newState);
        }

        Intent intent = new Intent("com.talritor.com.broadcast.STATE_CHANGED");
        intent.putExtra("com.talritor.com.extra.STATE", newState.name());
        intent.putExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
        sendPlayerBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;

        Intent intent = new Intent("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.talritor.com.extra.NOW_PLAYING_TEXT", text);
        sendPlayerBroadcast(intent);
    }

    private void sendPlayerBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // A prepared track always starts at once; there is no prepared-but-paused state.
        player.start();
        setState(PlayerState.Playing);
    }

    /**
     * At the end of a track the playlist picks the next one by its repeat mode and play order;
     * without one, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (playlist != null && playlist.moveToNext(TrackAdvanceReason.END_OF_TRACK)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        failPlayback();
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        Intent intent = new Intent("com.talritor.com.broadcast.POSITION_CHANGED");
        intent.putExtra("com.talritor.com.extra.SEEK_POSITION", getCurrentPosition());
        sendPlayerBroadcast(intent);
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the very instance the screen gives; the screen goes on changing it in place.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Called after the playlist was handed over or changed: it takes over the player state.
     */
    void notifyPlaylistChanged() {
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
    }

    void setResumePosition(boolean resumePosition) {
        this.resumePosition = resumePosition;
    }

    PlayerState getPlayerState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isIdle() {
        return state == PlayerState.Stopped;
    }

    /**
     * True while a track is loaded (playing or paused), so its duration and position are known.
     */
    boolean hasCurrentTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /**
     * True when the loaded track comes over the network.
     */
    boolean isStreaming() {
        // hasCurrentTrack guards currentItem, which is null while stopped.
        return hasCurrentTrack() && currentItem.isRemote();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    int getDuration() {
        // -1 while nothing is loaded, including while preparing.
        return hasCurrentTrack() ? mediaPlayer.getDuration() : -1;
    }

    int getCurrentPosition() {
        return hasCurrentTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    void seekTo(int position) {
        if (hasCurrentTrack()) {
            // Ignored while stopped or preparing. onSeekComplete then broadcasts the new position.
            mediaPlayer.seekTo(position);
        }
    }

    RepeatMode getRepeatMode() {
        // Without a playlist, the defaults OFF and SEQUENTIAL are reported.
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }
}
