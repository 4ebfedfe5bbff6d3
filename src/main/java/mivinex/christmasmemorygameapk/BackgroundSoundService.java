package mivinex.christmasmemorygameapk;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started service that plays the shuffled tracks back to back, each next track scheduled on a
 * Timer for when the current one ends.
 */
public class BackgroundSoundService extends Service {

    private static final String TAG = null;
    MediaPlayer mp;
    ArrayList<Integer> playlist;
    int trackIndex = 0;
    Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //create playlist
        playlist = new ArrayList<Integer>();
        playlist.add(R.raw.cmgmusictrack1);
        playlist.add(R.raw.cmgmusictrack2);
        playlist.add(R.raw.cmgmusictrack3);
        playlist.add(R.raw.cmgmusictrack4);
        playlist.add(R.raw.cmgmusictrack5);

        // The first track played is whichever lands at index 0 after this shuffle.
        shufflePlaylist();

        //create media player and set audio
        mp = MediaPlayer.create(this, playlist.get(0));
        mp.setVolume(100, 100);
        mp.start();

        //create timer for playlist
        //which will repeat when reach end of list
        timer = new Timer();
        // The chain only starts with at least two tracks, since the timer task always advances to
        // index trackIndex + 1.
        if (playlist.size() > 1) {
            playNext();
        }
    }

    public void shufflePlaylist() {
        for (int i = 0; i < playlist.size(); i++) {
            // create a random index between the current index and the end
            int randomIndex = new Random().nextInt(playlist.size() - i) + i;
            Collections.swap(playlist, i, randomIndex);
        }
    }

    /**
     * Each call schedules one task that fires 100 ms after the current track's length, then
     * schedules the next from inside the timer thread.
     */
    public void playNext() {
        //set task for timer
        timer.schedule(new TimerTask(){

                           @Override
                           public void run() {
                               mp.release();
                               mp = null;
                               // Pre-increment moves to the next index before fetching, so
                               // index 0 is reached through this call only after a round.
                               mp = MediaPlayer.create(BackgroundSoundService.this, playlist.get(++trackIndex));
                               mp.start();
                               // After the last index is reached, the index goes back before 0
                               // and the list is shuffled again, so that the next round plays
                               // all tracks once this one has ended.
                               if (playlist.size() > trackIndex + 1) {
                                   playNext();
                               } else {
                                   trackIndex = -1;
                                   shufflePlaylist();
                                   playNext();
                               }
                           }

                       }

                //set delay to match length of song
                , mp.getDuration()+100);
    }

    public void onDestroy() {
        try {
            // The timer is cancelled first, so that no next track follows even when the player
            // can't be stopped.
            timer.cancel();
            timer.purge();
            timer = null;
            //stop what playing
            mp.stop();
            mp.release();
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
