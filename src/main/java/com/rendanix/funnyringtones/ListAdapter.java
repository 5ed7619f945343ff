/*
 * Adapts three parallel arrays, indexed by list position, to a list of text rows: names, raw sound
 * ids and background drawable ids. It also handles taps itself. A tap replaces the shared static
 * player with one for that sound and starts it. It then launches MusicPlayer with the name and
 * background as extras.
 */
package com.rendanix.funnyringtones;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists the sounds by name. Tapping one plays it on the player that MusicPlayer shares, then
 * opens MusicPlayer on it.
 */
public class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Static, so the player outlives the adapter and one instance is shared across the app; it
     * stays null until the first tap.
     */
    public static MediaPlayer mediaPlayer;
    // The raw resource id of the sound on screen.
    public static int pos;

    private final Context context;
    private final String[] names;
    private final int[] sounds;
    private final int[] backgrounds;

    public ListAdapter(Context context, String[] names, int[] sounds, int[] backgrounds) {
        this.context = context;
        this.names = names;
        this.sounds = sounds;
        this.backgrounds = backgrounds;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given; the cast requires the root of list_item to be
        // a TextView.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item, parent, false));
        view.setText(names[position]);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Releasing the previous player first means two taps never leave two sounds playing.
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(context, sounds[position]);
        pos = sounds[position];
        mediaPlayer.start();
        Intent intent = new Intent(context, MusicPlayer.class);
        // The "Position" extra carries the sound's name rather than its index, and "Resource"
        // carries its background drawable id.
        intent.putExtra("Position", names[position]);
        intent.putExtra("Resource", backgrounds[position]);
        context.startActivity(intent);
    }
}
