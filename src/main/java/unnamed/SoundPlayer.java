/*
 * Plays one track at a time. play reads the whole WAV resource into memory, then hands it to a
 * media Player with the loop count. stop closes and drops that Player, and resume replays the last
 * track asked for.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the music tracks (0 menu, 1 game) from /sound<track>.wav; a track that cannot play stays silent.
public class SoundPlayer
{
    public boolean ready;
    private Player player;
    private int track = -1;
    private int loops;

    public void play(int track, int loops)
    {
        // While ready is false the call does not even record the track, so resume has nothing to
        // replay.
        if (!ready)
        {
            return;
        }
        stop();
        // The track is recorded before loading, so resume retries a track that failed.
        this.track = track;
        this.loops = loops;
        try
        {
            InputStream in = getClass().getResourceAsStream("/sound" + track + ".wav");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
            in.close();
            player = Manager.createPlayer(new ByteArrayInputStream(out.toByteArray()), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        }
        catch (Throwable e)
        {
            // A missing resource or a player failure ends here, leaving player null so isPlaying
            // is false.
            stop();
        }
    }

    public void stop()
    {
        if (player != null)
        {
            try
            {
                player.close();
            }
            catch (Throwable e)
            {
            }
            player = null;
        }
    }

    public void resume()
    {
        if (track >= 0)
        {
            play(track, loops);
        }
    }

    public boolean isPlaying()
    {
        return player != null;
    }
}
