/*
 * Drives MainActivity under Robolectric and checks the rules the game shows on screen: the opening
 * values, pair matching and its timing guards, bonus pairs, winning and losing levels, the
 * full-screen picture, saved games and music service calls. Tests open the game with launch or
 * launchAt, act with tap and playPair, and wait with check or passUntil. These waits mix real
 * sleeps with main looper time, so both timer threads and the tasks they post get to run. Pairs
 * are found by view id, which both cards of a pair share, and faces are read through
 * GameLauncher.face. Preferences written by one launch are seen by later launches in the same
 * test.
 */
package mivinex.christmasmemorygameapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000); // a device's clock is well past the double-tap guard when the game opens
        return game;
    }

    /** Launches the game as a saved game at the given level and score would. */
    private ActivityController<MainActivity> launchAt(int level, int score) {
        // Writes the resume flag, level and score that a resumed start reads, so the activity
        // opens on that level with that score.
        app.getSharedPreferences(MainActivity.UMG_GAMESAVED_APPCLOSEDORSYSTEMDOWN, 0).edit().putBoolean("recoverStart", true).commit();
        app.getSharedPreferences(MainActivity.UMG_GAMESAVED_LEVEL_PREFS, 0).edit().putInt("recoverStartCurrentLevel", level).commit();
        app.getSharedPreferences(MainActivity.UMG_GAMESAVED_SCORE_PREFS, 0).edit().putInt("recoverStartCurrentScore", score).commit();
        return launch();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(View view) {
        view.performClick();
        // The 300 ms pause after each tap keeps the next tap past the 200 ms double-tap guard.
        idle(300);
    }

    /** Lets up to five seconds pass, on the clock and for the game's own threads, until done. */
    private static void passUntil(BooleanSupplier done) throws InterruptedException {
        // 250 steps of 20 ms bound the wait at five seconds. The sleep lets timer threads run, and
        // idle runs what they post. The loop returns without failing when time runs out, so the
        // caller's asserts must catch a timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
    }

    /** Lets time pass until the game has checked the pair, half a second after its second card. */
    private static void check(MainActivity game) throws InterruptedException {
        passUntil(() -> game.c2 == null);
    }

    private static List<Card> cards(MainActivity game) {
        List<Card> cards = new ArrayList<>();
        TableLayout board = (TableLayout) game.findViewById(R.id.mTlayout);
        for (int r = 0; r < board.getChildCount(); r++) {
            TableRow row = (TableRow) board.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                // Invisible cards are matched pairs already removed, so they are left out, and
                // index 0 is a card still in play.
                if (row.getChildAt(c).getVisibility() == View.VISIBLE) cards.add((Card) row.getChildAt(c));
            }
        }
        return cards;
    }

    private static Card partner(MainActivity game, Card card, boolean matching) {
        for (Card other : cards(game)) {
            // Both cards of a pair share a view id. A matching partner is the other card with the
            // same id, and a mismatch is any card with a different id; the first found in board
            // order is used.
            if (other != card && (other.getId() == card.getId()) == matching) return other;
        }
        throw new AssertionError("no partner for card " + card.getId());
    }

    private static void playPair(MainActivity game, boolean matching) throws InterruptedException {
        // Always plays the first card in play against its chosen partner, then waits for the pair
        // check, so each call spends or earns moves as the tests count them.
        Card first = cards(game).get(0);
        tap(first);
        tap(partner(game, first, matching));
        check(game);
    }

    private static void winLevel(MainActivity game) throws InterruptedException {
        // Plays matching pairs until the level text changes. The level's last pair starts the next
        // level, so the loop ends on the new board.
        for (String level = text(game, R.id.level); level.equals(text(game, R.id.level)); ) playPair(game, true);
    }

    private static String text(MainActivity game, int button) {
        return ((Button) game.findViewById(button)).getText().toString();
    }

    private static boolean faceDown(Card card) {
        return GameLauncher.face(card) == R.drawable.defaultcard;
    }

    private static int rows(MainActivity game) {
        return ((TableLayout) game.findViewById(R.id.mTlayout)).getChildCount();
    }

    /** Waits for the full-screen picture to be loaded and returns it. */
    private static Drawable picture(MainActivity game) throws InterruptedException {
        ImageView picture = (ImageView) game.findViewById(R.id.imageView);
        // The picture hides the board with GONE, not INVISIBLE, which is why board views report
        // not shown while it is up.
        passUntil(() -> picture.getDrawable() != null);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.mTlayout).getVisibility());
        return picture.getDrawable();
    }

    @Test
    public void opensOnLevelOneWithTheStoredHighscore() {
        // Seeds the stored highscore that the highscore button shows at start.
        app.getSharedPreferences(MainActivity.UMG_PREFS, 0).edit().putInt("umghighscore", 9).commit();
        MainActivity game = launch().get();

        assertTrue(game.getSupportActionBar().isShowing());
        assertTrue((game.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME) != 0);
        assertEquals("Lvl 1", text(game, R.id.level));
        assertEquals("Score 0", text(game, R.id.score));
        assertEquals("\ud83c\udfc6 9", text(game, R.id.highscore));
        assertEquals("Moves : 4", text(game, R.id.moves));
        assertEquals("\ud83c\udfb5 on", text(game, R.id.soundtoggle));
        assertTrue(game.findViewById(R.id.adView).isShown());
        // Level 1 has four cards in two rows, so two pairs.
        assertEquals(2, rows(game));
        assertEquals(4, cards(game).size());
        for (Card card : cards(game)) assertTrue(faceDown(card));
    }

    @Test
    public void showsAPairThenHidesOrRemovesIt() throws Exception {
        MainActivity game = launch().get();
        Card first = cards(game).get(0);
        Card other = partner(game, first, false);

        // first goes up. other is tapped 100 ms later, inside the guard, and the repeat tap on
        // first is refused. So after the check only first shows its face, and no move is spent.
        first.performClick();
        idle(100);
        other.performClick(); // within 200 ms: ignored
        tap(first); // the same card again: ignored
        check(game);
        // A card's face drawable is named c followed by its view id, which is why the shared id
        // marks a pair.
        assertEquals(game.getResources().getIdentifier("c" + first.getId(), "drawable", game.getPackageName()),
                GameLauncher.face(first));
        assertTrue(faceDown(other));
        assertEquals("Moves : 4", text(game, R.id.moves));

        // A mismatch turns both cards down after the check and costs one move, from 4 to 3.
        tap(other);
        assertFalse(faceDown(other));
        check(game);
        assertTrue(faceDown(first) && faceDown(other));
        assertEquals("Moves : 3", text(game, R.id.moves));

        // A match removes both cards by making them invisible, adds a point and still costs a
        // move, from 3 to 2.
        Card match = partner(game, first, true);
        tap(first);
        tap(match);
        check(game);
        assertEquals(View.INVISIBLE, first.getVisibility());
        assertEquals(View.INVISIBLE, match.getVisibility());
        assertEquals("Score 1", text(game, R.id.score));
        assertEquals("Moves : 2", text(game, R.id.moves));
        // Finds the pair checks' threads by the Timer- prefix of java.util.Timer's default names,
        // and requires each to end within a second.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                thread.join(1000);
                assertFalse(thread.isAlive()); // each pair check's timer ends after its one task
            }
        }
    }

    @Test
    public void bonusPairsSpinAndGiveAPointAndMoves() throws Exception {
        // Each row holds a level, the view id of its bonus pair and the moves that level starts
        // with. Ids 1000 and 2000 add 1 and 2 moves without a move being spent, so 16 and 22 moves
        // are expected.
        int[][] levelBonusMoves = {{9, 1000, 15}, {17, 2000, 20}};
        for (int[] bonus : levelBonusMoves) {
            MainActivity game = launchAt(bonus[0], 0).get();
            Card first = null;
            for (Card card : cards(game)) if (card.getId() == bonus[1]) first = card;
            Card second = partner(game, first, true);
            tap(first);
            tap(second);
            tap(partner(game, first, false)); // while the pair is up: ignored
            check(game);
            // The spin is checked as the first animation started on each card of the pair.
            assertTrue(shadowOf(first).getAnimations().get(0) instanceof RotateAnimation);
            assertTrue(shadowOf(second).getAnimations().get(0) instanceof RotateAnimation);
            assertEquals("Score 1", text(game, R.id.score));
            assertEquals("Moves : " + (bonus[2] + bonus[1] / 1000), text(game, R.id.moves));
        }
    }

    @Test
    public void winningALevelAddsTheMovesLeftAndBuildsTheNextAfterAPicture() throws Exception {
        MainActivity game = launchAt(10, 0).get();
        winLevel(game); // five pairs cost a move each, the bonus pair gives one

        // The picture appears between levels; once it has loaded, the next level's board and
        // values are already in place.
        assertNotNull(picture(game));
        assertEquals("Lvl 11", text(game, R.id.level));
        assertEquals("Score 17", text(game, R.id.score)); // six pairs and eleven moves left
        assertEquals("Moves : 15", text(game, R.id.moves));
        assertEquals(4, rows(game));
        assertEquals(12, cards(game).size());
        for (Card card : cards(game)) assertTrue(faceDown(card));
    }

    @Test
    public void afterLevelSixtyTwoPicturesShowAndTheGameStartsAgain() throws Exception {
        // Starts the level after 60 directly. A first picture shows, and after about seven seconds
        // another replaces it, with the game back on level 1 at score 0.
        MainActivity game = launchAt(60, 50).get();
        game.startNextLevel();
        Drawable passed = picture(game);
        assertNotNull(passed);
        idle(7000);
        assertNotSame(passed, picture(game));
        assertEquals("Lvl 1", text(game, R.id.level));
        assertEquals("Score 0", text(game, R.id.score));
        assertEquals(2, rows(game));
        // getInt defaults to 0 here, so reading 1 proves the saved level was reset to 1.
        assertEquals(1, app.getSharedPreferences(MainActivity.UMG_GAMESAVED_LEVEL_PREFS, 0).getInt("recoverStartCurrentLevel", 0));
        // getBoolean defaults to true here, so reading false proves the resume flag was cleared.
        assertFalse(app.getSharedPreferences(MainActivity.UMG_GAMESAVED_APPCLOSEDORSYSTEMDOWN, 0).getBoolean("recoverStart", true));
    }

    @Test
    public void runningOutOfMovesRestartsOrFallsBackToTheCheckpoint() throws Exception {
        app.getSharedPreferences(MainActivity.UMG_PREFS, 0).edit().putInt("umghighscore", 9).commit();
        MainActivity game = launch().get();
        // Four failed pairs use up level 1's four moves. The level then restarts after a picture
        // at score 0, keeping the stored highscore.
        for (int i = 0; i < 4; i++) playPair(game, false);
        assertNotNull(picture(game));
        assertEquals("Lvl 1", text(game, R.id.level));
        assertEquals("Score 0", text(game, R.id.score));
        assertEquals("\ud83c\udfc6 9", text(game, R.id.highscore));
        assertEquals("Moves : 4", text(game, R.id.moves));

        ActivityController<MainActivity> fallen = launchAt(9, 7);
        game = fallen.get();
        game.startNextLevel(); // reaches level 10 with 7 points
        game.updateScore(5, 0);
        game.startNextLevel(); // and level 11 with 12
        // Closes the level 11 picture. Level 11 starts with 15 moves, so taking 14 leaves 1, and
        // one failed pair then empties them.
        game.findViewById(R.id.imageView).performClick();
        game.updateScore(0, -14);
        playPair(game, false);
        assertNotNull(picture(game));
        // Running out on level 11 falls back to level 10 with the 7 points it was reached with and
        // that level's 15 moves.
        assertEquals("Lvl 10", text(game, R.id.level));
        assertEquals("Score 7", text(game, R.id.score));
        assertEquals("Moves : 15", text(game, R.id.moves));
        fallen.pause().stop().destroy();
        assertEquals("Score 7", text(launch().get(), R.id.score)); // the saved game starts level 10 again
    }

    @Test
    public void tappingThePictureShowsTheBoardAgain() throws Exception {
        MainActivity game = launch().get();
        // Opens the picture directly with -1 as its argument.
        game.startAnimatedGif(-1);
        assertNotNull(picture(game));
        // One click closes the picture and brings back the board, every button and the ad view.
        game.findViewById(R.id.imageView).performClick();
        assertEquals(View.GONE, game.findViewById(R.id.imageView).getVisibility());
        for (int id : new int[] {R.id.mTlayout, R.id.level, R.id.score, R.id.highscore, R.id.moves, R.id.soundtoggle, R.id.adView}) {
            assertTrue(game.findViewById(id).isShown());
        }
    }

    @Test
    public void movesChangeOnlyWhileSomeAreLeft() {
        MainActivity game = launch().get();
        // Spends all four moves of level 1. At zero, neither a further loss nor a bonus changes
        // moves, but the bonus still adds its point.
        game.updateScore(0, -4);
        game.updateScore(0, -1); // a failed pair at zero moves
        assertEquals("Moves : 0", text(game, R.id.moves));
        game.updateScore(1, 2); // a bonus at zero moves
        assertEquals("Moves : 0", text(game, R.id.moves));
        assertEquals("Score 1", text(game, R.id.score));
    }

    /** The last service call of that kind since the previous look, or null. */
    private Intent lastServiceCall(boolean started) {
        Intent last = null;
        // Drains the shadow's queue of recorded calls of that kind, so each call empties it and a
        // later call sees only newer ones.
        for (Intent next; (next = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null; ) last = next;
        return last;
    }

    @Test
    public void musicFollowsItsButtonAndTheGameBeingInFront() {
        ActivityController<MainActivity> game = launch();
        // launch's setup has already started the music service.
        assertEquals(BackgroundSoundService.class.getName(), lastServiceCall(true).getComponent().getClassName());
        tap(game.get().findViewById(R.id.soundtoggle));
        assertEquals("\ud83c\udfb5 off", text(game.get(), R.id.soundtoggle));
        // Turning sound off records a service stop.
        assertNotNull(lastServiceCall(false));
        game.pause().stop().destroy();
        // Clears the stops from the teardown, so later checks see only the second launch's calls.
        lastServiceCall(false);

        game = launch();
        // The off setting persisted, so the new launch starts no service.
        assertEquals("\ud83c\udfb5 off", text(game.get(), R.id.soundtoggle));
        assertNull(lastServiceCall(true));
        tap(game.get().findViewById(R.id.soundtoggle));
        assertNotNull(lastServiceCall(true));
        // With sound on, pausing stops the service and resuming starts it again, so music follows
        // the game being in front.
        game.pause();
        assertNotNull(lastServiceCall(false));
        game.resume();
        assertNotNull(lastServiceCall(true));
    }

    @Test
    public void theHighscoreIsShownOnTheNextLaunch() throws Exception {
        ActivityController<MainActivity> game = launch();
        winLevel(game.get());
        game.pause().stop().destroy();
        // Level 1's two pairs give 2 points, and the 2 moves left of 4 add 2 more, so the
        // highscore is 4.
        assertEquals("\ud83c\udfc6 4", text(launch().get(), R.id.highscore));
    }

    @Test
    public void theNextLaunchResumesTheSavedLevelOnce() throws Exception {
        ActivityController<MainActivity> game = launch();
        winLevel(game.get());
        playPair(game.get(), false);
        game.pause().stop().destroy();

        // The saved level 2 with score 4 comes back once, as three rows. A second launch while it
        // is still open starts fresh, and the save returns only after the resumed game is
        // destroyed.
        ActivityController<MainActivity> resumed = launch();
        assertEquals("Lvl 2", text(resumed.get(), R.id.level));
        assertEquals("Score 4", text(resumed.get(), R.id.score));
        assertEquals(3, rows(resumed.get()));
        MainActivity next = launch().get(); // the resumed game was not left yet
        assertEquals("Lvl 1", text(next, R.id.level));
        assertEquals("Score 0", text(next, R.id.score));

        resumed.pause().stop().destroy();
        assertEquals("Score 4", text(launch().get(), R.id.score));
    }

    @Test
    public void turningThePhoneKeepsLevelMovesAndScores() throws Exception {
        ActivityController<MainActivity> game = launch();
        winLevel(game.get());
        playPair(game.get(), false);

        // Rebuilds the activity as a rotation would; the level, the moves after one failed pair,
        // the scores and the three-row board all carry over.
        MainActivity turned = game.recreate().get();
        assertEquals("Lvl 2", text(turned, R.id.level));
        assertEquals("Moves : 6", text(turned, R.id.moves));
        assertEquals("Score 4", text(turned, R.id.score));
        assertEquals("\ud83c\udfc6 4", text(turned, R.id.highscore));
        assertEquals(3, rows(turned));
        // A second of looper time puts the rebuilt activity past the double-tap guard before its
        // first card is tapped.
        idle(1000);
        tap(cards(turned).get(0));
        assertFalse(faceDown(cards(turned).get(0)));
    }
}
