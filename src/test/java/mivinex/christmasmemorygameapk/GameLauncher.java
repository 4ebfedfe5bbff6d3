/*
 * Runs the game from a console. main runs play through JUnit so that Robolectric supplies Android,
 * and play then loops over the lines a background thread reads from standard input. touch turns
 * each line into an action on the activity controller, or returns a one-line error. After a touch,
 * runMusicService carries out the recorded service starts and stops on a real service controller,
 * pass moves the main looper by real elapsed time, and show prints the buttons, the board and the
 * music state. show rebuilds the cards list that typed card numbers index into, so numbers refer
 * to the last printed board.
 */
package mivinex.christmasmemorygameapk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the game with Robolectric in Android's place, as the README says. It does the host's part
 * only: it launches MainActivity, runs the music service when the game starts or stops it, lets
 * time pass, turns each typed line into a touch and prints the screen after every step. Not a test:
 * surefire does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

    /**
     * The five raw music resources whose lengths registerTracks gives to the shadow media player.
     */
    private static final int[] TRACKS = {R.raw.cmgmusictrack1, R.raw.cmgmusictrack2,
            R.raw.cmgmusictrack3, R.raw.cmgmusictrack4, R.raw.cmgmusictrack5};

    /**
     * Null while the game is closed by leave; touch and show both check for this before using it.
     */
    private ActivityController<MainActivity> game;
    /**
     * Null while no music service runs; only runMusicService creates and destroys it.
     */
    private ServiceController<BackgroundSoundService> music;
    /**
     * Cards in board order as show last printed them, so typed number n means cards.get(n - 1).
     * The list is cleared and rebuilt on every show.
     */
    private final List<Card> cards = new ArrayList<>();
    /**
     * Real time up to which the main looper has been advanced; advance moves the looper by the gap
     * since then.
     */
    private long lastStep = System.currentTimeMillis();
    /**
     * The last screen text built by show, compared against so that an unchanged screen is not
     * printed again.
     */
    private String lastScreen = "";

    /**
     * Running play through JUnitCore lets the Robolectric runner set up Android first. The exit
     * code is 0 only when play ended without a failure, and each failure's trace is printed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameLauncher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Gives each track the length its WAV header tells, or the one given: Robolectric's media player knows none. */
    static void registerTracks(int millis) throws Exception {
        for (int track : TRACKS) {
            try (InputStream wav = RuntimeEnvironment.getApplication().getResources().openRawResource(track)) {
                DataInputStream header = new DataInputStream(wav);
                // Skips to offset 28 of a plain WAV header, where the byte rate is stored.
                header.skipBytes(28);
                // WAV fields are little-endian, but DataInputStream reads big-endian, hence
                // reverseBytes.
                int bytesPerSecond = Integer.reverseBytes(header.readInt());
                // Skips block align, bits per sample and the data chunk tag, landing on the data
                // size at offset 40. This relies on the plain 44-byte header layout.
                header.skipBytes(8);
                long dataBytes = Integer.reverseBytes(header.readInt());
                // Registers the media info under an android.resource URI built from the
                // application id and the raw id. The duration is millis when positive, else the
                // data bytes over bytes per second, in ms: for example, 882000 bytes at 176400
                // bytes/s gives 5000 ms. dataBytes is a long so that the product with 1000 cannot
                // overflow an int.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                        + BuildConfig.APPLICATION_ID + "/" + track), new ShadowMediaPlayer.MediaInfo(
                        millis > 0 ? millis : (int) (dataBytes * 1000 / bytesPerSecond), 0));
            }
        }
    }

    @Test
    public void play() throws Exception {
        // Zero keeps each track's real WAV length, unlike the 300 ms tracks the service test uses.
        registerTracks(0);
        game = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Type a card's number, sound, picture, wait N, turn, leave, open or quit.");
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        // Reads input on its own thread so the loop below can keep advancing time while nothing is
        // typed. End of input or a read error still queues quit, so the loop always gets a line
        // that ends it.
        Thread keyboard = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = input.readLine()) != null; ) typed.add(line.trim());
            } catch (IOException e) {
                System.out.println(e);
            }
            typed.add("quit");
        });
        // A daemon thread, so a readLine that is still blocked does not keep the JVM alive.
        keyboard.setDaemon(true);
        keyboard.start();
        // Lets the opening screen settle before the first full print.
        pass(800);
        show(true);
        while (true) {
            String line;
            while ((line = typed.poll(100, TimeUnit.MILLISECONDS)) == null) advance();
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            // An empty line splits to a single empty word, which touch answers with its
            // no-such-touch message.
            String[] words = line.split("\\s+");
            String answer = touch(words);
            // A non-null answer means nothing was done, so no time passes and nothing is
            // reprinted.
            if (answer != null) {
                System.out.println(answer);
                continue;
            }
            boolean waiting = words[0].equals("wait");
            // Carries out any service start or stop the touch recorded before printing, so the
            // music line already reflects it.
            runMusicService();
            // A wait prints only at its end, and only if the screen changed. Any other touch
            // prints its immediate result and then, 800 ms later, the settled screen if it
            // differs.
            if (!waiting) show(true);
            pass(waiting ? 1000L * Integer.parseInt(words[1]) : 800);
            show(waiting);
        }
        // An open game is torn down on quit, and any service stop it records on the way down is
        // then carried out.
        if (game != null) {
            game.pause().stop().destroy();
            runMusicService();
        }
    }

    /** Carries out one touch; returns the one-line answer to a typed mistake, or null. */
    private String touch(String[] words) {
        // words always has at least one element, since split never returns an empty array for this
        // input.
        String word = words[0];
        if (word.equals("open")) {
            if (game != null) return "The game is open already.";
            game = Robolectric.buildActivity(MainActivity.class).setup();
        } else if (game == null) {
            return "The game is closed: type open or quit.";
        } else if (word.equals("leave")) {
            game.pause().stop().destroy();
            game = null;
        } else if (word.equals("turn")) {
            // recreate rebuilds the activity from its saved state, as turning the phone would.
            game.recreate();
        } else if (word.equals("sound")) {
            return tap(game.get().findViewById(R.id.soundtoggle));
        } else if (word.equals("picture")) {
            return tap(game.get().findViewById(R.id.imageView));
        } else if (word.equals("wait")) {
            // Checked here so that play's parseInt cannot fail; at most four digits keeps 1000L
            // times the number small.
            if (words.length != 2 || !words[1].matches("\\d{1,4}")) return "Type wait and a number of seconds.";
        } else if (word.matches("\\d{1,3}")) {
            int number = Integer.parseInt(word);
            // Numbers index the list from the last show, so a removed card still has a number; tap
            // then refuses it because it is not shown.
            return number >= 1 && number <= cards.size() ? tap(cards.get(number - 1)) : "No card " + number + " on the board.";
        } else {
            return "No such touch: " + String.join(" ", words);
        }
        // Null means the touch went through, including open, leave, turn and a valid wait.
        return null;
    }

    private String tap(View view) {
        // isShown is false when the view or any of its ancestors is not visible, such as a removed
        // card or a card under the full-screen picture.
        if (!view.isShown()) return "That can't be seen now.";
        view.performClick();
        return null;
    }

    /** Lets time pass as on a device: timers fire, the main thread runs its queue, the clock moves. */
    private void pass(long millis) throws InterruptedException {
        // Real time bounds the loop, so the looper advances by about the same total in steps of
        // roughly 100 ms.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            advance();
        }
    }

    private void advance() {
        long now = System.currentTimeMillis();
        // Advances by the real time elapsed, not a fixed step, so looper timers fire on the same
        // schedule as on a device, however irregularly this is called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
        lastStep = now;
        // Each step also carries out service calls that timers or posted tasks recorded.
        runMusicService();
    }

    /** Android creates a started service and destroys a stopped one; Robolectric only records the calls. */
    private void runMusicService() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean stopped = false;
        while (app.getNextStoppedService() != null) stopped = true;
        Intent started = null;
        for (Intent next; (next = app.getNextStartedService()) != null; ) started = next;
        if (stopped && music != null) {
            music.destroy();
            music = null;
        }
        // A start while a service already runs creates nothing, as Android would not create a
        // running service twice.
        if (started != null && music == null) {
            music = Robolectric.buildService(BackgroundSoundService.class, started).create();
        }
    }

    /** Prints the screen when it changed since it was last printed, or always. */
    private void show(boolean always) {
        List<String> lines = new ArrayList<>();
        // Rebuilt here so that card numbers always match the board just printed.
        cards.clear();
        if (game == null) {
            lines.add("(the game is closed)");
        } else if (game.get().findViewById(R.id.mTlayout).isShown()) {
            MainActivity activity = game.get();
            StringBuilder buttons = new StringBuilder();
            for (int id : new int[] {R.id.level, R.id.score, R.id.highscore, R.id.moves, R.id.soundtoggle}) {
                buttons.append("[").append(((Button) activity.findViewById(id)).getText()).append("] ");
            }
            lines.add(buttons.toString());
            TableLayout board = (TableLayout) activity.findViewById(R.id.mTlayout);
            for (int r = 0; r < board.getChildCount(); r++) {
                StringBuilder row = new StringBuilder(" ");
                TableRow cardsInRow = (TableRow) board.getChildAt(r);
                for (int c = 0; c < cardsInRow.getChildCount(); c++) {
                    Card card = (Card) cardsInRow.getChildAt(c);
                    cards.add(card);
                    // Each slot is six characters wide. It is blank for an invisible card, the
                    // card's 1-based position in cards when face down, or else the drawable's
                    // entry name. Removed cards still take a position, so numbers stay fixed
                    // within a level.
                    row.append(String.format(" %6s", card.getVisibility() != View.VISIBLE ? ""
                            : face(card) == R.drawable.defaultcard ? cards.size() : activity.getResources()
                            .getResourceEntryName(face(card))));
                }
                lines.add(row.toString());
            }
        } else {
            Drawable picture = ((ImageView) game.get().findViewById(R.id.imageView)).getDrawable();
            // A Glide bitmap means loading has finished. The top-left pixel is printed with alpha
            // masked off, as six hex digits.
            lines.add(picture instanceof GlideBitmapDrawable ? String.format("(a full-screen picture in #%06x:"
                    + " type picture to close it)", ((GlideBitmapDrawable) picture).getBitmap().getPixel(0, 0) & 0xffffff)
                    : "(a full-screen picture is loading)");
        }
        // Reads the service's player field directly; between tracks it exists but is not playing.
        MediaPlayer player = music == null ? null : music.get().mp;
        lines.add(" music: " + (player == null ? "off" : !player.isPlaying() ? "on, between tracks"
                : "playing " + RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(shadowOf(player).getSourceResId())));
        String screen = String.join("\n", lines);
        if (always || !screen.equals(lastScreen)) System.out.println(screen);
        // Updated even when printing was forced, so the next conditional print compares against
        // what was just shown.
        lastScreen = screen;
    }

    /** The drawable resource whose picture the card shows. */
    static int face(Card card) {
        // Follows the background bitmap to the bitmap it was made from, then to the resource that
        // one was decoded from. The cast throws if the background is not a BitmapDrawable.
        return shadowOf(shadowOf(((BitmapDrawable) card.getBackground()).getBitmap())
                .getCreatedFromBitmap()).getCreatedFromResId();
    }
}
