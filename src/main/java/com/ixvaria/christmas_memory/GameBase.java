/*
 * Provides the common activity that game screens extend. It runs full screen, plays short sound
 * effects through a ring of media players, and keeps a ten-row high score table in shared
 * preferences. It also keeps one ad banner and one ScoreLoop client that are shared across
 * activities. onCreate runs the one-time setup only while no live instance has done it, and
 * onDestroy of the last live instance clears that mark so the next activity reloads settings and
 * scores. Profile, community and error dialogs are built once through the platform's
 * managed-dialog calls and refreshed from profileState before each show, while ScoreLoop observers
 * feed network results back into that state, the progress dialog and the score table.
 */
package com.ixvaria.christmas_memory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.scoreloop.client.android.core.controller.MessageController;
import com.scoreloop.client.android.core.controller.RequestCancelledException;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.controller.ScoreController;
import com.scoreloop.client.android.core.controller.ScoresController;
import com.scoreloop.client.android.core.controller.SocialProviderController;
import com.scoreloop.client.android.core.controller.SocialProviderControllerObserver;
import com.scoreloop.client.android.core.controller.UserController;
import com.scoreloop.client.android.core.controller.UserControllerObserver;
import com.scoreloop.client.android.core.model.Client;
import com.scoreloop.client.android.core.model.Game;
import com.scoreloop.client.android.core.model.Range;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.SocialProvider;
import com.scoreloop.client.android.core.model.User;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Shared base activity for the game screens. It sets up audio, the ad banner, the ScoreLoop client
 * and the persisted high score table. Subclasses must assign layout before onResume runs, because
 * onResume and onPause add and remove the banner on it.
 */
public class GameBase extends Activity implements AdWhirlLayout.AdWhirlInterface, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, GameSpecificData {

	/*
	 *  Logging system VERBOSE(0) - DEBUG(1) - INFO(2) - WARNING(3) - ERROR(4) 
	 *  
	 *  All logging methods are no-ops and all LOG_XXX constants are false.
	 */
	public class MyLog {
		public void v(String tag, String msg) {}
		public void d(String tag, String msg) {}
		public void i(String tag, String msg) {}
		public void w(String tag, String msg) {}
		public void e(String tag, String msg) {}
		public void e(String tag, String msg, Exception err) {}
	}
	static final int LEVEL_VERBOSE = 0;
	static final int LEVEL_DEBUG = 1;
	static final int LEVEL_INFO = 2;
	static final int LEVEL_WARNING = 3;
	static final int LEVEL_ERROR = 4;
	
	static final boolean LOG_VERBOSE = false;
	static final boolean LOG_DEBUG = false;
	static final boolean LOG_INFO = false;
	static final boolean LOG_WARNING = false;
	static final boolean LOG_ERROR = false;
	
	
	// Intents
	public static final int INTENT_REQ_INVALID = 0;
	public static final int INTENT_REQ_VISUAL_TEST = 1;
	public static final int INTENT_REQ_VISUAL_REACTION_TEST = 2;
	public static final int INTENT_RES_RESTART = 2;
	/**
	 * START_MODE values are also stored under KEY_RESUMED_GAME_TYPE; first-run setup and
	 * ResetResumeFlag both write START_MODE_NEW_GAME there.
	 */
	public static final int START_MODE_NEW_GAME = 0;
	public static final int START_MODE_RESUME_GAME = 1;
	
	public static final String INTENT_PARAM_KEY_VIEW_TYPE = "ViewType";
	public static final int INTENT_PARAM_VIEW_TYPE_LOCAL = 0;
	public static final int INTENT_PARAM_VIEW_TYPE_GLOBAL = 1;
	
	// Timer messages
	public static final int MSG_GAME_TIMER = 1;
	public static final int MSG_FLIPBACK_TIMER = 2;
	public static final int MSG_REACTION_TIMER = 3;
	public static final int MSG_REACTION_TIMER_CLOCK = 4;
	public static final int MSG_HIDING_TIMER = 5;
	public static final int MSG_DELAY_TIMER = 6;
	public static final int MSG_LOGO_FG_TIMER = 7;
	public static final int MSG_LOGO_BG_TIMER = 8;
	
	// Timer values
	public static final long DELAY_GAME_TIMER = 1000;
	public static final long DELAY_FLIPBACK_TIMER = 2000;
	public static final long DELAY_REACTION_TIMER = 2000;
	public static final long DELAY_REACTION_TIMER_CLOCK = 2000;
	public static final long DELAY_HIDING_TIMER = 1000;
	public static final long DELAY_DELAY_TIMER = 1000;
	public static final long DELAY_LOGO_FG_TIMER = 2000;
	public static final long DELAY_LOGO_BG_TIMER = 3000;
	
	// Persistent data
	public static final String PERSISTENT_DATA = "PersistentDataFile";
	public static final String TRANSIENT_DATA_VISUAL = "TransientVisualFile";
	public static final String TRANSIENT_DATA_VISUAL_REACTION = "TransientVisualReactionFile";
	public static final String KEY_STEPS = "Steps";
	public static final String KEY_RESUMED_GAME_TYPE = "ResumedGameType";
	public static final String KEY_RND_ID = "RndId";
	public static final String KEY_CARD_PAIRS_NUM = "PairsNum";
	public static final String KEY_CARD_FG_ID = "CardFgId";
	public static final String KEY_CARD_BG_ID = "CardBgId";
	public static final String KEY_PAIRS_FOUND = "PairsFound";
	public static final String KEY_SOUND_ENABLED_ID = "SoundEnabledId";
	public static final String KEY_VIBRATION_ENABLED_ID = "VibrationEnabledId";
	public static final String KEY_HAS_RESUMED_GAME = "HasResumed";
	public static final String KEY_HIGH_SCORE_LIST = "HighScoreList";
	
	// Audio track IDs
	public static final int AUDIO_CHEERING_ID = 3;
	/**
	 * Track ids are matched by the switch in PlayAudio, and any other id is ignored there.
	 * AUDIO_ID_MAX is one past the largest id and also sets the number of MediaPlayer channels,
	 * five, that onCreate builds and StopAudio rotates through.
	 */
	public static final int AUDIO_APPLAUSE_ID = 2;
	public static final int AUDIO_TIMEOUT_ID = 1;
	public static final int AUDIO_CLOCK_ID = 0;
	public static final int AUDIO_BUTTON_CLICK_ID = 4;
	public static final int AUDIO_ID_MAX = 5;
	
