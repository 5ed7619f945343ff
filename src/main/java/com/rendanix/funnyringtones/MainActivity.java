package com.rendanix.funnyringtones;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's start: the list of sounds, each with its raw sound and its player background.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Parallel arrays: entry i of each gives row i's name, raw sound and background, so they
        // must stay the same length.
        ListAdapter adapter = new ListAdapter(this,
                new String[]{"Low Beep", "Middle Beep", "High Beep"},
                new int[]{R.raw.tone_low, R.raw.tone_mid, R.raw.tone_high},
                new int[]{R.drawable.bg_low, R.drawable.bg_mid, R.drawable.bg_high});
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        // The adapter also handles taps.
        list.setOnItemClickListener(adapter);
    }
}
