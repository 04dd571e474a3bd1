/*
 * Checks the four playlist managers alike. The M record maps the members whose names differ, and
 * reflection calls the static methods they name the same way. setUp registers one receiver for
 * five broadcasts of every manager, and run starts intents, runs the services and returns the
 * broadcasts with the manager's prefix cut. Tests cover saving and loading, expanding with and
 * without a save, stale and missing files, cancelling, a file that is no playlist, and the
 * persisted status. tearDown clears each manager's playlist, so the tests stay independent.
 */
package com.dallarix.klasikdj.populer;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra keys are the same for every manager; only the action prefixes differ.
     */
    private static final String X = "com.dallarix.klasikdj.populer.PlaylistManager.extra.";

    /** A manager with the members whose names differ between the four. */
    private record M(Class<?> cls, Consumer<Playlist> set, Supplier<Playlist> get,
                     Function<ContextWrapper, PlaylistStatus> status) {
    }

    /**
     * Tests for a single manager pick MANAGERS[1] to [3] by position, so the order matters.
     */
    private static final M[] MANAGERS = {
            new M(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager::setCurrentPlaylist,
                    AudioplayerPlaylistManager::getCurrentPlaylist, AudioplayerPlaylistManager::getStatus),
            new M(Audioplayer_1623296190_fde7fb17fc_PlaylistManager.class, Audioplayer_1623296190_fde7fb17fc_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1623296190_fde7fb17fc_PlaylistManager::getLoadedPlaylist, Audioplayer_1623296190_fde7fb17fc_PlaylistManager::readStatus),
            new M(Audioplayer_1623296225_f407d104a1_PlaylistManager.class, Audioplayer_1623296225_f407d104a1_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1623296225_f407d104a1_PlaylistManager::getCurrentPlaylist, Audioplayer_1623296225_f407d104a1_PlaylistManager::readStatus),
            new M(Audioplayer_1623301022_bd4b8aa649_PlaylistManager.class, Audioplayer_1623301022_bd4b8aa649_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1623301022_bd4b8aa649_PlaylistManager::getCurrentPlaylist, Audioplayer_1623301022_bd4b8aa649_PlaylistManager::readStatus),
    };
    /**
     * Each broadcast as action, STATUS, FILENAME and PLAYLIST_ID, with null for an absent extra;
     * run empties it after reading.
     */
    private final List<String> got = new ArrayList<>();
    private Application app;
    private StartedServices services;

    /** Calls the static method of m that all four managers name alike. */
    private static <T> T call(M m, String name, Object... args) throws Exception {
        // Matches by name only and takes the first match, so a name declared twice with different
        // parameters could invoke the wrong method.
        for (Method method : m.cls().getDeclaredMethods())
            if (method.getName().equals(name))
                return (T) method.invoke(null, args);
        throw new NoSuchMethodException(name);
    }

    @Before
    public void setUp() throws Exception {
        services = new StartedServices();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // A broadcast matches only if each of its categories is in the filter, so DEFAULT is
        // listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (M m : MANAGERS)
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(call(m, "getActionPrefix") + "broadcast." + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                got.add(i.getAction() + " " + i.getStringExtra(X + "STATUS") + " " + i.getStringExtra(X + "FILENAME")
                        + " " + i.getStringExtra(X + "PLAYLIST_ID"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (M m : MANAGERS)
            m.set().accept(null);
    }

    /** Starts the intents as the app does, runs them and returns m's broadcasts, its prefix cut. */
    private List<String> run(M m, Intent... intents) throws Exception {
        // Started through the application, as the app starts them; runAll then runs what was
        // started.
        for (Intent intent : intents)
            app.startService(intent);
        services.runAll();
        List<String> result = new ArrayList<>();
        for (String s : got)
            result.add(s.replace(call(m, "getActionPrefix") + "broadcast.", ""));
        got.clear();
        return result;
    }

    private Intent intent(M m, String action, String filename) throws Exception {
        // FILENAME is always put, even when it is null, as for CANCEL.
        return new Intent(call(m, "getActionPrefix") + "action." + action, null, app, m.cls()).putExtra(X + "FILENAME", filename);
    }

    private Intent load(M m, String filename) throws Exception {
        // Uses the manager's own intent builder, so the load tests cover it too.
        return call(m, "createLoadIntent", app, filename);
    }

    private Intent expand(M m, boolean save) throws Exception {
        // The output is named ex; the four string-array resources make up the playlist, and
        // SAVE_AFTER_EXPANDING decides whether a save follows.
        return intent(m, "EXPAND", "ex").putExtra(X + "SAVE_AFTER_EXPANDING", save)
                .putExtra(X + "FILES_RES_ID", R.array.playlist_files).putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** A playlist with every field set (most to their own names), and two tracks. */
    private static Playlist sample() throws Exception {
        Playlist p = new Playlist();
        // Every public String field gets its own name, e.g. id becomes "id"; the broadcasts and
        // the expand test read these back.
        for (Field f : Playlist.class.getFields())
            if (f.getType() == String.class)
                f.set(p, f.getName());
        // A real newline next to a literal backslash and n, which a saved file must keep apart.
        p.description = "two\nlines \\n";
        p.tracks.add(new AudioItem("One, two: three", "https://example.org/1.mp3", "First\nsecond", "audio/mpeg"));
        // An empty location, a null description and a null type check how absent values survive a
        // save.
        p.tracks.add(new AudioItem("Soon", "", null, null));
        return p;
    }

    /**
     * Both sides are walked in the same getFields order, and a null prints as null.
     */
    private static String dump(Playlist p) throws Exception {
        StringBuilder s = new StringBuilder();
        for (Field f : Playlist.class.getFields())
            if (f.getType() == String.class)
                s.append(f.get(p)).append('|');
        for (AudioItem t : p.tracks)
            s.append(t.title).append('|').append(t.location).append('|').append(t.description).append('|').append(t.trackType).append('|');
        return s.toString();
    }

    @Test
    public void eachManagerSavesAndLoads() throws Exception {
        for (M m : MANAGERS) {
            m.set().accept(sample());
            // SAVE answers with no status, the file name and no id.
            assertEquals(List.of("PLAYLIST_SAVED null pl null"), run(m, intent(m, "SAVE", "pl")));
            assertEquals(PlaylistStatus.SAVED, m.status().apply(app));
            m.set().accept(null);
            // LOAD answers with the file name and the playlist's id, which sample set to "id".
            assertEquals(List.of("PLAYLIST_LOADED null pl id"), run(m, load(m, "pl")));
            // Compared field by field through dump.
            assertEquals(dump(sample()), dump(m.get().get()));
            assertEquals(PlaylistStatus.FRESH, m.status().apply(app));
        }
    }

    /**
     * Manager 1 loads a file PlaylistLoader saved directly. Backdated by 25 hours, the same file
     * loads as STALE, a name with no file as NOT_FOUND, and an empty name as an ERROR with
     * ERROR_LOADING.
     */
    @Test
    public void loadOfOldMissingOrUnnamedPlaylist() throws Exception {
        M m = MANAGERS[1];
        new Playlist.PlaylistLoader(sample()).save(app, "pl");
        assertEquals(List.of("PLAYLIST_LOADED null pl id"), run(m, intent(m, "LOAD", "pl")));
        new File(app.getFilesDir(), "pl.m3u").setLastModified(System.currentTimeMillis() - 25 * 3600000L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE pl null"), run(m, intent(m, "LOAD", "pl")));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND none null"), run(m, intent(m, "LOAD", "none")));
        // The two spaces surround the empty FILENAME between STATUS and PLAYLIST_ID.
        assertEquals(List.of("ERROR ERROR_LOADING  null"), run(m, intent(m, "LOAD", "")));
    }

    @Test
    public void eachManagerExpandsAndSaves() throws Exception {
        for (M m : MANAGERS) {
            m.set().accept(sample());
            // Expanding sends EXPANDED and then, because a save was asked for, SAVED under the
            // name ex.
            assertEquals(List.of("PLAYLIST_EXPANDED null null id", "PLAYLIST_SAVED null ex null"), run(m, expand(m, true)));
            assertEquals(PlaylistStatus.SAVED, m.status().apply(app));
            Playlist expanded = m.get().get();
            // The expanded playlist is the very object AudioService holds.
            assertSame(expanded, AudioService.playlist);
            // Expansion keeps the sample's id and title but replaces its two tracks with the four
            // from the resources.
            assertEquals("id title 4", expanded.id + " " + expanded.title + " " + expanded.tracks.size());
            AudioItem last = expanded.tracks.get(3);
            // The last resource track has an empty location, its description and audio/mpeg as its
            // type.
            assertEquals("Coming Soon||Not released yet|audio/mpeg", last.title + "|" + last.location + "|" + last.description + "|" + last.trackType);
            Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
            saved.load(app, "ex");
            // Reading ex back gives the same fields, so the save kept all of them.
            assertEquals(dump(expanded), dump(saved.buildPlaylist(app)));
        }
    }

    /**
     * Without a save the status stays EXPANDED and ex.m3u is not written; with no playlist set,
     * expanding fails with ERROR_EXPANDING.
     */
    @Test
    public void expandWithoutSaveOrPlaylist() throws Exception {
        M m = MANAGERS[2];
        m.set().accept(sample());
        assertEquals(List.of("PLAYLIST_EXPANDED null null id"), run(m, expand(m, false)));
        assertEquals(PlaylistStatus.EXPANDED, m.status().apply(app));
        assertFalse(new File(app.getFilesDir(), "ex.m3u").exists());
        m.set().accept(null);
        assertEquals(List.of("ERROR ERROR_EXPANDING null null"), run(m, expand(m, true)));
    }

    /**
     * Saving with no playlist set sends ERROR with ERROR_SAVING and persists that status.
     */
    @Test
    public void saveWithoutPlaylist() throws Exception {
        M m = MANAGERS[3];
        assertEquals(List.of("ERROR ERROR_SAVING pl null"), run(m, intent(m, "SAVE", "pl")));
        assertEquals(PlaylistStatus.ERROR_SAVING, m.status().apply(app));
    }

    /**
     * A CANCEL started ahead of a load or an expand cancels it. The load leaves no playlist and
     * ends CANCELLED_LOADING, and the expand ends CANCELLED_EXPANDING.
     */
    @Test
    public void eachManagerCancelsLaterLoadAndExpand() throws Exception {
        new Playlist.PlaylistLoader(sample()).save(app, "pl");
        for (M m : MANAGERS) {
            // Both intents are started before run, so the cancel is already in place when the load
            // runs.
            services.start(intent(m, "CANCEL", null));
            services.start(load(m, "pl"));
            assertEquals(List.of("ERROR CANCELLED_LOADING pl null"), run(m));
            assertNull(m.get().get());
            m.set().accept(sample());
            services.start(intent(m, "CANCEL", null));
            services.start(expand(m, false));
            assertEquals(List.of("ERROR CANCELLED_EXPANDING null id"), run(m));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status().apply(app));
        }
    }

    @Test
    public void eachManagerReportsAFileThatIsNoPlaylist() throws Exception {
        // The file exists under the playlist name but holds no playlist, so each manager sends
        // NOT_LOADED with ERROR_LOADING.
        Files.writeString(new File(app.getFilesDir(), "pl.m3u").toPath(), "not a playlist\n");
        for (M m : MANAGERS) {
            assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING pl null"), run(m, load(m, "pl")));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status().apply(app));
        }
    }

    @Test
    public void eachManagerReadsPersistedStatus() throws Exception {
        for (M m : MANAGERS) {
            // With nothing stored, the status reads UNKNOWN.
            assertEquals(PlaylistStatus.UNKNOWN, m.status().apply(app));
            String prefs = call(m, "getActionPrefix");
            // status, isExpanding, isLoadingOrExpanding, isSavingOrExpanding
            for (String row : new String[]{"LOADING false true false", "EXPANDING true true true", "SAVING false false true", "FRESH false false false"}) {
                String status = row.split(" ")[0];
                // The preferences are named by the action prefix without its last character, and
                // STATUS holds the enum constant's name.
                app.getSharedPreferences(prefs.substring(0, prefs.length() - 1), 0).edit().putString("STATUS", status).commit();
                // LOADING counts only as loading or expanding, EXPANDING counts for all three
                // checks, SAVING only as saving or expanding, and FRESH for none.
                assertEquals(row, m.status().apply(app) + " " + call(m, "isExpanding", app) + " "
                        + call(m, "isLoadingOrExpanding", app) + " " + call(m, "isSavingOrExpanding", app));
            }
        }
    }
}
