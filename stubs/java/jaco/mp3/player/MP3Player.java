// Stand-in for the jaco MP3 player library, which no registry serves (see the class comment).
package jaco.mp3.player;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.Player;

/**
 * Stands in for the jaco MP3 player's {@code MP3Player}, which no registry serves, with only the
 * members the bridge calls. Decoding and playback are handed to JLayer
 * ({@code javazoom:jlayer}) on the default Java Sound output line.
 */
public class MP3Player {

    private final URL url;

    /** A player for the MP3 at {@code url}. */
    public MP3Player(URL url) {
        this.url = url;
    }

    /**
     * Decodes the MP3 and plays it to its end. A file that cannot be read or decoded and a
     * computer without an audio output line make this throw, so the caller can log it.
     */
    public void play() throws IOException, JavaLayerException {
        try (InputStream in = new BufferedInputStream(url.openStream())) {
            Player player = new Player(in);
            try {
                player.play();
            } finally {
                player.close();
            }
        }
    }
}