	// Dialogs
	public static final int DIALOG_PAUSED_ID = 0;
	/**
	 * Ids passed to showDialog. onCreateDialog here builds the ids from DIALOG_ERROR_NETWORK up
	 * and returns null for the others.
	 */
	public static final int DIALOG_WINNER_ID = 1;
	public static final int DIALOG_HIGH_SCORE_ID = 2;
	public static final int DIALOG_EXIT_ID = 5;
	public static final int DIALOG_OPTIONS_ID = 4;
	public static final int DIALOG_ERROR_NETWORK = 6;
    public static final int DIALOG_ERROR_SOCIAL_FAILED = 7;
    public static final int DIALOG_ERROR_SOCIAL_USER_CANCEL = 8;
	public static final int DIALOG_ERROR_SOCIAL_USER_INVALID = 9;
	public static final int DIALOG_ERROR_USER_EMAIL_ALREADY_TAKEN = 10;
	public static final int DIALOG_ERROR_USER_INVALID_EMAIL_FORMAT = 11;
	public static final int DIALOG_ERROR_USER_NAME_ALREADY_TAKEN = 12;
	public static final int DIALOG_SCORELOOP_PROFILE = 13;
	public static final int DIALOG_SCORELOOP_COMMUNITY = 14;
	public static final int DIALOG_SCORELOOP_SCORE_SUBMIT_FAILED = 15;
	public static final int DIALOG_FIRST_RUN = 16;
	public static final int DIALOG_UPGRADE_R1 = 17;

	// Profile loading stages
	public static final int PROFILE_STATE_LOADING = 0;
	/**
	 * Values of profileState. showProfileDialog sets LOADING, the update button sets UPDATING and
	 * MyUserControllerObserver moves to the rest; prepareProfileDialog turns the state into the
	 * dialog heading.
	 */
	public static final int PROFILE_STATE_AUTHENTICATED = 1;
	public static final int PROFILE_STATE_NOT_AUTHENTICATED = 2;
	public static final int PROFILE_STATE_UPDATING = 3;
	public static final int PROFILE_STATE_FAILURE_NETWORK = 4;
	public static final int PROFILE_STATE_FAILURE_EMAIL_INVALID = 5;
	public static final int PROFILE_STATE_FAILURE_EMAIL_IN_USE = 6;
	public static final int PROFILE_STATE_FAILURE_USER_IN_USE = 7;
	
	// Logo IDs
	public static final int LOGO_FG_ID = 0;
	public static final int LOGO_BG_ID = 1;
	
	// Card states
	public static final int CARD_STATE_HIDDEN = 0;
	public static final int CARD_STATE_SHOWED_A = 1;
	public static final int CARD_STATE_SHOWED_B = 2;
	public static final int CARD_STATE_HIDING_A = 3;
	public static final int CARD_STATE_HIDING_B = 4;
	public static final int CARD_STATE_COMPLETED = 5;

	// Game states
	public static final int GAME_STATE_PREGAME = 0;
	public static final int GAME_STATE_IDLE = 1;
	public static final int GAME_STATE_WAIT_FOR_REACTION = 2;
	public static final int GAME_STATE_WAIT_FOR_REACTION_CLOCK = 3;
	public static final int GAME_STATE_SHOW_A = 4;
	public static final int GAME_STATE_SHOW_B = 5;
	public static final int GAME_STATE_WAIT_FOR_HIDING = 6;
	public static final int GAME_STATE_FINISHED = 9;
	public static final int INTENT_REQ_MARKET = 3;
	/**
	 * Vibrator patterns alternate off and on durations in milliseconds, starting with an off
	 * delay. So pattern_success is one 100 ms buzz, pattern_finish is two buzzes 10 ms apart and
	 * pattern_high_score is three.
	 */
	public static final long[] pattern_success = { 0, 100 };
	public static final long[] pattern_finish = { 0, 100, 10, 100 };
	public static final long[] pattern_high_score = { 0, 100, 10, 100, 10, 100 };

	public static final String KEY_GAME_TIME = "GameTime";
	public static final String KEY_GAME_STATE = "GameState";
	public static final String KEY_GAME_STEPS = "GameSteps";
	public static final String KEY_CARD_STATE_ARRAY = "CardStateArray";
	public static final String KEY_REMAINING_STEPS = "RemainingSteps";
	
	
	// AdWhirl layout and embedded variables
	protected static AdWhirlLayout adWhirlLayout;
	/**
	 * Static, so one banner view and its size are shared by every activity. onResume attaches it
	 * to this activity's layout and onPause detaches it, because a view can have only one parent
	 * at a time.
	 */
	protected static RelativeLayout.LayoutParams adWhirlLayoutParams;

	
	/**
	 * Created once in Initialize and kept across activities while the statics live; game is the
	 * session's game taken from it.
	 */
	public static Client client;
	protected static HighQualityRandom mRandom;

	// ScoreLoop variables
	public SocialProvider facebookProvider, myspaceProvider, twitterProvider;
	/**
	 * Built in onCreate, and each controller reports to its own SocialConnectObserver.
	 */
	public SocialProviderController facebookController, myspaceController, twitterController;
	/**
	 * Set from userController whenever a load or submit response arrives; the profile update
	 * button writes to it, so a load must have answered first.
	 */
	public static User user;
	public UserController userController;
	public static Game game;
	public ScoreController scoreController;
	public ScoresController scoresController;
	/**
	 * Last score that AddNewScore sent to the server.
	 */
	public static Score currentScore;
	public static Score serverScore;
	
	protected static SharedPreferences persistent_data;
	protected static Vibrator mVibrator;
	protected static int current_score;
	protected static boolean enabledSound;
	protected static boolean enabledVibration;
	
	/**
	 * Index in mPlayer of the channel used by the latest PlayAudio; StopAudio advances it by one
	 * modulo AUDIO_ID_MAX.
	 */
	private int audio_channel = 0;
	/**
	 * Set by Initialize when the stored data has every setting and a single KEY_HIGH_SCORE value
	 * but no list; high_score_to_update keeps that score until the upgrade dialog's button adds it
	 * to the table.
	 */
	protected int high_score_to_update;
	protected boolean isUpdateFromR1;
	/**
	 * Set only on the instance whose onCreate ran Initialize, when defaults were written.
	 */
	protected boolean isFirstRun;
	/**
	 * True between onResume and onPause; showDialogSafe shows dialogs only while it is set.
	 */
	protected boolean isActivityVisible;
	protected RelativeLayout layout;
	protected MediaPlayer[] mPlayer;
	/**
	 * Count of live instances, raised in onCreate and lowered in onDestroy; initialised stays true
	 * until the count is back to zero, so Initialize runs once for a run of overlapping
	 * activities.
	 */
	private static int instance = 0;
	private static boolean initialised = false;
	
	/**
	 * One row of the high score table; submitted becomes true when the server accepts the score
	 * and is stored with the row.
	 */
	public class ScoreItem {
		public int score;
		public int game_mode;
		public int game_level;
		public boolean submitted;
	}
	public class Cards {
		public int card_id;
		public int card_state;
	}

