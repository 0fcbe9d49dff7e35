/*
 * Activity whose onCreate only calls the superclass: it sets no content view and never assigns its
 * mediaPlayer field.
 */
package com.bravevik.linkcloud2.Not_an_easter_egg;

import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class EasterEgg extends AppCompatActivity {

    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
