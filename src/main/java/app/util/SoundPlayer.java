/*
 * Keeps one process-wide set of preloaded MediaPlayer clips keyed by name and plays them on
 * demand. getInstance builds the single instance from the application context, and its constructor
 * loads the section-done and hint sounds; play then picks one player for a name and restarts it.
 */
package app.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.syrovio.paint.coloring.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SoundPlayer {
    public Context context;
    public HashMap<String, ArrayList<MediaPlayer>> sounds = new HashMap<>();

    public static SoundPlayer instance;

    public static SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context.getApplicationContext());
        }

        return instance;
    }

    public SoundPlayer(Context context) {
        this.context = context;
        load("color_section_done", R.raw.secion_done);
        load("color_hint", R.raw.sound_hint);
    }

    /**
     * Returns without playing when AppPrefs.isSoundsOpen is false or the name has no players. With
     * several players under one name, one is picked at random: for 3 players, floor(random * 3)
     * gives 0, 1 or 2.
     */
    public void play(String name) {
        if (!AppPrefs.isSoundsOpen(context.getApplicationContext()))
            return;

        ArrayList<MediaPlayer> list = sounds.get(name);
        if (list == null || list.size() == 0)
            return;

        MediaPlayer player;
        if (list.size() == 1)
            player = list.get(0);
        else {
            player = list.get((int) Math.floor(Math.random() * list.size()));
        }

        try {
            if (player.isPlaying()) {
                player.pause();
                player.seekTo(0);
            }
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends rather than replaces, so loading a name twice adds a variant for play to choose
     * from.
     */
    public void load(String name, int res) {
        MediaPlayer mp = MediaPlayer.create(this.context, res);
        ArrayList<MediaPlayer> list = sounds.get(name);
        if (list == null) {
            list = new ArrayList<>();
            sounds.put(name, list);
        }

        list.add(mp);
    }
}
