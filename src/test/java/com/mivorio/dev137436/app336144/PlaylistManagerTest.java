package com.mivorio.dev137436.app336144;

import static com.mivorio.dev137436.app336144.Radio56029_PlaylistManager.ACTION_EXPAND;
import static com.mivorio.dev137436.app336144.Radio56029_PlaylistManager.ACTION_LOAD;
import static com.mivorio.dev137436.app336144.Radio56029_PlaylistManager.ACTION_SAVE;
import static com.mivorio.dev137436.app336144.Radio56029_PlaylistManager.EXTRA_FILENAME;
import static com.mivorio.dev137436.app336144.Radio56029_PlaylistManager.EXTRA_STATUS;
import static com.mivorio.dev137436.app336144.TestSupport.app;
import static com.mivorio.dev137436.app336144.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private TestSupport.Broadcasts broadcasts;

    @Before
    public void listen() {
        Radio56029_PlaylistManager.setCurrentPlaylist(null);
        broadcasts = new TestSupport.Broadcasts("Radio56029.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "Radio56029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", "Radio56029.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                "Radio56029.PlaylistManager.broadcast.PLAYLIST_SAVED", "Radio56029.PlaylistManager.broadcast.ERROR");
    }

    private static Radio56029_PlaylistManager handle(Intent intent) {
        final Radio56029_PlaylistManager manager = Robolectric.buildService(Radio56029_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        idle();
        return manager;
    }

    private static Intent intent(String action, String filename) {
        return new Intent(action, null, app(), Radio56029_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    private static Playlist morning() {
        final Playlist.Builder builder = new Playlist.Builder("p1", "Morning");
        builder.author = "Radio";
        builder.copyright = "(c)";
        return builder.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"first", "second"},
                new String[] {"audio/mpeg", "audio/mpeg"}).build();
    }

    private static List<String> files(Playlist playlist) {
        final List<String> files = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) files.add(track.file + " " + track.title + " " + track.description + " " + track.type);
        return files;
    }

    private static PlaylistStatus status() {
        return Radio56029_PlaylistManager.getStatus(app());
    }

    private String lastStatus() {
        return broadcasts.last().getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void savesThePlaylistAndLoadsItBack() {
        Radio56029_PlaylistManager.setCurrentPlaylist(morning());
        handle(intent(ACTION_SAVE, "morning.pl"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts.names());
        assertEquals(PlaylistStatus.SAVED, status());

        Radio56029_PlaylistManager.setCurrentPlaylist(null);
        handle(Radio56029_PlaylistManager.createLoadIntent(app(), "morning.pl"));

        assertEquals("PLAYLIST_LOADED", broadcasts.names().get(1));
        assertEquals("p1", broadcasts.last().getStringExtra(Radio56029_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, status());
        final Playlist loaded = Radio56029_PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning Radio null (c)", loaded.title + " " + loaded.author + " " + loaded.subtitle + " " + loaded.copyright);
        assertEquals(files(morning()), files(loaded));
        assertEquals(loaded, AudioService.playlist);
    }

    @Test
    public void expandsTheCurrentPlaylistWithThePreloadedTracksAndSavesIt() {
        Radio56029_PlaylistManager.setCurrentPlaylist(morning());
        handle(intent(ACTION_EXPAND, "expanded.pl").putExtra(Radio56029_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(Radio56029_PlaylistManager.EXTRA_FILES_RES_ID, R.array.preloaded_track_files)
                .putExtra(Radio56029_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.preloaded_track_titles)
                .putExtra(Radio56029_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.preloaded_track_descriptions)
                .putExtra(Radio56029_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.preloaded_track_types));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names());
        assertSame(Radio56029_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        handle(Radio56029_PlaylistManager.createLoadIntent(app(), "expanded.pl"));
        final Playlist loaded = Radio56029_PlaylistManager.getCurrentPlaylist();
        final String[] titles = app().getResources().getStringArray(R.array.preloaded_track_titles);
        assertEquals(titles.length, loaded.tracks.size());
        assertEquals(titles[1], loaded.tracks.get(1).title);
        assertEquals("Radio", loaded.author);
    }

    @Test
    public void failedLoadsReportWhy() throws Exception {
        handle(intent(ACTION_LOAD, ""));
        assertEquals("ERROR", broadcasts.names().get(0));
        assertEquals("ERROR_LOADING", lastStatus());

        handle(Radio56029_PlaylistManager.createLoadIntent(app(), "missing.pl"));
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.names().get(1));
        assertEquals("NOT_FOUND", lastStatus());

        Radio56029_PlaylistManager.setCurrentPlaylist(morning());
        handle(intent(ACTION_SAVE, "old.pl"));
        assertTrue(app().getFileStreamPath("old.pl").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        handle(intent(ACTION_LOAD, "old.pl"));
        assertEquals("STALE", lastStatus());

        Files.write(app().getFileStreamPath("broken.pl").toPath(), "not a playlist".getBytes());
        handle(Radio56029_PlaylistManager.createLoadIntent(app(), "broken.pl"));
        assertEquals("ERROR_LOADING", lastStatus());
        assertFalse(broadcasts.names().contains("PLAYLIST_LOADED"));
    }

    @Test
    public void expandOrSaveWithoutPlaylistOrNameFails() {
        handle(intent(ACTION_EXPAND, null));
        assertEquals("ERROR_EXPANDING", lastStatus());
        handle(intent(ACTION_SAVE, "none.pl"));
        assertEquals("ERROR_SAVING", lastStatus());

        Radio56029_PlaylistManager.setCurrentPlaylist(morning());
        handle(intent(ACTION_SAVE, ""));
        assertEquals("ERROR_SAVING", lastStatus());
        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), broadcasts.names());
        assertFalse(new File(app().getFilesDir(), "none.pl").exists());
    }

    @Test
    public void cancelStopsTheLoadAndTheStatusIsShared() {
        Radio56029_PlaylistManager.setCurrentPlaylist(morning());
        handle(intent(ACTION_SAVE, "morning.pl"));
        Radio56029_PlaylistManager.setCurrentPlaylist(null);
        final Intent load = Radio56029_PlaylistManager.createLoadIntent(app(), "morning.pl");
        final Radio56029_PlaylistManager manager = Robolectric.buildService(Radio56029_PlaylistManager.class, load).create().get();

        manager.onStartCommand(new Intent(Radio56029_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(load);
        idle();

        assertEquals("CANCELLED_LOADING", lastStatus());
        assertNull(Radio56029_PlaylistManager.getCurrentPlaylist());
        assertFalse(Radio56029_PlaylistManager.isLoadingOrExpanding(app()));
        app().getSharedPreferences(Radio56029_PlaylistManager.SHARED_PREFERENCES, 0).edit()
                .putString(Radio56029_PlaylistManager.PREFERENCE_STATUS, "EXPANDING").commit();
        assertTrue(Radio56029_PlaylistManager.isExpanding(app()));
        assertTrue(Radio56029_PlaylistManager.isSavingOrExpanding(app()));
        assertTrue(Radio56029_PlaylistManager.isLoadingOrExpanding(app()));
    }

    @Test
    public void loadsFromAUrl() throws Exception {
        Radio56029_PlaylistManager.setCurrentPlaylist(morning());
        handle(intent(ACTION_SAVE, "served.pl"));
        final HttpServer server = TestSupport.serve("/served.pl", "application/octet-stream",
                Files.readAllBytes(app().getFileStreamPath("served.pl").toPath()));
        try {
            Radio56029_PlaylistManager.setCurrentPlaylist(null);
            handle(Radio56029_PlaylistManager.createLoadIntent(app(), TestSupport.url(server, "/served.pl")));
        } finally {
            server.stop(0);
        }
        assertEquals("PLAYLIST_LOADED", broadcasts.names().get(1));
        assertEquals(files(morning()), files(Radio56029_PlaylistManager.getCurrentPlaylist()));
    }
}
