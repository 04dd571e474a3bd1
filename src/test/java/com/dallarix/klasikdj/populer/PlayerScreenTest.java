/*
 * Runs the player screens as Android launches them and checks the listed tracks, the saved and
 * loaded playlist, and the track info dialogs. Tapping a row shows progress dialog 3. For a track
 * with a location, a worker thread named ApiRequest reads tags that Robolectric answers from the
 * metadata or exceptions set per location. Its result replaces dialog 3 with info dialog 2, or
 * with a failure toast. After each test, resetPlaylists clears every manager's static playlist, so
 * each test starts its screen afresh.
 */
package com.dallarix.klasikdj.populer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Titles in list order; the fourth, Coming Soon, has no location.
     */
    private static final List<String> TITLES = Arrays.asList("DJ Mix 1", "DJ Mix 2", "DJ Remix 3", "Coming Soon");
    /**
     * Locations of the first two tracks, for which tag and unopenable set metadata or an
     * exception.
     */
    private static final String MIX_1 = "https://audio.example.org/klasik/dj-mix-1.mp3";
    private static final String MIX_2 = "https://audio.example.org/klasik/dj-mix-2.mp3";

    private final StartedServices services = new StartedServices();

    @After
    public void resetPlaylists() {
        // The playlist is held in a static of each manager, so without this the next test's screen
        // would find it already set.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1623296225_f407d104a1_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1623301022_bd4b8aa649_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts a screen as Android does and plays its playlist manager's part. */
    private <T extends PlayerScreen> ActivityController<T> start(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        // Runs the services setup started, so the playlist is in place before the test reads the
        // list.
        services.runAll();
        return controller;
    }

    private static List<String> listed(PlayerScreen screen) {
        RecyclerView list = screen.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        // Reads only the rows attached as children, that is, the tracks the layout shows.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        return titles;
    }

    /** Taps a track; dialog 3 shows. */
    private static ShadowActivity tap(PlayerScreen screen, int position) {
        ((RecyclerView) screen.findViewById(R.id.track_list)).getChildAt(position).performClick();
        ShadowActivity shadow = shadowOf(screen);
        assertTrue(shadow.getDialogById(3) instanceof ProgressDialog);
        return shadow;
    }

    /** Waits for ApiRequest's worker thread, then runs what it posted to the main thread. */
    private static void answered() throws InterruptedException {
        // Finds the worker by name and joins it; if it has already ended none is found, and the
        // idle alone runs what it posted.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("ApiRequest"))
                thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tag(String location, int key, String value) {
        // The shadow keys metadata by data source, so the location must match the one the screen
        // gives the retriever.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(location, new HashMap<>()), key, value);
    }

    private static void tagAll(String location) {
        tag(location, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        tag(location, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
        tag(location, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        tag(location, MediaMetadataRetriever.METADATA_KEY_GENRE, "House");
    }

    private static void unopenable(String location) {
        // Opening this location then throws, which the tests expect to end in the failure toast
        // and the kept message.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(location, new HashMap<>()),
                new IllegalArgumentException("cannot open"));
    }

    /** Dialog 3 went and dialog 2 shows the title and body. */
    private static void assertInfoDialog(ShadowActivity screen, String title, String body) {
        assertNull(screen.getDialogById(3));
        AlertDialog dialog = (AlertDialog) screen.getDialogById(2);
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals(title, shadow.getTitle().toString());
        assertEquals(body, shadow.getMessage().toString());
    }

    /** Dialog 3 went, a toast told of it and dialog 2 did not open. */
    private static void assertFailed(ShadowActivity screen) {
        assertNull(screen.getDialogById(3));
        // The last dialog shown is still 3, which shows that dialog 2 never opened.
        assertEquals(3, (int) screen.getLastShownDialogId());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The first start expands the resource playlist and saves it, ending SAVED. After the static
     * playlist is cleared, a second start loads the saved file and ends FRESH with the title
     * Klasik DJ.
     */
    @Test
    public void firstStartExpandsAndSavesSecondStartLoads() {
        ActivityController<AudioplayerActivity> first = start(AudioplayerActivity.class);
        assertEquals(TITLES, listed(first.get()));
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.getStatus(first.get()));
        first.destroy();
        AudioplayerPlaylistManager.setCurrentPlaylist(null);

        AudioplayerActivity second = start(AudioplayerActivity.class).get();
        assertEquals(TITLES, listed(second));
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(second));
        assertEquals("Klasik DJ", AudioplayerPlaylistManager.getCurrentPlaylist().title);
    }

    @Test
    public void trackInfoWithTags() throws Exception {
        tagAll(MIX_1);
        AudioplayerActivity screen = start(AudioplayerActivity.class).get();
        ShadowActivity shadow = tap(screen, 0);
        answered();
        // The body lists artist, album and year, then the location; this screen does not show the
        // genre.
        assertInfoDialog(shadow, "DJ Mix 1", "Artist A\nAlbum B\n1999\n" + MIX_1);
        // The track view shows the title, then the artist on a second line.
        assertEquals("DJ Mix 1\nArtist A", screen.trackView.getText().toString());
    }

    /**
     * A track without a location is answered with no worker thread, so idling the main looper is
     * enough, and its info fields stay empty.
     */
    @Test
    public void trackWithoutLocation() {
        AudioplayerActivity screen = start(AudioplayerActivity.class).get();
        ShadowActivity shadow = tap(screen, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertInfoDialog(shadow, "Coming Soon", "");
        // Joined so that any field that is not empty fails; a null field would print as null.
        assertEquals("", screen.infoArtist + screen.infoAlbum + screen.infoYear);
    }

    @Test
    public void audioThatCannotBeOpened() throws Exception {
        unopenable(MIX_2);
        AudioplayerActivity screen = start(AudioplayerActivity.class).get();
        ShadowActivity shadow = tap(screen, 1);
        answered();
        assertFailed(shadow);
        // The exception's message is kept on the screen.
        assertEquals("cannot open", screen.errorMessage);
    }

    /** A suffixed screen's own path: the list, tags with its third field, no location, failure. */
    private <T extends PlayerScreen> void suffixedScreen(Class<T> type, String thirdField,
                                                         Function<T, String> errorMessage) throws Exception {
        tagAll(MIX_1);
        unopenable(MIX_2);
        T screen = start(type).get();
        assertEquals(TITLES, listed(screen));
        ShadowActivity shadow = tap(screen, 0);
        answered();
        // Suffixed screens show the description where AudioplayerActivity shows the location;
        // thirdField is the year or the genre, depending on the screen.
        assertInfoDialog(shadow, "DJ Mix 1", "Artist A\nAlbum B\n" + thirdField + "\nClassical DJ mix, part one");
        assertEquals("DJ Mix 1\nArtist A", screen.trackView.getText().toString());
        tap(screen, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Coming Soon shows its description, with no worker thread involved.
        assertInfoDialog(shadow, "Coming Soon", "Not released yet");
        tap(screen, 1);
        answered();
        assertFailed(shadow);
        // Each screen keeps the message in a field with its own name, which errorMessage reads.
        assertEquals("cannot open", errorMessage.apply(screen));
    }

    @Test
    public void f407d104a1ShowsYearAndDescription() throws Exception {
        suffixedScreen(Audioplayer_1623296225_f407d104a1.class, "1999", screen -> screen.lastErrorMessage);
    }

    @Test
    public void bd4b8aa649ShowsGenreAndDescription() throws Exception {
        suffixedScreen(Audioplayer_1623301022_bd4b8aa649.class, "House", screen -> screen.errorMessage);
    }
}