	private static int profileState;
	/**
	 * Only the latest progress dialog is held: each visible call replaces this reference, and
	 * hiding dismisses only that one.
	 */
	protected static ProgressDialog progressDialog;
	private static final String TAG = "Memory.GameBase";
	protected MyLog log = new MyLog();	
	/**
	 * Random subclass that mixes three generators: a 64-bit linear congruential step in stateC, an
	 * xorshift step in stateA and a multiply-with-carry step in stateB. Overriding next(bits)
	 * makes Random's other methods, such as nextInt, draw from nextLong.
	 */
	protected class HighQualityRandom extends Random {
		private long stateA = 4101842887655102017L;
		private long stateB = 1;
		private long stateC;

		public HighQualityRandom() {
			this(System.nanoTime());
		}
		/**
		 * Folds the seed into stateC, then runs nextLong three times, copying stateC into stateA
		 * and stateA into stateB between runs. As a result, every state depends on the seed before
		 * the first value is handed out. The field initializers run before this body, so stateA
		 * already holds its constant when the seed is XORed in.
		 */
		public HighQualityRandom(long seed) {
			stateC = this.stateA ^ seed;
			nextLong();
			this.stateA = this.stateC;
			nextLong();
			this.stateB = this.stateA;
			nextLong();
		}
	
		/**
		 * Each call advances all three states once. The output is the xorshift-scrambled
		 * congruential value added to stateA and then XORed with stateB, since Java's precedence
		 * reads the last line as (stateA + ret) ^ stateB.
		 */
		public long nextLong() {
			long ret;
			this.stateC = this.stateC * 2862933555777941757L + 7046029254386353087L;
			this.stateA ^= (this.stateA >>> 17);
			this.stateA ^= (this.stateA << 31);
			this.stateA ^= (this.stateA >>> 8);
			// The mask keeps the low half, which is multiplied, and the high half is added as a
			// carry.
			this.stateB = (this.stateB & 0xffffffffL) * 4294957665L + (this.stateB >>> 32);
			ret = this.stateC ^ (this.stateC << 21);
			ret ^= (ret >>> 35);
			ret ^= (ret << 4);
			ret = this.stateA + ret ^ this.stateB;
			return ret;
		}
		/**
		 * Takes the top bits of a 64-bit draw; for example next(32) is nextLong() >>> 32 cast to
		 * int, keeping all 32 bits including the sign.
		 */
		protected int next(int bits) {
			return (int) (nextLong() >>> (64 - bits));
		}
	}
	
	/**
	 * Static table shared by all activities, sorted high to low with row 0 best; Initialize
	 * replaces it with ten zero rows and then loads the stored values into them.
	 */
	protected static ScoreItem[] high_scores = new ScoreItem[10];

	/**
	 * Row where the last AddNewScore placed its score, or -1 if the score did not enter the table.
	 */
	protected static int score_position = 0;
    private Dialog communityDialog;
    private Dialog profileDialog;
    private Map<SocialProvider, CheckBox> map;
    private EditText loginEdit;
    private EditText emailEdit;
    private TextView headingText;
    private Button updateButton;
    private CheckBox facebookCheckbox;
    private CheckBox myspaceCheckbox;
    private CheckBox twitterCheckbox;
    private EditText messageEditText;
    private Button postButton;
    private Button noButton;
    private String userEmail;
    private String userLogin;
    private ImageButton slappButton;
    /**
     * Object that the community message is posted about, set by showCommunityDialog and handed to
     * each MessageController.
     */
    private Object target;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// instance++ runs inside the log argument even though MyLog does nothing, so this call
		// must stay or the increment must move out of it; onDestroy does the same with --instance.
		log.v(TAG, "onCreate START ("+instance++ +")");
        
        super.onCreate(savedInstanceState);
        // Must come before any content view is set, so subclasses should call setContentView only
        // after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        if(!initialised) Initialize();
        else log.v(TAG, "onCreate: no initialization neeed");
		
        // Prepare audio tracks
        mPlayer = new MediaPlayer[AUDIO_ID_MAX];
        // All players share this activity as listener, so onPrepared starts whichever player
        // finishes preparing.
        for(int i=0; i < AUDIO_ID_MAX; i++) {
    		mPlayer[i] = new MediaPlayer();
    		mPlayer[i].setOnErrorListener(this);
    		mPlayer[i].setOnCompletionListener(this);
    		mPlayer[i].setOnPreparedListener(this);
        }

    	myspaceProvider = SocialProvider.getSocialProviderForIdentifier("com.myspace.v1");
    	facebookProvider = SocialProvider.getSocialProviderForIdentifier("com.facebook.v1");
    	twitterProvider = SocialProvider.getSocialProviderForIdentifier(SocialProvider.TWITTER_IDENTIFIER);
    	myspaceController = SocialProviderController.getSocialProviderController(myspaceProvider.getIdentifier(), new SocialConnectObserver());
    	facebookController = SocialProviderController.getSocialProviderController(facebookProvider.getIdentifier(), new SocialConnectObserver());
    	twitterController = SocialProviderController.getSocialProviderController(twitterProvider.getIdentifier(),new SocialConnectObserver());
    	userController = new UserController(new MyUserControllerObserver());
    	// Placeholders shown in the profile fields until a user response replaces them.
    	userEmail = "-loading-";
    	userLogin = "-loading-";		
		
