/*
 * Shows one sound picked elsewhere, lets the user play or pause it, and saves it as the default
 * ringtone, notification or alarm, or as a contact's tone. onCreate reads the title and background
 * image id from the launching intent, then init wires every button to onClick, loads the
 * background with Glide and requests audio focus. Playback uses a MediaPlayer held in a static
 * field of ListAdapter, which this activity starts, pauses, stops and releases but never creates.
 * Each save copies the raw resource whose id is in ListAdapter.pos to a folder under external
 * storage, registers the file in MediaStore, and then sets it as a system default or passes it to
 * a contact picker.
 */
package com.rendanix.funnyringtones;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves as the click listener for the play image and all five buttons, and as the audio focus
 * listener registered at the end of init.
 */
public class MusicPlayer extends AppCompatActivity implements View.OnClickListener, AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "MyActivity";
    /**
     * Title from the "Position" extra; it is also the base name of every saved file, so a title
     * "Boing" is written as Boing.mp3.
     */
    private String name;
    int pos = 0;
    private TextView textView;
    private ImageView togglePlayPause;
    private FloatingActionButton fabshare;
    private FloatingActionButton fabRing;
    private FloatingActionButton fabNoti;
    private FloatingActionButton fabContacts;
    private FloatingActionButton fabAlarm;
    /**
     * Static and reassigned in every init, so it holds the menu of the most recently created
     * instance; the default-tone save methods close it once their file is written.
     */
    public static FloatingActionMenu fam;

    /**
     * Settings intent, built on the first write-settings request and reused for later ones.
     */
    Intent intent;

    private ImageView ivBackGround;
    /**
     * Drawable resource id from the "Resource" extra, which Glide loads as the screen background.
     */
    private int resId;

    public MusicPlayer() {

    }

    /**
     * The save methods declare a local of the same name, so they never assign this field.
     */
    public Uri newUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iv_background);

        // getExtras must be non-null and carry both keys; a launch without extras fails on the
        // next line.
        Bundle extras = getIntent().getExtras();

        name = extras.getString("Position");
        resId = extras.getInt("Resource");
        Log.e("resource id","" + resId);

        // Assumes the theme supplies an action bar; the home arrow enabled here reaches
        // onBackPressed through onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(name);
        // Must run after setContentView, because init looks up views from that layout.
        init();
    }

    private void init() {
        fabRing = findViewById(R.id.fab1);
        fabContacts = findViewById(R.id.fab2);
        fabNoti = findViewById(R.id.fab3);
        fabAlarm = findViewById(R.id.fab4);
        fam = findViewById(R.id.fab_menu);
        fabshare = findViewById(R.id.share);
        ivBackGround = findViewById(R.id.ivBackGround);



        fabRing.setOnClickListener(this);
        fabContacts.setOnClickListener(this);
        fabNoti.setOnClickListener(this);
        fabAlarm.setOnClickListener(this);
        fabshare.setOnClickListener(this);

        textView = findViewById(R.id.get_name);
        textView.setText(name);

        togglePlayPause = findViewById(R.id.iv_music);
        togglePlayPause.setOnClickListener(this);

        // A CustomTarget lets the drawable become the view's background instead of its image;
        // onLoadCleared has nothing to release.
        Glide.with(this)
                .load(resId)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        ivBackGround.setBackground(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) { }
                });

        // Sets the icon back to play when the shared player finishes, so the next tap in toggle
        // starts playback again.
        ListAdapter.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                togglePlayPause.setImageResource(R.drawable.ic_play);
            }
        });
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Matches the clicked view by identity. For the four save buttons on API 23 and above, the
     * checks run in a fixed order: the write-settings grant first, then storage, then (contacts
     * only) both contact permissions. A tap makes at most one request and does not save, so a save
     * needs a later tap after every grant is in place.
     */
    @Override
    public void onClick(View v) {
        if (v == togglePlayPause) {
            toggle();
        } else if (v == fabshare) {
            // Stops and releases the shared player only if it is playing; once released, that
            // player cannot be started again.
            if (ListAdapter.mediaPlayer.isPlaying())
            {
                ListAdapter.mediaPlayer.stop();
                ListAdapter.mediaPlayer.release();
            }
            startActivity(new Intent(getApplicationContext(), MainActivity.class));

        }
        else if (v == fabRing) {
            // Below API 23 there are no runtime permissions or write-settings grant, so the save
            // runs at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                saveas_ringtone(RingtoneManager.TYPE_RINGTONE);
            else {
                if (!Settings.System.canWrite(getApplicationContext()))
                    requestWriteSettingsPermission(1);
                else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                else saveas_ringtone(RingtoneManager.TYPE_RINGTONE);
            }

        } else if (v == fabNoti) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                saveas_noti(RingtoneManager.TYPE_NOTIFICATION);
            else {
                if (!Settings.System.canWrite(getApplicationContext()))
                    requestWriteSettingsPermission(1);
                else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                else saveas_noti(RingtoneManager.TYPE_NOTIFICATION);
            }


        } else if (v == fabAlarm) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                saveas_alarm(RingtoneManager.TYPE_ALARM);
            else {
                if (!Settings.System.canWrite(getApplicationContext()))
                    requestWriteSettingsPermission(1);
                else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                else saveas_alarm(RingtoneManager.TYPE_ALARM);
            }

        } else if (v == fabContacts) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                setas_contact();
            else {
                if (!Settings.System.canWrite(getApplicationContext()))
                    requestWriteSettingsPermission(1);
                else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                else if (!checkContactPermission())
                    requestContactPermission();
                else setas_contact();
            }

            // Only the contact branch closes the menu here; the other three save methods close it
            // after their file write succeeds.
            fam.close(true);
        }
    }

    /**
     * Both branches make the same request, so the rationale check does not change what happens.
     */
    public void checkPermission(String permission, int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            ActivityCompat.requestPermissions(this, new String[]{permission},
                    requestCode);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission},
                    requestCode);
        }
    }


    /**
     * Opens the system screen where the user lets this package change system settings, which
     * setActualDefaultRingtoneUri needs from API 23.
     */
    public void requestWriteSettingsPermission(int requestCode) {
        if (intent == null)
        {
            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
        }
        startActivityForResult(intent, requestCode);
        Toast.makeText(getApplicationContext(), "Allow permission to write system settings", Toast.LENGTH_LONG).show();
    }

    /**
     * True only when both the read and write contact permissions are granted; if either is
     * missing, onClick calls requestContactPermission.
     */
    public boolean checkContactPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
                ;
    }

    public void requestContactPermission() {
        // Requests both together with request code 1, the same code every other request in this
        // class uses.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 1);
    }

    /**
     * Reads the whole raw resource into a buffer sized by available(). If reading throws, data
     * stays the empty array, so a zero-length file is still written and registered.
     */
    public void saveas_ringtone(int type) {
        InputStream inputStream = getBaseContext().getResources().openRawResource(ListAdapter.pos);
        byte[] data = {};
        try {
            data = new byte[inputStream.available()];
            inputStream.read(data);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();

        }
        // With name "Boing", the target is the external storage root plus
        // /media/audio/ringtones/Boing.mp3.
        String filepath = Environment.getExternalStorageDirectory() + "/media/audio/ringtones/";
        String filename = name + ".mp3";
        // mkdirs creates any missing parent folders so the FileOutputStream below can open the
        // path.
        if (!new File(filepath).exists())
            new File(filepath).mkdirs();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(filepath + filename);

            outputStream.write(data);
            outputStream.flush();
            outputStream.close();

            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filepath + filename)));
            File sdCardPath = new File(filepath, filename);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, sdCardPath.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.MediaColumns.ARTIST, "ringtones");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // The toast and menu close run once the file is written, before the MediaStore and
            // default-tone steps below.
            Toast.makeText(this, name + " is set as your default ringtone", Toast.LENGTH_LONG).show();

            fam.close(true);

            // Deleting rows for the same path before inserting leaves one row per path, even when
            // the same sound is saved again, and insert returns the uri for the new row.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdCardPath.getAbsolutePath());

            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{sdCardPath.getAbsolutePath()});
            Uri newUri = getContentResolver().insert(uri, values);
            // type comes from onClick, which passes TYPE_RINGTONE here.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

        } catch (IOException e) {
            // Only IO failures from opening or writing the file reach this catch; the stream may
            // be null if opening failed.
            closeQuietly(outputStream);
            Toast.makeText(this, name + " could not be set as your default ringtone", Toast.LENGTH_LONG).show();
        }

    }





    /**
     * Same steps as saveas_ringtone, but in the alarm folder, with IS_ALARM true and the other
     * type flags false.
     */
    public void saveas_alarm(int type) {
        InputStream inputStream = getBaseContext().getResources().openRawResource(ListAdapter.pos);
        byte[] data = {};
        try {
            data = new byte[inputStream.available()];
            inputStream.read(data);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();

        }
        String filepath = Environment.getExternalStorageDirectory() + "/media/audio/alarm/";
        String filename = name + ".mp3";
        if (!new File(filepath).exists())
            new File(filepath).mkdirs();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(filepath + filename);

            outputStream.write(data);
            outputStream.flush();
            outputStream.close();

            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filepath + filename)));
            File sdCardPath = new File(filepath, filename);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, sdCardPath.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.MediaColumns.ARTIST, "ringtones");
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // onClick passes TYPE_ALARM as type, so the inserted row becomes the default alarm
            // sound.
            Toast.makeText(this, name + " is set as your default alarm tone", Toast.LENGTH_LONG).show();
            fam.close(true);

            Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdCardPath.getAbsolutePath());
            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{sdCardPath.getAbsolutePath()});
            Uri newUri = getContentResolver().insert(uri, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

        } catch (IOException e) {
            closeQuietly(outputStream);
            Toast.makeText(this, name + " could not be set as your default alarm tone", Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Same steps as saveas_ringtone, but in the notifications folder, with IS_NOTIFICATION true
     * and the other type flags false.
     */
    public void saveas_noti(int type) {
        InputStream inputStream = getBaseContext().getResources().openRawResource(ListAdapter.pos);
        byte[] data = {};
        try {
            data = new byte[inputStream.available()];
            inputStream.read(data);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();

        }
        String filepath = Environment.getExternalStorageDirectory() + "/media/audio/notifications/";
        String filename = name + ".mp3";
        if (!new File(filepath).exists())
            new File(filepath).mkdirs();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(filepath + filename);

            outputStream.write(data);
            outputStream.flush();
            outputStream.close();

            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filepath + filename)));
            File sdCardPath = new File(filepath, filename);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, sdCardPath.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.MediaColumns.ARTIST, "ringtones");
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            Toast.makeText(this, name + " is set as your default notification", Toast.LENGTH_LONG).show();
            fam.close(true);

            Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdCardPath.getAbsolutePath());
            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{sdCardPath.getAbsolutePath()});
            Uri newUri = getContentResolver().insert(uri, values);
            // onClick passes TYPE_NOTIFICATION as type, so the inserted row becomes the default
            // notification sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

        } catch (IOException e) {
            closeQuietly(outputStream);
            Toast.makeText(this, name + " could not be set as your default notification", Toast.LENGTH_LONG).show();
            return;
        }

    }

    /**
     * Writes the file to the contacts folder, then opens an activity with ACTION_EDIT, the new
     * MediaStore uri as its data, and request code 2. Unlike the other save methods, a write
     * failure returns before any MediaStore step, and success shows no toast here.
     */
    private void setas_contact() {
        InputStream inputStream = getBaseContext().getResources().openRawResource(ListAdapter.pos);
        byte[] data = null;
        try {
            data = new byte[inputStream.available()];
            inputStream.read(data);
            inputStream.close();
        } catch (IOException e) {
        }

        String filepath = Environment.getExternalStorageDirectory().getPath() + "/media/audio/contacts/";
        Log.i(TAG, "filepath: " + filepath);
        String filename = name + ".mp3";
        if (!new File(filepath).exists())
            new File(filepath).mkdirs();

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(filepath + filename);

            outputStream.write(data);
            outputStream.flush();
            outputStream.close();

        } catch (IOException e) {
            closeQuietly(outputStream);
            Toast.makeText(this, name + " could not be set as your contact ringtone", Toast.LENGTH_LONG).show();
            return;
        }

        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filepath + filename)));
        File sdCardPath = new File(filepath, filename);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sdCardPath.getAbsolutePath());
        // The title here is the file name with its extension, while the other save methods use
        // name alone.
        values.put(MediaStore.MediaColumns.TITLE, filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdCardPath.getAbsolutePath());
        ContentResolver resolver = getContentResolver();

        // The file was just written, so this is normally true; the delete clears any earlier row
        // for this path before the insert.
        if (sdCardPath.exists()) {
            resolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{sdCardPath.getAbsolutePath()});
        }

        try {

            Intent intent = new Intent(Intent.ACTION_EDIT, getContentResolver()
                    .insert(uri, values));

            String pkgUrl = getString(R.string.pkgUrl);
            // The target class is the pkgUrl string resource followed by ".ChooseContactActivity",
            // so that resource must name the package declaring that activity.
            intent.setClassName(pkgUrl, pkgUrl + ".ChooseContactActivity");
            startActivityForResult(intent, 2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The catch blocks call this with a stream that may be null or already closed; close errors
     * are dropped so the failure toast still shows.
     */
    private static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) stream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The icon shows what the next tap does: play while paused, pause while playing.
     */
    private void toggle() {
        if (ListAdapter.mediaPlayer.isPlaying()) {
            ListAdapter.mediaPlayer.pause();
            togglePlayPause.setImageResource(R.drawable.ic_play);
        } else {
            ListAdapter.mediaPlayer.start();
            togglePlayPause.setImageResource(R.drawable.ic_pause);
        }
    }

    @Override
    public void onBackPressed() {
        // The activity finishes first; then the player is stopped if it is playing and always
        // released, so ListAdapter's static field then holds a released player.
        super.onBackPressed();
        if (ListAdapter.mediaPlayer.isPlaying()) {
            ListAdapter.mediaPlayer.stop();
        }
        ListAdapter.mediaPlayer.release();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus losses (permanent, transient, or may-duck) are negative and pause; focus gains are
        // positive and resume.
        if (focusChange <= 0)
            ListAdapter.mediaPlayer.pause();
        else
            ListAdapter.mediaPlayer.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow goes to onBackPressed, so pressing it also releases the player.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            // This case has no return, so after the dialog is shown control falls to the super
            // call below.
            case R.id.about:
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("About " + getString(R.string.app_name));
                // The version shown is a fixed string, not read from the package.
                String append = "Version: " + "1.0" + "\n\n";
                String message = append + "Tap play button to listen to sounds." +
                        " Tap green check to set your favorite ringtone. You have to allow all required permissions to save a sound.";
                dialog.setMessage(message);
                dialog.setCancelable(true);
                // The positive button opens a store web page with ACTION_VIEW in whatever app
                // handles that uri.
                dialog.setPositiveButton("Check More Apps", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/developer?id=Example+Publisher"));
                        startActivity(viewIntent);
                    }
                });
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

}
