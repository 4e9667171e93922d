/*
 * Drives the audio service under Robolectric with a five-track remote playlist and checks playback
 * state and which track follows when one ends, under each repeat mode and under shuffle. Every
 * track is reported by the shadow media player as one second long and ready at once. Playback
 * starts by handing a play intent with a track index straight to onStartCommand and idling the
 * main looper. finishTrack then advances the looper clock by that one second. The test and the
 * service share one Playlist object, so its current index shows where the service has moved.
 */
package com.talritor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Extra under which play() passes the index of the track to start.
     */
    private static final String TRACK_INDEX = "com.talritor.com.extra.TRACK_INDEX";

    /**
     * Robolectric's application, whose shadow records every broadcast sent; the bundled-track test
     * reads those back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The media facts: every track lasts one second and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        for (int i = 0; i < 5; i++) {
            // Each track gets a distinct URI by its index; the shadow player never fetches it,
            // because the provider above answers for every source.
            tracks.add(new AudioItem("http://127.0.0.1:8737/" + i + ".wav", "Track " + i, "",
                    TrackType.REMOTE));
        }
        playlist = new Playlist("AudioServiceTest", "", tracks);
        // create() runs only onCreate, so nothing plays until play() delivers a start command.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        service.notifyPlaylistChanged();
    }

    private void play(int index) {
        // Flags 0 and start id 1; idling the main looper afterwards runs the callbacks the player
        // posted, so the state is already Playing when play() returns.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the loaded track play to its end.
    private void finishTrack() {
        // 1000 ms matches the duration given by the media info provider, so each call ends exactly
        // one track; the tests expect any following track to be playing by the time it returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void bundledTrackPlaysWithItsTitle() {
        // Replaces the remote playlist with a single bundled asset track before playing index 0.
        Playlist assets = new Playlist("Audio77320", "Audio77320/playlist_510289_544672_77320",
                Arrays.asList(new AudioItem("tone.wav", "Tone", "", TrackType.ASSET)));
        service.setPlaylist(assets);
        service.notifyPlaylistChanged();
        play(0);

        assertEquals(PlayerState.Playing, service.getPlayerState());
        assertEquals("Tone", service.getNowPlayingText());
        // The 1000 ms comes from the media info provider in setUp, not from the file itself.
        assertEquals(1000, service.getDuration());
        // Keeps only the last state-changed broadcast, so the assertion sees the state reported
        // after play() finished.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.talritor.com.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                last = intent;
            }
        }
        assertEquals("Playing", last.getStringExtra("com.talritor.com.extra.STATE"));
    }

    @Test
    public void repeatOffPlaysOnAndStopsAfterTheLastTrack() {
        // Starting at 3 of indexes 0 to 4, one ending moves to 4; the second ending has no next
        // track.
        play(3);
        finishTrack();
        assertEquals(4, playlist.getCurrentIndex());
        assertEquals(PlayerState.Playing, service.getPlayerState());

        finishTrack();
        assertEquals(PlayerState.Stopped, service.getPlayerState());
        // After stopping, the current item is cleared but the playlist index stays on the last
        // track, 4.
        assertNull(service.getCurrentItem());
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysTheTrack() {
        // With ONE_TRACK the index stays at 2 after the track ends, and playback goes on.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        play(2);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void repeatAllWrapsToTheFirstTrack() {
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, ending the last track (4) wraps to index 0 instead of stopping.
        play(4);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void shuffleFollowsTheShuffledOrderThenStops() {
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        playlist.shuffle();
        // The play order, read off the playlist itself.
        List<Integer> order = new ArrayList<Integer>();
        // From index -1, five MANUAL moves read the whole shuffled order, the first move giving
        // the first track; play() below resets the index to order.get(0).
        playlist.setCurrentIndex(-1);
        for (int i = 0; i < 5; i++) {
            playlist.moveToNext(TrackAdvanceReason.MANUAL);
            order.add(playlist.getCurrentIndex());
        }

        List<Integer> played = new ArrayList<Integer>();
        play(order.get(0));
        // No repeat mode is set here, so playback is expected to stop after the fifth track, which
        // ends the loop with one index recorded per track.
        while (service.isPlaying()) {
            played.add(playlist.getCurrentIndex());
            finishTrack();
        }
        assertEquals(order, played);
    }
}