        log.v(TAG, "onCreate END");
    }

    /**
     * Order matters here. The score table must exist before StoreScores or ResumeScores read it,
     * and persistent_data must be open before the key checks and ResumeScores.
     */
    private void Initialize() {
    	log.v(TAG, "Initialize START");

    	initialised = true;
    	
		// Random numbers
    	mRandom = new HighQualityRandom();
        // Load vibration service
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Ad manager
        if(adWhirlLayout == null){
        	// The banner and client survive in statics, so when Initialize runs again after every
        	// instance was destroyed, they are kept rather than rebuilt.
        	adWhirlLayout = new AdWhirlLayout(this, "YOUR_ADWHIRL_KEY");
        	// Converts 320 by 52 density-independent pixels to pixels; at density 1.5 this gives
        	// 480 by 78.
        	float density = this.getResources().getDisplayMetrics().density;
        	adWhirlLayoutParams = new RelativeLayout.LayoutParams((int)(320 * density), (int)(52 * density));
        	adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        }
		// ScoreLoop
        if(client == null){
	        client = new Client(this, "YOUR_SCORELOOP_GAME_ID", "YOUR_SCORELOOP_GAME_SECRET", null);
	        client.setGameModes(new Range(0, 2));
	        client.setGameLevels(new Range(0, 1));
	        game = client.getSession().getGame();
        }

		// Initialise score tables
        high_scores = new ScoreItem[10];
        for(int i = 0; i < 10; i++) {
			high_scores[i] = new ScoreItem();
			high_scores[i].score = 0;
			high_scores[i].game_level = 0;
			high_scores[i].game_mode = 0;
			high_scores[i].submitted = false;
        }
        
        // Persistent data
        persistent_data = getSharedPreferences(PERSISTENT_DATA, Context.MODE_PRIVATE);

        // Any missing key means the store is incomplete, and the branch below tells the upgrade
        // case apart from a fresh or partial store.
        if(!persistent_data.contains(KEY_CARD_PAIRS_NUM) ||
    		!persistent_data.contains(KEY_GAME_STEPS) ||
    		!persistent_data.contains(KEY_CARD_FG_ID) ||
    		!persistent_data.contains(KEY_CARD_BG_ID) ||
    		!persistent_data.contains(KEY_SOUND_ENABLED_ID) ||
    		!persistent_data.contains(KEY_VIBRATION_ENABLED_ID) ||
    		!persistent_data.contains(KEY_HAS_RESUMED_GAME) ||
    		!persistent_data.contains(KEY_RESUMED_GAME_TYPE) ||
    		!persistent_data.contains(KEY_HIGH_SCORE_LIST) 
        ){
        	SharedPreferences.Editor editor = persistent_data.edit();
        	
        	// Check if old high score table is up
    		if(    persistent_data.contains(KEY_CARD_PAIRS_NUM) &&
    	    		persistent_data.contains(KEY_GAME_STEPS) &&
    	    		persistent_data.contains(KEY_CARD_FG_ID) &&
    	    		persistent_data.contains(KEY_CARD_BG_ID) &&
    	    		persistent_data.contains(KEY_SOUND_ENABLED_ID) &&
    	    		persistent_data.contains(KEY_VIBRATION_ENABLED_ID) &&
    	    		persistent_data.contains(KEY_HAS_RESUMED_GAME) &&
    	    		persistent_data.contains(KEY_RESUMED_GAME_TYPE) &&
    	    		!persistent_data.contains(KEY_HIGH_SCORE_LIST) &&
    	    		persistent_data.contains(KEY_HIGH_SCORE)
    		){
    			// Upgrade case: settings are kept, the single stored score moves to
    			// high_score_to_update and is removed, and the list is written from the zeroed
    			// table.
    			log.i(TAG, "onCreate: updating high score value to high score top list");
        		isUpdateFromR1 = true;
        		high_score_to_update = persistent_data.getInt(KEY_HIGH_SCORE, 0);
        		editor.remove(KEY_HIGH_SCORE);
        		StoreScores(editor);
    		}else{
    			// Any other incomplete store, including one missing only some settings, is wiped
    			// with clear and rebuilt with defaults: 8 pairs, 20 steps, card face and back 0,
    			// sound and vibration on, no resumed game, and an all-zero list.
    			log.i(TAG, "onCreate: first run initialising persistent data");
        		isFirstRun = true;
            	editor.clear();
                editor.putInt(KEY_CARD_PAIRS_NUM, 8);
                editor.putInt(KEY_GAME_STEPS, 20);
                editor.putInt(KEY_CARD_FG_ID, 0);
                editor.putInt(KEY_CARD_BG_ID, 0);
                editor.putBoolean(KEY_SOUND_ENABLED_ID, true);     
                editor.putBoolean(KEY_VIBRATION_ENABLED_ID, true);
                editor.putBoolean(KEY_HAS_RESUMED_GAME, false);
                editor.putInt(KEY_RESUMED_GAME_TYPE, START_MODE_NEW_GAME);
        		StoreScores(editor);
    		}

            // Nothing reaches storage before this commit, so the removal, the defaults and the
            // list are saved together.
            editor.commit();    		
        }
        // Scores
        ResumeScores();

        // Get audio and vibrator settings
        enabledSound = persistent_data.getBoolean(KEY_SOUND_ENABLED_ID, true);
        enabledVibration = persistent_data.getBoolean(KEY_VIBRATION_ENABLED_ID, true);

        log.v(TAG, "Initialize END");
	}
    @Override
    protected void onStart() {
    	log.v(TAG, "onStart START");
    	
        super.onStart();

        log.v(TAG, "onStart END");
    }
    @Override
    protected void onResume() {
    	log.v(TAG, "onResume START");
    	
        super.onResume();

        // addView fails if the shared banner still has another parent. This relies on the platform
        // pausing the previous activity, which removed the banner, before resuming this one.
        layout.addView( adWhirlLayout, adWhirlLayoutParams );
        layout.invalidate();
        isActivityVisible = true;
        
        log.v(TAG, "onResume END");
    }
    @Override 
    protected void onPause() {
    	log.v(TAG, "onPause START");
    	
        super.onPause();

        // Cleared before the banner is detached; any dialog requested from now on is dropped by
        // showDialogSafe.
        isActivityVisible = false;
        layout.removeView( adWhirlLayout );
        
        log.v(TAG, "onPause END");
    }
    @Override
    protected void onStop() {
    	log.v(TAG, "onStop START");
    	
        super.onStop(); 
        
        log.v(TAG, "onStop END");
    }
    @Override
    protected void onDestroy() {
    	log.v(TAG, "onDestroy START ("+ --instance +")");
    	
        super.onDestroy();

        // Each instance frees its own five players, while the shared statics stay until the count
        // reaches zero.
        ReleaseAudio();
	    // With no instance left, the next onCreate runs Initialize again and reloads settings and
	    // scores from storage.
	    if(instance == 0){ initialised = false; }
        
        log.v(TAG, "onDestroy END");
    }

    /* ScoreLoop
     * 
     * 
     */
    
	public void showProfileDialog()
	{
		// The state is set before the dialog is shown because onPrepareDialog reads it for the
		// heading. loadUser then answers through MyUserControllerObserver, which sets the final
		// state and refreshes the dialog.
		profileState = PROFILE_STATE_LOADING;
		
		showDialogSafe(DIALOG_SCORELOOP_PROFILE);
		userController.loadUser();
		setProgressIndicator(true, R.string.wait_loading_user_data);
	}
	/**
	 * Stores the target for the post button before showing; onPrepareDialog then syncs the check
	 * boxes with the providers the current user is connected to.
	 */
	public void showCommunityDialog(Object setTarget){
		this.target = setTarget;
		showDialogSafe(DIALOG_SCORELOOP_COMMUNITY);
	}
	/**
	 * Drops the request while the activity is not visible, so a network callback arriving after
	 * onPause shows nothing.
	 */
	public void showDialogSafe(int id){
		if (isActivityVisible) {
			this.showDialog(id);
		}
	}
	
	public void showToast(int resId)
	{
		Toast.makeText(getApplicationContext(), getString(resId), Toast.LENGTH_SHORT).show();
	}
	public void setProgressIndicator(boolean visible)
	{
		setProgressIndicator(visible, R.string.wait_default);
	}
	public void setProgressIndicator(boolean visible, int text_id)
	{
		// Cancelable, so the user can leave a wait; the matching hide comes from the observers.
		if (visible)
		{
			progressDialog = ProgressDialog.show(this, "", getString(text_id), true);
			progressDialog.setCancelable(true);
		}
		else if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}
	
    /**
     * showDialog calls this only the first time an id is shown in this activity, and ids without a
     * case return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch(id) {
        	// Profile error messages
        	case DIALOG_ERROR_NETWORK:
        		dialog = createErrorDialog(R.string.sl_error_message_network);
        		break;
        	case DIALOG_ERROR_SOCIAL_FAILED:
        		dialog = createErrorDialog(R.string.sl_error_message_connect_failed);
        		break;
        	case DIALOG_ERROR_SOCIAL_USER_CANCEL:
        		dialog = createErrorDialog(R.string.sl_error_message_user_cancel);
        		break;
        	case DIALOG_ERROR_SOCIAL_USER_INVALID:
        		dialog = createErrorDialog(R.string.sl_error_message_user_invalid);
        		break;
        	case DIALOG_ERROR_USER_EMAIL_ALREADY_TAKEN:
        		dialog = createErrorDialog(R.string.sl_error_message_email_already_taken);
        		break;
        	case DIALOG_ERROR_USER_INVALID_EMAIL_FORMAT:
        		dialog = createErrorDialog(R.string.sl_error_message_invalid_email);
        		break;
        	case DIALOG_ERROR_USER_NAME_ALREADY_TAKEN:
        		dialog = createErrorDialog(R.string.sl_error_message_name_already_taken);
        		break;
        	case DIALOG_SCORELOOP_PROFILE:
        		dialog = createProfileDialog();
        		break;
        	case DIALOG_SCORELOOP_COMMUNITY:
				dialog = createCommunityDialog();
        		break;
        	case DIALOG_SCORELOOP_SCORE_SUBMIT_FAILED:
        		dialog = createErrorDialog(R.string.score_submission_failed);
        		break;
        	case DIALOG_FIRST_RUN:
        		dialog = createFirstRunDialog();
        		break;
        	case DIALOG_UPGRADE_R1:
        		dialog = createUpgradeR1Dialog();
        		break;
        }

        return dialog;
    }
    /**
     * Runs before every show of a managed dialog, repeat shows included, so this is where state
     * changes reach the profile and community dialogs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	switch (id) {	    		
			case DIALOG_SCORELOOP_PROFILE:
				prepareProfileDialog(dialog);
				break;
			case DIALOG_SCORELOOP_COMMUNITY:
				prepareCommunityDialog(dialog);
				break;
    	}
	}
	
	/* ScoreLoop Dialogs
	 * 
	 * 
	 */
	private Dialog createErrorDialog(int resId){
        // The title feature must be requested before setContentView; error dialogs also close on a
        // touch outside them.
        Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
		View view = getLayoutInflater().inflate(R.layout.sl_dialog_custom, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        ((TextView) view.findViewById(R.id.message)).setText(getString(resId));

        return dialog;
	}
	/**
	 * Keeps the form's views in fields so prepareProfileDialog and the user observer can update
	 * them later; the text fields are filled in prepareProfileDialog, not here.
	 */
	private Dialog createProfileDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialogue_profile,
			    (ViewGroup) findViewById(R.id.dialogue_profile_root));

		loginEdit = (EditText) layout.findViewById(R.id.login_edit);
		emailEdit = (EditText) layout.findViewById(R.id.email_edit);
		headingText = (TextView) layout.findViewById(R.id.profile_heading);
		
		updateButton = (Button) layout.findViewById(R.id.update_button);
		updateButton.setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) {
		    	PlayAudio(AUDIO_BUTTON_CLICK_ID);
		    	// The state moves to UPDATING before submitUser, so the response closes the dialog
		    	// and shows a toast instead of being read as a load.
		    	profileState = PROFILE_STATE_UPDATING;
		    	userLogin = loginEdit.getText().toString().trim();
		    	userEmail = emailEdit.getText().toString().trim();
		    	user.setLogin(userLogin);
		    	user.setEmailAddress(userEmail);
		    	userController.submitUser();
	  	        setProgressIndicator(true, R.string.wait_updating_user_data);
		    }
		});
		
		Button cancelButton = (Button) layout.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) {
		    	PlayAudio(AUDIO_BUTTON_CLICK_ID);
		    	profileDialog.dismiss();
		    }
		});

		slappButton = (ImageButton) layout.findViewById(R.id.slapp_download_button);
		slappButton.setOnClickListener(new ImageButton.OnClickListener() {
		    public void onClick(View v) {
		    	PlayAudio(AUDIO_BUTTON_CLICK_ID);
		    	String downloadUrl = Session.getCurrentSession().getScoreloopAppDownloadUrl();
				// The session may give no download address, and then the button only plays its
				// click.
				if (downloadUrl != null)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
				}
		    }
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout)
			   .setCancelable(false);
		// Don't show the dialog yet it is prepared in prepareProfileDialog()
		profileDialog = builder.create();
		return profileDialog;
	}
	/**
	 * Copies the cached login and email into the fields and picks the heading for profileState; a
	 * state with no case leaves the heading as it was.
	 */
	private void prepareProfileDialog(Dialog dialog) {
	    loginEdit.setText(userLogin);
	    emailEdit.setText(userEmail);
	    switch (profileState)
	    {
	    	case PROFILE_STATE_LOADING:
	    		headingText.setText(R.string.wait_loading_user_data);
	    		break;
			case PROFILE_STATE_AUTHENTICATED:
				headingText.setText(R.string.update_user);
				break;
			case PROFILE_STATE_NOT_AUTHENTICATED:
				headingText.setText(R.string.register_user);
				break;
			case PROFILE_STATE_UPDATING:
				headingText.setText(R.string.wait_updating_user_data);
				break;
			case PROFILE_STATE_FAILURE_EMAIL_INVALID:
				headingText.setText(R.string.email_invalid);
				break;
			case PROFILE_STATE_FAILURE_EMAIL_IN_USE:
				headingText.setText(R.string.email_in_use);
				break;
			case PROFILE_STATE_FAILURE_USER_IN_USE:
				headingText.setText(R.string.username_in_use);
				break;
	    }
	}    
	/**
	 * Checking a box starts a connection for that provider, and map ties each provider to its box
	 * so the post button and prepareCommunityDialog can walk them.
	 */
	private Dialog createCommunityDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialogue_community,
			    (ViewGroup) findViewById(R.id.dialogue_community_root));
	    
	    messageEditText = (EditText) layout.findViewById(R.id.message_edittext);

	    noButton = (Button) layout.findViewById(R.id.cancel_button);
		noButton.setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) {
		    	PlayAudio(AUDIO_BUTTON_CLICK_ID);
		    	communityDialog.dismiss();
		    }
		});

		postButton = (Button) layout.findViewById(R.id.ok_button);
		postButton.setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) {
		    	// A fresh controller for each post; its observer hides the progress dialog and
		    	// closes this dialog on either outcome.
		    	MessageController messageController = new MessageController(new SocialMessageControllerObserver());
		    	PlayAudio(AUDIO_BUTTON_CLICK_ID);
		        messageController.setTarget(target);

		        // Only checked providers become receivers, each added with null users.
		        for (SocialProvider provider : map.keySet()) {
		            CheckBox checkBox = map.get(provider);

		            if (checkBox.isChecked()) {
		                messageController.addReceiverWithUsers(provider, null);
		            }
		        }

		        messageController.setText(messageEditText.getText().toString());

		        // When the controller refuses the submit, nothing is sent and no progress dialog
		        // appears.
		        if (messageController.isSubmitAllowed()) {
		            messageController.submitMessage();
		            setProgressIndicator(true, R.string.wait_sending_community_msg);
		    	}
		    }
		});

		facebookCheckbox = (CheckBox) layout.findViewById(R.id.facebook_checkbox);
		facebookCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked) {
	                connectToSocialProvider(facebookController);
	            }
	        }
		});

		myspaceCheckbox = (CheckBox) layout.findViewById(R.id.myspace_checkbox);
		myspaceCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked) {
	                connectToSocialProvider(myspaceController);
	            }
	        }
		});

		twitterCheckbox = (CheckBox) layout.findViewById(R.id.twitter_checkbox);
		twitterCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked) {
	                connectToSocialProvider(twitterController);
	            }
	        }
		});

		// Filled after all three boxes exist; the check box listeners use the controllers
		// directly, not this map.
		map = new HashMap<SocialProvider, CheckBox>();
		map.put(facebookProvider, facebookCheckbox);
		map.put(myspaceProvider, myspaceCheckbox);
		map.put(twitterProvider, twitterCheckbox);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout)
			   .setCancelable(true);
		communityDialog = builder.create();
		return communityDialog;
	}

	private void prepareCommunityDialog(Dialog dialog) {
		for (SocialProvider provider: map.keySet())
		{
		    // setChecked(true) calls the checkbox listener, and connectToSocialProvider skips a
		    // provider that is already connected.
		    if(provider.isUserConnected(Session.getCurrentSession().getUser())) {
		    	map.get(provider).setChecked(true);
		    }else{
		    	map.get(provider).setChecked(false);
		    }
		}
	}
	/**
	 * Welcome dialog, closed by its button, by back or by a touch outside it.
	 */
	private Dialog createFirstRunDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialogue_first_run,
			    (ViewGroup) findViewById(R.id.dialogue_first_run_root));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.welcome)
			   .setIcon(R.drawable.icon_low_res)
			   .setCancelable(true)
		       .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {  
			    	   PlayAudio(AUDIO_BUTTON_CLICK_ID);
		               dialog.dismiss();  
		           }  
		       });

		return builder.create();
	}
	/**
	 * Not cancelable, so the button is the only way out. It adds the carried score as level 0 and
	 * mode 0, and skips zero, which could not enter the table anyway.
	 */
	private Dialog createUpgradeR1Dialog() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialogue_upgrade_r1,
			    (ViewGroup) findViewById(R.id.dialogue_upgrade_r1_root));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.upgrade)
			   .setIcon(R.drawable.icon_low_res)
			   .setCancelable(false)	       
		       .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {  
		        	   PlayAudio(AUDIO_BUTTON_CLICK_ID);
		        	   if(high_score_to_update != 0) AddNewScore(high_score_to_update, 0, 0);
		               dialog.dismiss();  
		           }  
		       });

		return builder.create();
	}
	/**
	 * Skips a provider that is already connected. Otherwise it shows a progress dialog and
	 * connect(this) takes over, with the result reported to SocialConnectObserver.
	 */
	private void connectToSocialProvider(SocialProviderController socialController)
	{
		if (socialController.getSocialProvider().isUserConnected(Session.getCurrentSession().getUser())) return;
		setProgressIndicator(true, R.string.wait_connecting_community_network);
		socialController.connect(this);
	}

	/**
	 * Called for every SocialConnectObserver outcome. It unchecks the box while the user is still
	 * not connected; that listener then fires with isChecked false and starts no connection.
	 */
	private void onSocialProviderConnectionStatusChange(SocialProvider socialProvider)
	{
		setProgressIndicator(false);
		if(!socialProvider.isUserConnected(Session.getCurrentSession().getUser())) {
			map.get(socialProvider).setChecked(false);
		}
	}
	
	
	/* AudioManager
	 * 
	 * 
	 */
	protected void PlayAudio(int id){

		// Does nothing while sound is off. Otherwise StopAudio resets the channel last used and
		// moves to the next, and the chosen raw track is loaded there with prepareAsync so
		// onPrepared starts it without blocking. For example, with audio_channel at 4, player 4 is
		// reset and the track goes to player 0.
		AssetFileDescriptor afd = null;
		int current_audio_id;
		
		log.v(TAG, "PlayAudio START");

    	if(enabledSound){
			// Stop previous audio track
    		StopAudio();
    		// Select track
			switch(id) {
			case AUDIO_CLOCK_ID:
				current_audio_id = R.raw.clock;
				break;
			case AUDIO_TIMEOUT_ID:
				current_audio_id = R.raw.timeout;
				break;
			case AUDIO_APPLAUSE_ID:
				current_audio_id = R.raw.applause;
				break;
			case AUDIO_CHEERING_ID:
				current_audio_id = R.raw.cheers;
				break;
			case AUDIO_BUTTON_CLICK_ID:
				current_audio_id = R.raw.button_click;
				break;
			default:
				// Wrong IDs
				log.e(TAG, "PlayAudio: wrong audio id");
				return;
			}

			try{ 
				// Directly from raw file
				afd = this.getResources().openRawResourceFd( current_audio_id );
				// Open media player
				if (afd != null) {
					// Re-initialize
					mPlayer[audio_channel].reset();
					mPlayer[audio_channel].setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
					// Prepare; playback starts in onPrepared()
					mPlayer[audio_channel].prepareAsync();
				}else{
					log.e(TAG, "PlayAudio: file i/o error");
					return;
				}
			}catch( Resources.NotFoundException ex ){
				log.e(TAG, "PlayAudio: file not found");
			}catch( Exception ex ){
				// Any other failure replaces this channel's player with a new one wired to the
				// same listeners, so later calls on this channel still work.
				log.e(TAG, "PlayAudio: ", ex);
				// Reinitialize media player
				mPlayer[audio_channel]= new MediaPlayer();
		    	mPlayer[audio_channel].setOnErrorListener(this);
		    	mPlayer[audio_channel].setOnCompletionListener(this);
		    	mPlayer[audio_channel].setOnPreparedListener(this);
			}
			
			// Close file now
			if( afd != null ) {
				// The descriptor is closed on every path that opened it, including after errors.
				try {
					afd.close();
				}catch( Exception ex ){
					log.e(TAG, "PlayAudio: file i/o error");
				}
			}

			log.v(TAG, "PlayAudio END");
    	}
	}
	/**
	 * Resetting stops whatever the current channel is playing or preparing, and a player whose
	 * reset throws is replaced. The index then moves on and wraps from 4 back to 0.
	 */
	protected void StopAudio(){
		log.v(TAG, "StopAudio START");
		
		// Stop previous audio track in current channel
		try {
			mPlayer[audio_channel].reset();
		} catch (Exception e) {
			log.e(TAG, "StopAudio channel "+audio_channel+": ", e);
			// Reinitialize media player
			mPlayer[audio_channel]= new MediaPlayer();
			mPlayer[audio_channel].setOnErrorListener(this);
			mPlayer[audio_channel].setOnCompletionListener(this);
			mPlayer[audio_channel].setOnPreparedListener(this);
		}
		
		// New audio track goes to next channel
		audio_channel = (audio_channel + 1) % AUDIO_ID_MAX;
		
		log.v(TAG, "StopAudio END");
	}
	/**
	 * Called from onDestroy; the players are not used after this.
	 */
	protected void ReleaseAudio(){
		log.v(TAG, "ReleaseAudio START");
		
		for(int i = 0; i < AUDIO_ID_MAX; i++) {
			try{
				mPlayer[i].release();
			}catch (Exception e){
				log.e(TAG, "ReleaseAudio channel "+i+": ", e);
				break;
			}
		}
		
		log.v(TAG, "ReleaseAudio END");
	}
	
	/**
	 * Playback begins here, once async preparation of the requested track is complete.
	 */
	public void onPrepared(MediaPlayer mp) {
		log.v(TAG, "onPrepared START");
		
		mp.start();
		
		log.v(TAG, "onPrepared STOP");
    }
	/**
	 * Moves a finished player to stopped; the next PlayAudio on this channel resets it anyway.
	 */
	public void onCompletion(MediaPlayer mp) {
		log.v(TAG, "onCompletion START");
		
		mp.stop();
		
		log.v(TAG, "onCompletion STOP");
    }
	/**
	 * Resets the failing player and returns true to mark the error handled, which keeps the
	 * platform from also calling onCompletion.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mp.reset();
		log.e(TAG, "onError: " + what+ " (" +extra+ ")");
		
        return true;
    }
	
	 /* Persistent storage
	  * 
	  * 
	  */
	public static final String KEY_HIGH_SCORE = "HighScore";

	/**
	 * Serialises all ten rows as "score level mode submitted" followed by "#"; for example a row
	 * with score 120, level 0 and mode 1, not yet sent, becomes "120 0 1 false#". It only puts the
	 * string, and the caller must commit.
	 */
	private void StoreScores(SharedPreferences.Editor editor){
		StringBuffer data = new StringBuffer();

		for(int i = 0; i < 10; i++) {
			data.append( high_scores[i].score );
			
			data.append( " " );
			data.append( high_scores[i].game_level );
			
			data.append( " " );
			data.append( high_scores[i].game_mode );

			data.append( " " );
			data.append( high_scores[i].submitted );

			data.append( "#" );
		}
		
		editor.putString(KEY_HIGH_SCORE_LIST, data.toString());
	}
	/**
	 * Reverses StoreScores, reading the fields in the same order; a missing list leaves the
	 * in-memory rows unchanged.
	 */
	private void ResumeScores(){
        String byte_string;
		
    	byte_string = persistent_data.getString(KEY_HIGH_SCORE_LIST, null);
    	
    	if(byte_string == null){
    		log.e(TAG, "ResumeScores: persistent data reading failure");
			return;
    	}
    	
    	String[] records;
    	try{
	    	// The list ends with '#', so the split gives exactly the ten records.
	    	records = byte_string.split("#");
		}catch(Exception e){
			log.e(TAG, "ResumeScores: record split failed " + e);
			return;
		}

		// Expects ten records of four fields. The fourth is compared with "true" ignoring case, so
		// any other text reads as false.
		for(int i = 0; i < 10; i++) {
			String[] elements;
			
			try{ 
				elements = records[i].split(" ", 4);
			}catch(Exception e){
				log.e(TAG, "ResumeScores: element split failed " + e);
				return;
			}
			
			high_scores[i].score = Integer.parseInt( elements[0], 10 );
			high_scores[i].game_level = Integer.parseInt( elements[1], 10 );
			high_scores[i].game_mode = Integer.parseInt( elements[2], 10 );
			high_scores[i].submitted = elements[3].equalsIgnoreCase("true")? true: false;
		}
	}
    /**
     * Walks up from the last row, shifting each row with a lower score down by one, and stops at
     * the first row whose score is equal or higher. For example, with rows 50, 40 and 30 and the
     * rest 0, adding 35 moves rows 2 to 8 down, drops the old row 9 and writes 35 into row 2. Ties
     * go below the existing score, and a score not above row 9 returns false with score_position
     * at -1.
     */
    public boolean AddNewScore(int score, int game_level, int game_mode){
    	int i;
    	boolean top_score = false;
    	
    	score_position = -1;
    	
    	for( i = 10-1; i >= 0; i-- ){
    		if( high_scores[i].score < score ){
    			top_score = true;
    			score_position = i;
    			
    			if(i!=(10-1)){
        			high_scores[i+1].score = high_scores[i].score;
        			high_scores[i+1].game_level = high_scores[i].game_level;
        			high_scores[i+1].game_mode = high_scores[i].game_mode;
        			high_scores[i+1].submitted = high_scores[i].submitted;
    			}
    			
    		}else break;
    	}
    	// The table is saved before the network submit, so a failed submit still keeps the score
    	// locally with submitted false.
    	if(top_score){
			high_scores[score_position].score = score;
			high_scores[score_position].game_level = game_level;
			high_scores[score_position].game_mode = game_mode;
			high_scores[score_position].submitted = false;

	    	SharedPreferences.Editor editor = persistent_data.edit();
			StoreScores(editor);
            editor.commit();

			// Send top score to ScoreLoop server
			currentScore = new Score(Double.valueOf(score), null);
			// ScoreSubmitObserver copies score_position when it is constructed, so it has to be
			// created after score_position is settled for this score.
			currentScore.setMode(0);
			currentScore.setLevel(game_level);
		    scoreController = new ScoreController(new ScoreSubmitObserver());
		    scoreController.submitScore(currentScore);
		    
			log.d(TAG, "AddNewScore: submit score: " + score +" level: "+ game_level +" mode: "+ game_mode);
    	}
    	
    	return top_score;
    }
    /**
     * Zeroes every row and saves the empty table at once.
     */
    public void DeleteScores(){

        for(int i = 0; i < 10; i++) {
			high_scores[i].score = 0;
			high_scores[i].game_level = 0;
			high_scores[i].game_mode = 0;
			high_scores[i].submitted = false;
        }

    	SharedPreferences.Editor editor = persistent_data.edit();
		StoreScores(editor);
        editor.commit();
    }
    /**
     * Marks in the settings that no game is waiting to be resumed, with the type set back to a new
     * game.
     */
    public void ResetResumeFlag(){
    	SharedPreferences.Editor editor = persistent_data.edit();
    	editor.putBoolean(KEY_HAS_RESUMED_GAME, false);
    	editor.putInt(KEY_RESUMED_GAME_TYPE, START_MODE_NEW_GAME);
        editor.commit();    	
    }

	/**
	 * Custom-event hook required by AdWhirlInterface; it only logs.
	 */
	@Override
	public void adWhirlGeneric() {
		log.e(TAG, "AdWhirl SDK");        		
	}
    
    /* Observers
     * 
     * 
     */
    private class MyUserControllerObserver implements UserControllerObserver
    {

		/**
		 * A cancelled request only hides the progress dialog; other failures set the network
		 * failure state and show the network error.
		 */
		@Override
		public void requestControllerDidFail(RequestController requestController, Exception exception)
		{
			log.e(TAG, "SCORELOOP: NETWORK_ERROR " + exception);
			setProgressIndicator(false);
			if (!(exception instanceof RequestCancelledException))
			{
				profileState = PROFILE_STATE_FAILURE_NETWORK;
		        showDialogSafe(DIALOG_ERROR_NETWORK);
			}
		}

		/**
		 * Every response first refreshes the cached user, login and email. A load then picks
		 * authenticated or not and refreshes the profile dialog, while an update closes it and
		 * shows a toast.
		 */
		@Override
		public void requestControllerDidReceiveResponse(RequestController requestController) {
			log.v(TAG, "SCORELOOP: user response received");
			user = userController.getUser();
			userLogin = user.getLogin();
			userEmail = user.getEmailAddress();
			
			setProgressIndicator(false);
			
			switch (profileState) {
			case PROFILE_STATE_LOADING:
				if (user.isAuthenticated()){
					log.d(TAG, "SCORELOOP: user is authenticated");
					profileState = PROFILE_STATE_AUTHENTICATED;
				}else{
					log.d(TAG, "SCORELOOP: user is an anonymus");
					profileState = PROFILE_STATE_NOT_AUTHENTICATED;
				}
				prepareProfileDialog(profileDialog);
				break;
			case PROFILE_STATE_UPDATING:
				if (profileDialog != null) profileDialog.dismiss();
		        showToast(R.string.sl_profile_updated);
				break;
			}
		}
		/**
		 * Each failure sets its state and shows the profile dialog again, so onPrepareDialog puts
		 * the matching message in the heading and the fields can be corrected.
		 */
		@Override
		public void userControllerDidFailOnEmailAlreadyTaken(UserController controller) {
			log.e(TAG, "SCORELOOP: USER_EMAIL_ALREADY_TAKEN");
			profileState = PROFILE_STATE_FAILURE_EMAIL_IN_USE;
			setProgressIndicator(false);
			showDialogSafe(DIALOG_SCORELOOP_PROFILE);
		}
		@Override
		public void userControllerDidFailOnInvalidEmailFormat(UserController controller) {
			log.e(TAG, "SCORELOOP: PROFILE_STATE_FAILURE_EMAIL_INVALID");
			profileState = PROFILE_STATE_FAILURE_EMAIL_INVALID;
			setProgressIndicator(false);
			showDialogSafe(DIALOG_SCORELOOP_PROFILE);
		}
		@Override
		public void userControllerDidFailOnUsernameAlreadyTaken(UserController controller) {
			log.e(TAG, "SCORELOOP: USER_NAME_ALREADY_TAKEN");
			profileState = PROFILE_STATE_FAILURE_USER_IN_USE;
			setProgressIndicator(false);
			showDialogSafe(DIALOG_SCORELOOP_PROFILE);
		}
    }
	/**
	 * Observer for a single score submit, created by AddNewScore.
	 */
	private class ScoreSubmitObserver implements RequestControllerObserver
	{
		// The row that AddNewScore wrote, taken when it submits the score.
		private final int position = score_position;
		
		@Override
		public void requestControllerDidFail(RequestController requestController, Exception exception)
		{
			log.e(TAG, "SCORELOOP: SCORE_SUBMIT_FAILED " + exception);
			showDialogSafe(DIALOG_SCORELOOP_SCORE_SUBMIT_FAILED);
		}

		@Override
		public void requestControllerDidReceiveResponse(RequestController requestController)
		{
			log.v(TAG, "SCORELOOP: score submit response received");
			// This marks the row that the submitted score was written to, and only in memory. It is
			// not stored until the next StoreScores commit.
			high_scores[position].submitted = true;
		}
	}
	/**
	 * Every outcome hides the progress dialog and resyncs the provider's check box; failure and
	 * invalid credentials also show an error dialog.
	 */
	private final class SocialConnectObserver implements SocialProviderControllerObserver {

		public void socialProviderControllerDidFail(SocialProviderController socialProviderController, Throwable error) {
			log.e(TAG, "SCORELOOP: SOCIAL_POVIDER_FAIL " + error);
			setProgressIndicator(false);
			showDialogSafe(DIALOG_ERROR_SOCIAL_FAILED);
			onSocialProviderConnectionStatusChange(socialProviderController.getSocialProvider());
		}

		public void socialProviderControllerDidSucceed(SocialProviderController socialProviderController) {
			log.v(TAG, "SCORELOOP: social provider response received");
			setProgressIndicator(false);
			onSocialProviderConnectionStatusChange(socialProviderController.getSocialProvider());
		}

		public void socialProviderControllerDidCancel(SocialProviderController socialProviderController) {
			log.v(TAG, "SCORELOOP: SOCIAL_POVIDER_CANCEL");
			setProgressIndicator(false);
			onSocialProviderConnectionStatusChange(socialProviderController.getSocialProvider());
		}

		public void socialProviderControllerDidEnterInvalidCredentials(SocialProviderController socialProviderController) {
			log.e(TAG, "SCORELOOP: SOCIAL_POVIDER_INVALID");
			setProgressIndicator(false);
			showDialogSafe(DIALOG_ERROR_SOCIAL_USER_INVALID);
			onSocialProviderConnectionStatusChange(socialProviderController.getSocialProvider());
		}
	}
	
	/**
	 * Both outcomes hide the progress dialog and close the community dialog, and only the message
	 * shown to the user differs.
	 */
	private final class SocialMessageControllerObserver implements RequestControllerObserver {
		public void requestControllerDidFail(RequestController aRequestController, Exception anException) {
			log.e(TAG, "SCORELOOP: SOCIAL_MESSAGE_CONTROLLER_FAILED " + anException);
			setProgressIndicator(false);
			if (communityDialog != null) communityDialog.dismiss();
			showDialogSafe(DIALOG_ERROR_NETWORK);
		}

		public void requestControllerDidReceiveResponse(RequestController aRequestController) {
			log.v(TAG, "SCORELOOP: social message controller response received");
			setProgressIndicator(false);
			if (communityDialog != null) communityDialog.dismiss();
			showToast(R.string.sl_post_success);
		}
	}
}
