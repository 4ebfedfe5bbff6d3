/*
 * Checks that the music service plays its tracks in rounds without repeats. Every track is
 * registered as 300 ms long, and the main looper's clock is advanced in 20 ms steps. Each new
 * player that is seen playing is recorded, and the test then requires the first five recorded
 * tracks, and the next five, to each hold five different tracks.
 */
package mivinex.christmasmemorygameapk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSoundServiceTest {

    @Test
    public void playsEachRoundOfShuffledTracksOneAfterTheOther() throws Exception {
        GameLauncher.registerTracks(300);
        ServiceController<BackgroundSoundService> music = Robolectric.buildService(BackgroundSoundService.class).create();
        List<Integer> played = new ArrayList<>();
        MediaPlayer last = null;
        // Runs for at most 1000 steps, about 20 s of both real time and looper time, and stops
        // early once ten track starts are seen.
        for (int step = 0; step < 1000 && played.size() < 10; step++) {
            MediaPlayer player = music.get().mp;
            // A track counts once: it is added only when the player object differs from the last
            // one recorded and is actually playing.
            if (player != last && player != null && player.isPlaying()) {
                played.add(shadowOf(player).getSourceResId());
                last = player;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        music.destroy();
        // A set of five means no track repeated inside that round.
        assertEquals(5, new HashSet<>(played.subList(0, 5)).size());
        assertEquals(5, new HashSet<>(played.subList(5, 10)).size());
    }
}
