package jaco.mp3.player;

import java.net.URL;

/** SKELETON: to be written. */
public class MP3Player {
    public MP3Player(URL url) { }
    public void play() { }
}
