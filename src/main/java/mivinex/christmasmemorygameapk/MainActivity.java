/*
 * Runs a 60-level card-matching game inside one activity. startGame maps a level number to board
 * parameters, and board fills a table with shuffled Card views. Two taps fill c1 and c2, and 500
 * ms later a timer posts to UpdateCardsHandler, which compares them, updates score and moves, and
 * either advances with startNextLevel or falls back when the moves run out. Full-screen Glide
 * animations cover the board between stages until tapped. Shared preferences hold the highscore,
 * the sound setting and a recovery record written in onStop and read in onCreate, and a state
 * bundle carries level, moves and scores across recreation.
 */
package mivinex.christmasmemorygameapk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All game state lives in the fields below. The tap listeners, the timer tasks and the handler
 * share it and coordinate through the static lock.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * board looks up mTlayout and adds each row to it as a child. tr is the row currently being
     * filled.
     */
    TableLayout mTlayout = null;
    TableRow tr = null;

    /**
     * Read from preferences in onCreate and flipped by the toggle button. It decides whether
     * onPause, onResume and onCreate stop or start the background sound service.
     */
    boolean soundEnabled = true;

    /**
     * These are separate preference file names. The first holds only the recoverStart flag, the
     * level and score files hold the recovery record, UMG_PREFS holds the highscore, and the sound
     * file holds the toggle.
     */
    public static final String UMG_GAMESAVED_APPCLOSEDORSYSTEMDOWN = "MyGameSavedPrefsFile";
    public static final String UMG_GAMESAVED_LEVEL_PREFS = "MyGameSavedLevelPrefsFile";
    public static final String UMG_GAMESAVED_SCORE_PREFS = "MyGameSavedScorePrefsFile";
    public static final String UMG_PREFS = "MyPrefsFile";
    public static final String UMG_SOUND_PREFS = "MySoundPrefsFile";

    /**
     * startGame acts only on values 1 to 60. The value comes from the bundle, the recovery record,
     * or startNextLevel and the fallback branches.
     */
    private int currentLevel = 1;
    private int pairs = 0;
    /**
     * board sets this to the level's card count, and each match subtracts 2, so level 1 goes from
     * 4 to 2 to 0.
     */
    private int amountOfCardsLeftInCurrentLevel=0;
    /**
     * The level's move budget. board replaces it, updateScore changes it, and reaching 0 in
     * checkCards ends the level.
     */
    private int moves = 0;
    private int score = 0;
    /**
     * These are checkpoint scores captured in startNextLevel after finishing levels 9, 19, 29, 39
     * and 49, and restored when moves run out in the following ten levels. Neither
     * onSaveInstanceState nor saveGameStats stores them, so a new instance starts them at 0.
     */
    private int backToLevel10Score = 0;
    private int backToLevel20Score = 0;
    private int backToLevel30Score = 0;
    private int backToLevel40Score = 0;
    private int backToLevel50Score = 0;
    private int highscore = 0;
    /**
     * elapsedRealtime of the last card tap that passed the 200 ms guard.
     */
    private long mLastClickTime = 0;

    Button btLevel=null;
    Button btScore=null;
    Button btHighscore=null;
    Button btSoundToggle=null;
    Button btMovesLeft=null;

    /**
     * onCreate sets this to true when the recovery flag is found. board reads it once to skip
     * cleanBoard and then clears it.
     */
    boolean levelCompleted=false;
    boolean recoverStart=false;

    /**
     * Card views of the current board. board replaces the whole list, and isLevelWon scans it.
     */
    private List<Card> cards= null;
    private Handler handler=null;
    /**
     * The score when the current board was built. saveGameStats stores this instead of the live
     * score, so a recovered game replays the level from the score it started with.
     */
    private int scoreAtStartOfNewLevel=0;

    /**
     * Set on each accepted tap. checkCards reads the cards' own ids instead.
     */
    int selectedCardId;
    int viewId;

    /**
     * c1 is the first face-up card and c2 the second. Both null means nothing is selected, and a
     * set c2 means a comparison is pending. checkCards nulls all three.
     */
    Card selectedCard = null;
    Card c1 = null;
    Card c2 = null;

    /**
     * Assigned only in onCreate, and only when sound is enabled there. Otherwise it stays null.
     */
    Intent soundService = null;

    /**
     * Display density, cached on the first dpToPixel call and then reused by every later call.
     */
    private static Float scale;
    /**
     * Static monitor that serialises tap handling, the timer task's message send and checkCards.
     */
    private static Object lock = new Object();

    /**
     * Multiplier applied to each level's card scale on API 27 and below, so 0.13 becomes 0.195.
     */
    public static final Double API27AndLowerScaleCorrection = 1.5;

    private AdView mAdView=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created on the main thread, so messages from the timer thread are handled
        // there.
        handler = new UpdateCardsHandler();

        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000/0000000000");

        // The banner is loaded once here. startAnimatedGif hides and shows it together with the
        // buttons.
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        final ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(true);
        bar.setIcon(R.drawable.cmgicontitlebartransparantsmall2);

        this.btLevel = (Button) findViewById(R.id.level);
        // The level, score, highscore and moves buttons are disabled so they act as read-only
        // labels. A null transformation method shows their text as written instead of the button's
        // default all-caps form.
        btLevel.setEnabled(false);
        btLevel.setTransformationMethod(null);

        this.btScore = (Button) findViewById(R.id.score);
        btScore.setEnabled(false);
        btScore.setTransformationMethod(null);

        this.btHighscore = (Button) findViewById(R.id.highscore);
        this.btHighscore.setEnabled(false);

        this.btSoundToggle = (Button) findViewById(R.id.soundtoggle);
        this.btSoundToggle.setTransformationMethod(null);
        // The toggle chooses its action from the current soundEnabled value, and both paths
        // persist the new value.
        this.btSoundToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                      if (soundEnabled==true){
                          disableSound();
                      } else {
                          enableSound();
                      }
            }
        });

        this.btMovesLeft = (Button) findViewById(R.id.moves);
        btMovesLeft.setEnabled(false);
        btMovesLeft.setTransformationMethod(null);

        // The layout, buttons and handler are set up first on every start. On recreation the level,
        // moves and scores come from the keys written in onSaveInstanceState. startGame resets the
        // moves to the level's budget, and onRestoreInstanceState sets the saved ones again.
        if(savedInstanceState != null){

            this.currentLevel = savedInstanceState.getInt("savedcurrentLevel");
            this.moves = savedInstanceState.getInt("savedmoves");
            this.score = savedInstanceState.getInt("savedscore");
            this.highscore = savedInstanceState.getInt("savedhighscore");
            this.btLevel.setText("Lvl "+currentLevel);
            this.btMovesLeft.setText("Moves : "+moves);
            this.btScore.setText("Score "+score);
            this.btHighscore.setText("\ud83c\udfc6 "+highscore);

            startGame(currentLevel);

        } else {

            // The flag is written by saveGameStats in onStop. resetGameSaved clears it right after
            // reading, so the record is used for this start only, unless a later onStop writes it
            // again.
            SharedPreferences settings = getSharedPreferences(UMG_GAMESAVED_APPCLOSEDORSYSTEMDOWN, 0);

            recoverStart = settings.getBoolean("recoverStart", false);

            if (recoverStart){
                readGameSaved();
                resetGameSaved();
            }

            readPlayerHighscore();  //bijlevel 1, leest via shared preferences 0 of iets anders

            startGame(currentLevel);
        }

        // Sound is set up after the board is built. The intent is kept in soundService so that
        // onStop and onDestroy can stop the service.
        readSoundSettings();
        if (soundEnabled==true){
            soundService  = new Intent(getApplicationContext(), BackgroundSoundService.class);
            startService(soundService);
            btSoundToggle.setText("\ud83c\udfb5 on");
        } else {
            btSoundToggle.setText("\ud83c\udfb5 off");
        }
    }

    /**
     * Starts the service and persists the choice, so readSoundSettings restores it on the next
     * creation.
     */
    protected void enableSound(){
        soundEnabled = true;
        btSoundToggle.setText("\ud83c\udfb5 on");
        startService(new Intent(getApplicationContext(), BackgroundSoundService.class));
        saveSoundSettings();
    }

    /**
     * Stops the service and persists false, so later onResume and onCreate calls do not start it.
     */
    protected void disableSound(){
        soundEnabled = false;
        btSoundToggle.setText("\ud83c\udfb5 off");
        stopService(new Intent(getApplicationContext(), BackgroundSoundService.class));
        saveSoundSettings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (soundEnabled==true){
            stopService(new Intent(getApplicationContext(), BackgroundSoundService.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the service after onPause. On first launch this follows onCreate's own
        // startService call, and the running service just receives another start command.
        if (soundEnabled==true) {
            startService(new Intent(getApplicationContext(), BackgroundSoundService.class));
        }
    }


    /**
     * Resizes a bitmap drawable by scaleFactor with no filtering. Null and non-bitmap drawables
     * are returned unchanged. For example, a 100x80 image at 0.5 becomes 50x40.
     */
    public Drawable scaleImage(Drawable image, float scaleFactor) {
        if ((image == null) || !(image instanceof BitmapDrawable)) {
            return image;
        }

        Bitmap b = ((BitmapDrawable)image).getBitmap();

        int sizeX = Math.round(image.getIntrinsicWidth() * scaleFactor);
        int sizeY = Math.round(image.getIntrinsicHeight() * scaleFactor);

        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, false);

        return new BitmapDrawable(getResources(), bitmapResized);
    }

    public void startGame(int level){
        // The arguments are: label, level, card count, pairs, moves, rows, cards per row, two zero
        // values, the 1x/2x/3x/4x bonus flags, and the card scale. Any level outside 1 to 60
        // matches no case, so nothing is built and the old board stays.
        switch (level){
            case 1:  board("Level: "+level,1, 4,  2,  4,  2, 2, 0, 0, false,false,false,false,0.25);
                     break;

            case 2:  board("Level: "+level,2, 6,  3,  7,  3, 2, 0 ,0, false,false,false,false,0.25);
                     break;

            case 3:  board("Level: "+level,3, 6,  3,  7,  3, 2, 0 ,0, false,false,false,false,0.25);
                     break;

            case 4:  board("Level: "+level,4, 6,  3,  7,  3, 2, 0 ,0, false,false,false,false,0.25);
                     break;

            case 5:  board("Level: "+level,5, 8,  4, 10,  4, 2, 0, 0, false,false,false,false,0.19f);
                     break;

            case 6:  board("Level: "+level,6, 8,  4, 10,  4, 2, 0 ,0, false,false,false,false,0.19f);
                     break;

            case 7:  board("Level: "+level,7, 8,  4, 10,  4, 2, 0 ,0, false,false,false,false,0.19f);
                     break;

            case 8:  board("Level: "+level,8, 8,  4, 10,  4, 2, 0 ,0, false,false,false,false,0.19f);
                     break;

            // Level 9 has 5 pairs plus one bonus pair, which makes the 12 cards given. At 3 per
            // row that is 4 rows, with a budget of 15 moves.
            case 9:  board("Level: "+level,9, 12, 5, 15,  4, 3, 0 ,0, true,false,false,false ,0.19f);
                     break;

            case 10: board("Level: "+level,10,12, 5, 15,  4, 3, 0 ,0, true,false,false,false,0.19f);
                     break;

            case 11: board("Level: "+level,11,12, 5, 15,  4, 3, 0 ,0, true,false,false,false,0.19f);
                     break;

            case 12: board("Level: "+level,12,12, 6, 18,  4, 3, 0 ,0, false,false,false,false,0.19f);
                     break;

            case 13: board("Level: "+level,13,12, 6, 18,  4, 3, 0 ,0, false,false,false,false,0.19f);
                     break;

            case 14: board("Level: "+level,14,12, 6, 18,  4, 3, 0 ,0, false,false,false,false,0.19f);
                     break;

            case 15: board("Level: "+level,15,16, 8, 21,  4, 4, 0, 0 ,false,false,false,false,0.13f);
                     break;

            case 16: board("Level: "+level,16,16, 8, 21,  4, 4, 0, 0, false,false,false,false,0.13f);
                     break;

            case 17: board("Level: "+level,17,16, 7, 20,  4, 4, 0, 0, false,true,false,false, 0.13f);
                     break;

            case 18: board("Level: "+level,18,16, 7, 20,  4, 4, 0, 0, false,true,false,false,0.13f);
                     break;

            case 19: board("Level: "+level,19,16, 7, 20,  4, 4, 0, 0, false,true,false,false,0.13f);
                     break;

            case 20: board("Level: "+level,20,16, 7, 20,  4, 4, 0, 0, false,true,false,false,0.13f);
                     break;

            case 21: board("Level: "+level,21,20, 9, 23,  5, 4, 0, 0, false,false,true,false,0.13f);
                     break;

            case 22: board("Level: "+level,22,20, 9, 23,  5, 4, 0, 0, false,false,false,true,0.13f);
                     break;

            case 23: board("Level: "+level,23,20, 8, 20,  5, 4, 0, 0, true,true,false,false,0.13f);
                     break;

            case 24: board("Level: "+level,24,20, 8, 20,  5, 4, 0, 0, true,true,false,false,0.13f);
                     break;

            case 25: board("Level: "+level,25,20, 8, 20,  5, 4, 0,0, true,true,false,false,0.13f);
                     break;

            case 26: board("Level: "+level,26,20, 8, 20,  5, 4, 0, 0, true,true,false,false,0.13f);
                     break;

            case 27: board("Level: "+level,27,20, 8, 20,  5, 4, 0, 0, true,true,false,false,0.13f);
                     break;

            case 28: board("Level: "+level,28,24,11, 32,  6, 4, 0, 0, false,false,true,false,0.13f);
                     break;

            case 29: board("Level: "+level,29,24,11, 32,  6, 4, 0, 0, false,false,true,false,0.13f);
                     break;

            case 30: board("Level: "+level,30,24,11, 32,  6, 4, 0, 0, false,false,true,false,0.13f);
                     break;

            case 31: board("Level: "+level,31,24,11, 32,  6, 4, 0, 0, false,false,true,false,0.13f);
                     break;

            case 32: board("Level: "+level,32,30,14, 36,  6, 5, 0, 0, false,false,true,false,0.11f);
                     break;

            case 33: board("Level: "+level,33,30,14, 36,  6, 5, 0, 0, false,false,true,false,0.11f);
                     break;

            case 34: board("Level: "+level,34,30,13, 34,  6, 5, 0, 0, false,true,true,false,0.11f);
                     break;

            // Levels 35 to 39 return to 12-card boards but allow one move fewer than levels 9 to
            // 14.
            case 35: board("Level: "+level,35,12, 5, 14,  4, 3, 0, 0, true,false,false,false,0.19f);
                break;

            case 36: board("Level: "+level,36,12, 5, 14,  4, 3, 0, 0, true,false,false,false,0.19f);
                break;

            case 37: board("Level: "+level,37,12, 6, 17,  4, 3, 0, 0, false,false,false,false,0.19f);
                break;

            case 38: board("Level: "+level,38,12, 6, 17,  4, 3, 0, 0, false,false,false,false,0.19f);
                break;

            case 39: board("Level: "+level,39,12, 6, 17,  4, 3, 0, 0, false,false,false,false,0.19f);
                break;

            case 40: board("Level: "+level,40,16, 8, 20,  4, 4, 0, 0, false,false,false,false,0.13f);
                break;

            case 41: board("Level: "+level,41,16, 8, 20,  4, 4, 0, 0, false,false,false,false,0.13f);
                break;

            case 42: board("Level: "+level,42,16, 7, 19,  4, 4, 0, 0, false,true,false, false,0.13f);
                break;

            case 43: board("Level: "+level,43,16, 7, 19,  4, 4, 0, 0, false,true,false, false,0.13f);
                break;

            case 44: board("Level: "+level,44,16, 7, 19,  4, 4, 0, 0, false,true,false, false,0.13f);
                break;

            case 45: board("Level: "+level,45,16, 7, 19,  4, 4, 0, 0, false,true,false, false,0.13f);
                break;

            case 46: board("Level: "+level,46,20, 9, 22,  5, 4, 0, 0, false,false,true, false,0.13f);
                break;

            case 47: board("Level: "+level,47,20, 9, 22,  5, 4, 0, 0 , false,false,false,true,0.13f);
                break;

            case 48: board("Level: "+level,48,20, 8, 19,  5, 4, 0, 0, true,true,false,false,0.13f);
                break;

            case 49: board("Level: "+level,49,20, 8, 19,  5, 4, 0, 0, true,true,false,false,0.13f);
                break;
            case 50: board("Level: "+level,50,20, 8, 19,  5, 4, 0 ,0, true,true,false,false,0.13f);
                break;

            case 51: board("Level: "+level,51,20, 8, 19,  5, 4, 0, 0, true,true,false,false,0.13f);
                break;

            case 52: board("Level: "+level,52,20, 8, 19,  5, 4, 0, 0, true,true,false,false,0.13f);
                break;

            case 53: board("Level: "+level,53,24,11,31, 6, 4, 0, 0, false,false,true,false,0.13f);
                break;

            case 54: board("Level: "+level,54,24,11,31,  6, 4, 0,0, false,false,true,false,0.13f);
                break;

            case 55: board("Level: "+level,55,30,13,34, 6, 5, 0, 0, false,true,true,false,0.11f);
                break;
            // Level 56 has 15 pairs plus three bonus pairs, which is 36 cards. At 6 per row that
            // is 6 rows, at the smallest scale, 0.09.
            case 56: board("Level: "+level,56,36,15,41, 6, 6, 0, 0, true,true,true,false,0.09f);
                break;
            case 57: board("Level: "+level,57,36,15,40,  6, 6, 0, 0, true,true,true,false,0.09f);
                break;
            case 58: board("Level: "+level,58,36,15,39, 6, 6, 0, 0, true,true,true,false,0.09f);
                break;
            case 59: board("Level: "+level,59,36,15,38,  6, 6, 0, 0, true,true,true,false,0.09f);
                break;
            case 60: board("Level: "+level,60,36,16,45,  6, 6, 0, 0, false,false,true,true,0.09f);
                break;

        }
    }

    /**
     * Builds one level's board. Each pair id is added twice, each enabled bonus kind adds one
     * pair, the list is shuffled, and the cards are laid out in rows of cardsPerRow. The
     * amountOfCardsLeftInCurrentLevel, pairs and moves arguments replace the activity's fields, so
     * a new board always starts with the level's own move budget, and the score it starts with is
     * the one that saveGameStats stores.
     */
    public void board(String levelNaam, final int level,int amountOfCardsLeftInCurrentLevel, int pairs, int moves, int rows, int cardsPerRow, int centerPieceCardWith3Cards , int centerPieceCard4Cards, boolean hasBonus, boolean hasBonus2x, boolean hasBonus3x, boolean hasBonus4x, double scaleSize){

        System.gc();

        mTlayout =  (TableLayout) findViewById(R.id.mTlayout);

        // Clearing is skipped at level 1 because the level 1 restarts in restartGame and in the
        // wrap-around after level 60 clear the board themselves. It is also skipped on a recovery
        // start, whose layout is fresh from setContentView.
        if ((currentLevel > 1) && (recoverStart==false)){
            cleanBoard();
            mTlayout.invalidate();
        }

        levelCompleted = false;

        if (recoverStart){
            recoverStart=false;
        }

        // These replace the previous level's values. scoreAtStartOfNewLevel is captured here,
        // before any tap on this board.
        this.pairs               = pairs;
        this.amountOfCardsLeftInCurrentLevel = amountOfCardsLeftInCurrentLevel;
        this.moves               = moves;
        scoreAtStartOfNewLevel   = score;

        this.btLevel.setText("Lvl "+level);
        this.btMovesLeft.setText("Moves : "+this.moves);

        List<Card> cards = new ArrayList<>();

        List<Integer> gameCards = new ArrayList<>();
        // Each pair index is added twice, so 2 pairs give the ids 0, 0, 1, 1.
        for (int i = 0; i < this.pairs; ++i) {
            gameCards.add(i);
            gameCards.add(i);
        }

        // Bonus pairs use the fixed ids 1000 to 4000, and checkCards turns each into 1 to 4 extra
        // moves.
        if (hasBonus) {
            gameCards.add(1000);
            gameCards.add(1000);
        }

        if (hasBonus2x) {
            gameCards.add(2000);
            gameCards.add(2000);
        }

        if (hasBonus3x) {
            gameCards.add(3000);
            gameCards.add(3000);
        }

        if (hasBonus4x) {
            gameCards.add(4000);
            gameCards.add(4000);
        }

        Collections.shuffle(gameCards);

        // One LayoutParams object with a 2 dp right margin is shared by every card on this board.
        TableRow.LayoutParams tlp = new TableRow.LayoutParams();
        tlp.rightMargin=dpToPixel(2,this);
        tr=new TableRow(this);
        mTlayout.addView(tr);
        tr.setPadding(2,2,2,2);

        //increase rdn nr to have a rdn card image for changing cards with new image for each level
        Random rdn = new Random();
        int rdnCardId=0;

        // The offset picks a different image range per level. When the level is a multiple of 4 it
        // is 260 to 339. Otherwise it runs from level to 6*level-1, so level 3 gets 3 to 17. The
        // largest normal id is 367, at level 59 with pair 14, so normal ids stay below the bonus
        // ids.
        if (level%4==0){
            rdnCardId = rdn.nextInt(80)+260;
        } else {
            rdnCardId = rdn.nextInt((5*level))+level;
        }

        int cardIndicatorInRow=0;

        if (Build.VERSION.SDK_INT<=27){
            scaleSize=API27AndLowerScaleCorrection*scaleSize; //fixed scale on lower versions
        }


        for (Integer cardId: gameCards) {

            final Card card;
            if (cardId!=1000 && cardId!=2000 && cardId!=3000 && cardId!=4000){
                card = new Card(this, cardId+rdnCardId, scaleSize);  //add rdnCardId => make it possible to have another image afterevery level
                card.setId(cardId+rdnCardId);
                card.setLayoutParams(tlp);
            } else {
                //bonus cards keep their own id (1000, 2000, 3000, 4000)
                card = new Card(this, cardId, scaleSize);
                card.setId(cardId);
                card.setLayoutParams(tlp);
            }
            // A new row starts when the counter reaches cardsPerRow. With 3 per row, cards 0 to 2
            // fill the first row, and the fourth card opens row two and resets the counter.
            if ((cardIndicatorInRow)/cardsPerRow==1){
                tr=new TableRow(this);
                tr.setPadding(2,2,2,2);
                mTlayout.addView(tr);
                cardIndicatorInRow=0;
            }
            tr.addView(card);
            cardIndicatorInRow++;
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //prevent double click
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 200) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // allows only one process or method
                    synchronized (lock) {
                        selectedCard = card;
                        selectedCardId = card.getId(); //set from card.setId(cardId)

                        viewId = view.getId();

                        //first card
                        if (c1==null && c2==null) {
                            c1 = selectedCard;
                            c1.showPicture(selectedCardId, getPackageName());
                            //second card
                        } else if (c1 != null && c1 != selectedCard && c2 == null) { // selectedCard=> the current card which is clicked
                            c2= selectedCard;
                            c2.showPicture(selectedCardId, getPackageName());

                            //makes a small timedelay
                            final Timer delay = new Timer(false);
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        // allows only one process or method
                                        synchronized (lock) {
                                            // The handler's thread runs checkCards, not this timer
                                            // thread. Any exception here is swallowed so that
                                            // delay.cancel still runs.
                                            handler.sendEmptyMessage(0);
                                        }
                                    } catch (Exception e) {
                                    }
                                    delay.cancel();
                                }
                            };
                            // Timer(false) runs on a non-daemon thread. Each second card creates a
                            // new Timer, which its one task cancels so that the thread ends.
                            delay.schedule(task, 500);
                        }
                    }
                }
            });
            cards.add(card);

        }
        this.cards = cards;
    }

    /**
     * Converts dp to whole pixels by truncation. At density 3.0, 2 dp gives 6 px. The density
     * comes from the first context passed in.
     */
    public static int dpToPixel(int dp, Context context) {
        if (scale == null)
            scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    //the level is won when every card is matched
    public boolean isLevelWon(){
        // Returns true only when every card of the current board has been marked matched. An empty
        // list also counts as won.
        for (Card card : cards) {
            if (!card.getMatched()) {
                return false;
            }
        }
        return true;
    }

    /**
     * This handler sends only empty message 0, and handleMessage ignores the message contents.
     */
    class UpdateCardsHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // allows only one process or method
            synchronized (lock) {
                checkCards();
            }
        }

        /**
         * Callers must have set both c1 and c2. The tap listener only schedules the message after
         * setting c2.
         */
        public void checkCards(){
            // Cards match by view id, which the setId calls in board give the same value for both
            // cards of a pair. The bonus is read from c2's own id, since a tap during the delay
            // changes selectedCardId.
            if(c1.getId() == c2.getId()){

                // Setting these matched flags is what isLevelWon checks. Hiding the cards alone
                // does not count.
                c1.setMatched(true);
                c2.setMatched(true);

                //bonus cards (1000, 2000, 3000, 4000) give 1 to 4 extra moves
                if (c2.getId()>=1000){
                    // The integer division turns 1000 to 4000 into 1 to 4, so a 3000 pair gives
                    // one point and three extra moves. Normal ids stay below 1000 because of the
                    // offset range chosen in board.
                    int bonusMoves = c2.getId()/1000;
                    updateScore(1,bonusMoves);

                    c1.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.rotation));
                    c2.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.rotation));

                    CountDownTimer ct = new CountDownTimer(2500, 2500) {
                        @Override
                        public void onTick(long l) {
                            //simply needed for countdowntimer formula
                        }
                        @Override
                        public void onFinish() {
                            //simply needed for countdowntimer formula
                        }
                    };
                    ct.start();

                } else {
                    // A normal match scores one point and costs one move.
                    updateScore(1,-1);
                }

                amountOfCardsLeftInCurrentLevel=amountOfCardsLeftInCurrentLevel-2;
                // INVISIBLE keeps each card's space in its row, so the remaining cards do not
                // shift.
                c1.setVisibility(View.INVISIBLE);
                c2.setVisibility(View.INVISIBLE);

                selectedCard = null;
                c1 = null;
                c2 = null;

                // The win is checked before the out-of-moves case, so a match made with the last
                // move still wins. For example, on level 1 with 4 moves, two matches leave 2
                // moves, which are added to the score.
                if(isLevelWon()){
                    levelCompleted=true;
                    score=score+moves;
                    btScore.setText("Score "+score);
                    startNextLevel();
                } else if (moves==0){

                    // The highscore is saved before the score is replaced by a checkpoint value,
                    // so a run's best is not lost.
                    if (score>highscore){
                        highscore=score;
                        btScore.setText("Score "+score);
                        btHighscore.setText("\ud83c\udfc6 "+highscore);
                        savePlayerHighscore();
                    }

                    //click on image to play again or go to a backGameLevel
                    if ((currentLevel>=1) && (currentLevel<=10)){
                        startAnimatedGif(-1); //gameover
                        restartGame();
                    } else if ((currentLevel>=11) && (currentLevel<=20)){
                        currentLevel=10;
                        score=backToLevel10Score;
                        btScore.setText("Score "+score);
                        startAnimatedGif(-10); //go back to level 10
                        startGame(currentLevel);
                    } else if ((currentLevel>=21) && (currentLevel<=30)){
                        currentLevel=20;
                        score=backToLevel20Score;
                        btScore.setText("Score "+score);
                        startAnimatedGif(-20); //go back to level 20
                        startGame(currentLevel);
                    } else if ((currentLevel>=31) && (currentLevel<=40)){
                        currentLevel=30;
                        score=backToLevel30Score;
                        btScore.setText("Score "+score);
                        startAnimatedGif(-30); //go back to level 30
                        startGame(currentLevel);
                    } else if ((currentLevel>=41) && (currentLevel<=50)) {
                        currentLevel=40;
                        score=backToLevel40Score;
                        btScore.setText("Score "+score);
                        startAnimatedGif(-40); //go back to level 40
                        startGame(currentLevel);
                    } else if ((currentLevel>=51) && (currentLevel<=60)) {
                        currentLevel=50;
                        score=backToLevel50Score;
                        btScore.setText("Score "+score);
                        startAnimatedGif(-50); //go back to level 50
                        startGame(currentLevel);
                    }

                }

            } else {
                // A mismatch costs a move but no points. At 0 moves nothing changes.
                if (moves>=1){
                    updateScore(0,-1);
                }

                // The cards are turned face down again, and nulling the selection lets the next
                // tap start a new pair.
                c1.hidePicture();
                c2.hidePicture();

                selectedCard = null;
                c1 = null;
                c2 = null;

                // This is the same out-of-moves handling as in the match branch, reached when the
                // mismatch used the last move.
                if (moves==0){

                    if (score>highscore){ //score and highscore only update at top of screen when score>highscore
                        highscore=score;
                        btScore.setText("Score "+score);
                        btHighscore.setText("\ud83c\udfc6 "+highscore);
                        savePlayerHighscore();
                    }

                    if ((currentLevel>=1) && (currentLevel<=10)){
                        startAnimatedGif(-1); //gameover
                        restartGame();
                    } else if ((currentLevel>=11) && (currentLevel<=20)){
                        currentLevel=10;
                        score=backToLevel10Score;
                        btScore.setText("Score "+score);
                        startAnimatedGif(-10); //go back to level 10
                        startGame(currentLevel);
                    } else if ((currentLevel>=21) && (currentLevel<=30)){
                        currentLevel=20;
                        score=backToLevel20Score;
                        btScore.setText("Score "+score);
                        startAnimatedGif(-20); //go back to level 20
                        startGame(currentLevel);
                    } else if ((currentLevel>=31) && (currentLevel<=40)){
                        currentLevel=30;
                        score=backToLevel30Score;
                        btScore.setText("Score "+score);
                        startAnimatedGif(-30); //go back to level 30
                        startGame(currentLevel);
                    } else if ((currentLevel>=41) && (currentLevel<=50)) {
                        currentLevel=40;
                        score=backToLevel40Score;
                        btScore.setText("Score "+score);
                        startAnimatedGif(-40); //go back to level 40
                        startGame(currentLevel);
                    } else if ((currentLevel>=51) && (currentLevel<=60)) {
                        currentLevel=50;
                        score=backToLevel50Score;
                        btScore.setText("Score "+score);
                        startAnimatedGif(-50); //go back to level 50
                        startGame(currentLevel);
                    }
                }
            }
        }

    }

    /**
     * Moves change only while at least one remains, so 1 move plus a -1 mismatch gives 0, and 0
     * stays 0. All three labels are refreshed each time.
     */
    public void updateScore(int point, int amountOfMoves2Add){
        score=score + point;
        if (moves>=1){
            moves=moves+amountOfMoves2Add;
        }
        btScore.setText("Score "+score);
        btHighscore.setText("\ud83c\udfc6 "+highscore);
        btMovesLeft.setText("Moves : "+moves);
    }

    public void startNextLevel(){

        // The highscore is updated before the level counter moves, so the checkpoint and new board
        // see the final score.
        if (score>highscore){
            highscore=score;
            btScore.setText("Score "+score);
            btHighscore.setText("\ud83c\udfc6 "+highscore);
            savePlayerHighscore();
        }

        scoreAtStartOfNewLevel = score;

        // Finishing level 9 records the score held at the start of level 10, and the same holds
        // for 19, 29, 39 and 49. The fallback branches in checkCards restore these values.
        if (currentLevel==9){
            backToLevel10Score=score;
        }

        if (currentLevel==19){
            backToLevel20Score=score;
        }

        if (currentLevel==29){
            backToLevel30Score=score;
        }

        if (currentLevel==39){
            backToLevel40Score=score;
        }

        if (currentLevel==49){
            backToLevel50Score=score;
        }

        //startLevelXXPassed gifs
        switch (currentLevel){
            case 10: startAnimatedGif(10); break;
            case 15:  startAnimatedGif(15); break;
            case 20: startAnimatedGif(20);  break;
            case 30: startAnimatedGif(30);  break;
            case 35: startAnimatedGif(35);  break;
            case 40: startAnimatedGif(40); break;
            case 50: startAnimatedGif(50); break;
            case 55: startAnimatedGif(55); break;
            case 60: startEndOfGameAnimations(); break;
        }

        currentLevel++;
        levelCompleted=true;

        btLevel.setText("Lvl "+currentLevel);

        // After level 60 the game wraps to level 1 with score 0. saveGameStats writes that level
        // and score, and then resetGameSaved clears the recovery flag it just set.
        if (currentLevel<61){
            startGame(currentLevel);
        } else {
            currentLevel   = 1;
            scoreAtStartOfNewLevel=0;
            score=0;
            cleanBoard();
            mTlayout.invalidate();
            btScore.setText("Score "+score);
            saveGameStats();
            resetGameSaved();  //also sets recoverStart on false
            startGame(currentLevel);
        }
    }

    //this animations when level 60 is completed
    public void startEndOfGameAnimations(){
        // The level 60 image shows first, and after 7 seconds the timer replaces it in the same
        // ImageView with image 1000.
        startAnimatedGif(60);

        CountDownTimer ct = new CountDownTimer(7000, 7000) {

            @Override
            public void onTick(long l) {
                //simply needed for countdowntimer formula
            }

            @Override
            public void onFinish() {
                startAnimatedGif(1000);
            }
            };
        ct.start();
    }

    /**
     * Negative codes are fallback screens, and -1 is a random game-over image. Positive codes are
     * level-passed images, and 1000 is the final image. Any other code loads nothing but still
     * hides the controls.
     */
    public void startAnimatedGif(final int levelNumber){

        final ImageView gifImageView = (ImageView) this.findViewById(R.id.imageView);
        // A loop count of -1 makes Glide repeat the animation indefinitely until the view is
        // hidden.
        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(gifImageView,-1);

        switch (levelNumber){
            case -1:  startRandomGameOverAnimation(imageViewTarget);break;
            case -10: Glide.with(this).load(R.drawable.cmgbacktolvl10).into(imageViewTarget); break;
            case -20: Glide.with(this).load(R.drawable.cmgbacktolvl20).into(imageViewTarget); break;
            case -30: Glide.with(this).load(R.drawable.cmgbacktolvl30).into(imageViewTarget); break;
            case -40: Glide.with(this).load(R.drawable.cmgbacktolvl40).into(imageViewTarget); break;
            case -50: Glide.with(this).load(R.drawable.cmgbacktolvl50).into(imageViewTarget); break;
            case 10: Glide.with(this).load(R.drawable.cmglvl10passed).into(imageViewTarget); break;
            case 15: Glide.with(this).load(R.drawable.cmglvl15passed).into(imageViewTarget); break;
            case 20: Glide.with(this).load(R.drawable.cmglvl20passed).into(imageViewTarget);  break;
            case 30: Glide.with(this).load(R.drawable.cmglvl30passed).into(imageViewTarget);  break;
            case 35: Glide.with(this).load(R.drawable.cmglvl35passed).into(imageViewTarget);  break;
            case 40: Glide.with(this).load(R.drawable.cmglvl40passed).into(imageViewTarget);  break;
            case 50: Glide.with(this).load(R.drawable.cmglvl50passed).into(imageViewTarget); break;
            case 55: Glide.with(this).load(R.drawable.cmglvl55passed).into(imageViewTarget); break;
            case 60: Glide.with(this).load(R.drawable.cmglvl60passed).into(imageViewTarget); break;
            case 1000: Glide.with(this).load(R.drawable.cmgcheckothergames).into(imageViewTarget); break;
            default:break;
        }

        // The minimum size is the full display size, so the image covers the screen.
        gifImageView.setMinimumWidth(getWidth(this));
        gifImageView.setMinimumHeight(getHeight(this));

        //set visibility off all elements
        mTlayout.setVisibility(View.GONE);
        btLevel.setVisibility(View.GONE);
        btScore.setVisibility(View.GONE);
        btHighscore.setVisibility(View.GONE);
        btSoundToggle.setVisibility(View.GONE);
        btMovesLeft.setVisibility(View.GONE);
        mAdView.setVisibility(View.GONE);

        //set visibility imageview on visible
        gifImageView.setVisibility(View.VISIBLE);

        // A tap hides the image and restores the board, buttons and banner. The game state was
        // already advanced underneath.
        gifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //gifImageview
                gifImageView.setVisibility(View.GONE);

                //make visible again all elements
                mTlayout.setVisibility(View.VISIBLE);
                btLevel.setVisibility(View.VISIBLE);
                btScore.setVisibility(View.VISIBLE);
                btHighscore.setVisibility(View.VISIBLE);
                btSoundToggle.setVisibility(View.VISIBLE);
                btMovesLeft.setVisibility(View.VISIBLE);
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    //shows one of the four game over animations at random
    public void startRandomGameOverAnimation(final GlideDrawableImageViewTarget imageViewTarget){

        // nextInt(4)+1 yields 1 to 4, one for each game-over image.
        Random rdn = new Random();
        int answer = rdn.nextInt(4)+1;

        switch (answer){
            case 1: Glide.with(this).load(R.drawable.cmggameover01).into(imageViewTarget); break;
            case 2: Glide.with(this).load(R.drawable.cmggameover02).into(imageViewTarget); break;
            case 3: Glide.with(this).load(R.drawable.cmggameover03).into(imageViewTarget); break;
            case 4: Glide.with(this).load(R.drawable.cmggameover04).into(imageViewTarget); break;
        }
    }

    /**
     * Size of the default display in pixels, read through the window manager. getHeight below does
     * the same for the height.
     */
    public static int getWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public static int getHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display =  wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public void savePlayerHighscore(){
        // apply writes asynchronously, and the in-memory preferences are updated at once for
        // readPlayerHighscore.
        SharedPreferences settings = getSharedPreferences(UMG_PREFS,0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("umghighscore",highscore);
        editor.apply();
    }

    public void readPlayerHighscore(){
        SharedPreferences settings = getSharedPreferences(UMG_PREFS, 0);

        // Also refreshes both labels, so it can be called after the score changes.
        highscore = settings.getInt("umghighscore", 0); //0 is the default value

        btScore.setText("Score "+score);
        btHighscore.setText("\ud83c\udfc6 "+highscore);

    }

    public void saveSoundSettings(){
        SharedPreferences settings = getSharedPreferences(UMG_SOUND_PREFS,0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("umgsoundenabled",soundEnabled);
        editor.apply();
    }

    public void readSoundSettings(){
        // Defaults to enabled when nothing is stored. Any exception leaves soundEnabled unchanged.
        try {
            SharedPreferences settings = getSharedPreferences(UMG_SOUND_PREFS, 0);
            soundEnabled = settings.getBoolean("umgsoundenabled", true);
        } catch (Exception e){
        }
    }

    //removes all rows of the tableLayout where all cards are
    public void cleanBoard(){
        // Removes every row and with it every Card view. The cards list still refers to them until
        // board replaces it.
        int totalChildCount = mTlayout.getChildCount();
        if (totalChildCount>0){
            mTlayout.removeAllViews();
        }
    }

    public void restartGame(){
        // Clearing the selection drops any pending pair. The highscore is zeroed here and then
        // re-read from preferences once the new board is built.
        c1  = null;
        c2  = null;
        selectedCard = null;
        pairs= 0;
        moves= 0;
        score= 0;
        highscore= 0;
        currentLevel   = 1;
        levelCompleted=false;
        // The explicit clear is needed because board skips cleanBoard at level 1.
        cleanBoard();
        mTlayout.invalidate();
        startGame(currentLevel);
        readPlayerHighscore();
    }

    //saves the game so it can be recovered on the next start
    @Override
    public void onStop() {
        try {
            // The recovery record is written on every stop, so the next fresh start resumes at
            // this level with the score it started with.
            saveGameStats();

            // soundService is null when sound was off in onCreate. The resulting exception is
            // caught, so super.onStop still runs.
            soundService.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            soundService.putExtra("EXIT", true);
            stopService(soundService);
        }
        catch (Exception e) {
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {

        try {

            // The same null case applies here. The stack trace is printed and super.onDestroy
            // still runs.
            soundService.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            soundService.putExtra("EXIT", true);

            stopService(soundService);


        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate and onRestoreInstanceState.
        outState.putInt("savedcurrentLevel",currentLevel);
        outState.putInt("savedmoves", moves);
        outState.putInt("savedscore",score);
        outState.putInt("savedhighscore",highscore);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so it overwrites the moves that startGame set. The board
        // itself is not rebuilt here.
        this.currentLevel  = savedInstanceState.getInt("savedcurrentLevel");
        this.moves         = savedInstanceState.getInt("savedmoves");
        this.score         = savedInstanceState.getInt("savedscore");
        this.highscore     = savedInstanceState.getInt("savedhighscore");

        this.btLevel.setText("Lvl "+currentLevel);
        this.btMovesLeft.setText("Moves : "+moves);
        this.btScore.setText("Score "+score);
        this.btHighscore.setText("\ud83c\udfc6 "+highscore);
    }

    /*
     * This code is needed if the user turns off his phone, or there is a power cut.
     * Whenever the user reconnects to the game, it needs to setup the game like he left it
     * The score will reset for the current level to the score of gameLevel where you started the current level + CURRENT LEVEL
     * */

    public void saveGameStats(){
        // Three files are written with separate apply calls. The stored score is the level's
        // starting score, so starting level 7 with 30 and earning 5 more still stores 30.
        try {
            SharedPreferences settings = getSharedPreferences(UMG_GAMESAVED_APPCLOSEDORSYSTEMDOWN, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("recoverStart", true);
            editor.apply();

            SharedPreferences settings2 = getSharedPreferences(UMG_GAMESAVED_LEVEL_PREFS, 0);
            SharedPreferences.Editor editor2 = settings2.edit();
            editor2.putInt("recoverStartCurrentLevel", currentLevel);
            editor2.apply();

            SharedPreferences settings3 = getSharedPreferences(UMG_GAMESAVED_SCORE_PREFS, 0);
            SharedPreferences.Editor editor3 = settings3.edit();
            editor3.putInt("recoverStartCurrentScore", scoreAtStartOfNewLevel);
            editor3.apply();

            savePlayerHighscore();

        } catch (Exception e){
        }
    }

    public void readGameSaved(){
        try {
            SharedPreferences settings = getSharedPreferences(UMG_GAMESAVED_LEVEL_PREFS, 0);
            // A missing level reads as 0, which startGame ignores. A missing score reads as 1.
            currentLevel = settings.getInt("recoverStartCurrentLevel", 0); //0 is the default value
            btLevel.setText("Lvl " + currentLevel);

            SharedPreferences settings2 = getSharedPreferences(UMG_GAMESAVED_SCORE_PREFS, 0);
            score = settings2.getInt("recoverStartCurrentScore", 1); //1 is the default value
            btScore.setText("Score " + score);

        } catch (Exception e){
        }
    }

    public void resetGameSaved(){
        // Only the flag is cleared. The level and score entries stay in their files until
        // saveGameStats overwrites them.
        try {
            SharedPreferences settings = getSharedPreferences(UMG_GAMESAVED_APPCLOSEDORSYSTEMDOWN, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("recoverStart", false); //false = game was without failure completed
            editor.apply();

        } catch (Exception e){
        }
    }
}
