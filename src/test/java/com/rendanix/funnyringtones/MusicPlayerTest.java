/*
 * Drives the app end to end under Robolectric. Each test launches MainActivity, taps a list row
 * and builds MusicPlayer from the intent that tap started. It then checks playback, menu actions,
 * audio focus and saving the sound. Media playback reports a fixed duration, and the media store
 * and contacts provider are in-memory providers, so saved rows can be queried back. The tests read
 * the current player and sound id through ListAdapter's static fields, since MusicPlayer pauses
 * and releases that same player.
 */
package com.rendanix.funnyringtones;

import static android.provider.MediaStore.Audio.Media.IS_ALARM;
import static android.provider.MediaStore.Audio.Media.IS_MUSIC;
import static android.provider.MediaStore.Audio.Media.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.Media.IS_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import device.MemoryProvider;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    /**
     * Set by the first open() in a test and reused by later calls; JUnit makes a new instance per
     * test, so each test starts a fresh MainActivity.
     */
    MainActivity main;

    @Before
    public void knowTheSoundsAndTheMediaStore() {
        // Every media source reports a 500 ms duration and no preparation delay, so a sound
        // completes once the looper runs past half a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Inserts and queries under the "media" authority go to in-memory tables, which start
        // empty for each test.
        ShadowContentResolver.registerProviderInternal("media", new MemoryProvider());
    }

    /** Starts the app from its launcher intent and taps a row of the list, as a user does. */
    MusicPlayer open(int row) {
        if (main == null) {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.rendanix.funnyringtones");
            // Checks that the launcher intent resolves to MainActivity, so the tests start where a
            // user does.
            assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
            main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        }
        shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(row);
        // getNextStartedActivity consumes the intent that ListAdapter's click started, so a second
        // open() in the same test reads its own tap's intent.
        return Robolectric.buildActivity(MusicPlayer.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static int shown(ImageView view) {
        // Gives the resource id the displayed drawable was loaded from, for comparison with icon
        // ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static boolean released(MediaPlayer player) {
        // A released ShadowMediaPlayer is in the END state.
        return shadowOf(player).getState() == ShadowMediaPlayer.State.END;
    }

    @Test
    public void startOpensTheTappedSoundPlaying() throws InterruptedException {
        MusicPlayer player = open(1);

        // Row 1 is the second of three sounds, "Middle Beep"; its name titles the player and fills
        // the name view, and tone_mid becomes the current sound.
        assertEquals(3, ((ListView) main.findViewById(R.id.list)).getCount());
        assertEquals("Middle Beep", player.getTitle().toString());
        assertEquals("Middle Beep", ((TextView) player.findViewById(R.id.get_name)).getText().toString());
        assertEquals(R.raw.tone_mid, ListAdapter.pos);
        assertTrue(ListAdapter.mediaPlayer.isPlaying());
        ImageView background = player.findViewById(R.id.ivBackGround);
        // Polls up to 100 times, 50 ms apart (about 5 seconds), idling the main looper each time
        // so work posted to it can set the background before the check.
        for (int i = 0; i < 100 && background.getBackground() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(background.getBackground());
    }

    @Test
    public void playPauseTogglesAndTheEndShowsPlay() {
        MusicPlayer player = open(0);
        ImageView toggle = player.findViewById(R.id.iv_music);

        // Playback is already running after open, so the first click pauses and shows the play
        // icon, and the second resumes and shows pause.
        toggle.performClick();
        assertFalse(ListAdapter.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, shown(toggle));
        toggle.performClick();
        assertTrue(ListAdapter.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, shown(toggle));

        // Advancing one second passes the 500 ms duration, so the sound completes and the toggle
        // falls back to the play icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ListAdapter.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, shown(toggle));
    }

    @Test
    public void shareReleasesThePlayerAndOpensTheList() {
        MusicPlayer player = open(0);
        // Held so the check targets the player that was playing when share was clicked.
        MediaPlayer playing = ListAdapter.mediaPlayer;

        player.findViewById(R.id.share).performClick();

        assertTrue(released(playing));
        assertEquals(MainActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upAndBackLeaveAndReleaseThenAnotherSoundPlays() {
        MusicPlayer player = open(0);
        MediaPlayer first = ListAdapter.mediaPlayer;
        // Up finishes the activity and releases its player; open(2) then plays tone_high on a new
        // player, and Back finishes and releases in the same way.
        shadowOf(player).clickMenuItem(android.R.id.home);
        assertTrue(player.isFinishing());
        assertTrue(released(first));

        player = open(2);
        assertEquals(R.raw.tone_high, ListAdapter.pos);
        assertTrue(ListAdapter.mediaPlayer.isPlaying());
        player.onBackPressed();
        assertTrue(player.isFinishing());
        assertTrue(released(ListAdapter.mediaPlayer));
    }

    @Test
    public void aboutShowsItsDialogAndCheckMoreAppsOpensTheStore() {
        MusicPlayer player = open(0);
        shadowOf(player).clickMenuItem(R.id.about);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("About Funny Ringtones", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Version: 1.0"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a posted message, so the looper must run
        // before the started intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Publisher", store.getDataString());
    }

    @Test
    public void losingAudioFocusPausesAndRegainingResumes() {
        MusicPlayer player = open(0);
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf(player.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // The activity itself is the focus listener it registered.
        assertSame(player, listener);

        // A transient loss pauses the player, and a later gain resumes that same player.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(ListAdapter.mediaPlayer.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(ListAdapter.mediaPlayer.isPlaying());
    }

    static File saved(String folder) {
        // This is where a save of row 0, "Low Beep", lands: external storage under
        // media/audio/<folder>/, named after the sound plus .mp3.
        return new File(Environment.getExternalStorageDirectory(), "media/audio/" + folder + "/Low Beep.mp3");
    }

    static void assertHoldsTheSound(MusicPlayer player, File file) throws IOException {
        assertArrayEquals(player.getResources().openRawResource(R.raw.tone_low).readAllBytes(), Files.readAllBytes(file.toPath()));
    }

    /**
     * Shared body of the three default-tone tests. fab is the button clicked, folder the save
     * subfolder and flag the one column expected "true". type is the RingtoneManager default to
     * check, and kind is the word in the toast.
     */
    void savesTwiceAsDefault(int fab, String folder, String flag, int type, String kind) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MusicPlayer player = open(0);
        // Clicking twice shows that a repeat save adds no second media row, since the count below
        // must be 1.
        player.findViewById(fab).performClick();
        player.findViewById(fab).performClick();

        File file = saved(folder);
        assertHoldsTheSound(player, file);
        Uri media = MediaStore.Audio.Media.getContentUriForPath(file.getPath());
        Cursor row = player.getContentResolver().query(media, null, "_data=?", new String[]{file.getPath()}, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        for (String each : new String[]{IS_RINGTONE, IS_NOTIFICATION, IS_ALARM, IS_MUSIC})
            assertEquals(each, String.valueOf(each.equals(flag)), row.getString(row.getColumnIndex(each)));
        // The default tone must point at this row: the media URI with the row's _id appended.
        assertEquals(ContentUris.withAppendedId(media, row.getLong(row.getColumnIndex("_id"))),
                RingtoneManager.getActualDefaultRingtoneUri(player, type));
        assertEquals("Low Beep is set as your default " + kind, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneIsSavedOnceAndMadeTheDefault() throws IOException {
        savesTwiceAsDefault(R.id.fab1, "ringtones", IS_RINGTONE, RingtoneManager.TYPE_RINGTONE, "ringtone");
    }

    @Test
    public void notificationIsSavedOnceAndMadeTheDefault() throws IOException {
        savesTwiceAsDefault(R.id.fab3, "notifications", IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, "notification");
    }

    @Test
    public void alarmIsSavedOnceAndMadeTheDefault() throws IOException {
        savesTwiceAsDefault(R.id.fab4, "alarm", IS_ALARM, RingtoneManager.TYPE_ALARM, "alarm tone");
    }

    @Test
    public void withoutStorageASaveAsksForItAndWritesNothing() {
        MusicPlayer player = open(0);
        player.findViewById(R.id.fab1).performClick();

        // Without the storage grant, the click starts the system permission request for it instead
        // of writing the file.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(player).getNextStartedActivity()
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertFalse(saved("ringtones").exists());
    }

    @Test
    public void contactGetsTheSavedSoundAsItsOwnRingtone() throws IOException {
        // Contacts get their own in-memory provider, whose ids start at 1.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new MemoryProvider());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Ann gets _id 1 and Bob gets _id 2, in insertion order.
        for (String name : new String[]{"Ann", "Bob"}) {
            ContentValues contact = new ContentValues();
            contact.put(Contacts.DISPLAY_NAME, name);
            resolver.insert(Contacts.CONTENT_URI, contact);
        }
        MusicPlayer player = open(0);
        player.findViewById(R.id.fab2).performClick();

        File file = saved("contacts");
        assertHoldsTheSound(player, file);
        // The contact button saves the file, then starts ChooseContactActivity for a result with
        // request code 2 and the new media row's URI as data.
        ShadowActivity.IntentForResult choose = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(2, choose.requestCode);
        assertEquals(ChooseContactActivity.class.getName(), choose.intent.getComponent().getClassName());
        Cursor row = resolver.query(choose.intent.getData(), null, null, null, null);
        row.moveToFirst();
        assertEquals(file.getPath(), row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
        assertEquals("Low Beep.mp3", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
        assertEquals("true", row.getString(row.getColumnIndex(IS_RINGTONE)));

        ChooseContactActivity chooser = Robolectric.buildActivity(ChooseContactActivity.class, choose.intent).setup().get();
        // Row 1 is Bob, so id 2 is updated; Ann's custom ringtone stays null and Bob's becomes the
        // media row's URI.
        shadowOf((ListView) chooser.findViewById(R.id.list)).performItemClick(1);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Cursor contacts = resolver.query(Contacts.CONTENT_URI, new String[]{Contacts.CUSTOM_RINGTONE}, null, null, null);
        contacts.moveToFirst();
        assertNull(contacts.getString(0));
        contacts.moveToNext();
        assertEquals(choose.intent.getDataString(), contacts.getString(0));
    }

    @Test
    public void withoutContactsTheContactButtonAsksForThemAndOpensNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MusicPlayer player = open(0);
        player.findViewById(R.id.fab2).performClick();

        // Storage is granted but contacts are not, so the click asks for both contact permissions;
        // the null from the next read shows no chooser was started.
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                shadowOf(player).getNextStartedActivity().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertNull(shadowOf(player).getNextStartedActivity());
    }
}
