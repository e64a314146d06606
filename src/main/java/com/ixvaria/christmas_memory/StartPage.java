package com.ixvaria.christmas_memory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class StartPage extends GameBase 
							implements Animation.AnimationListener, View.OnClickListener {
 
	//----- Constants -----
	private static final String TAG = "Memory.StartPage";
	
	
	//----- Widgets -----
	private ImageView view_logo;
	private ImageButton button_newgame, button_continue, button_options, button_highscore, button_profile;
	
	
	private Animation logo_fg_flip_in, logo_fg_flip_out, logo_bg_flip_in, logo_bg_flip_out;
	
	/**
	 * These fields stay null until the options dialog is first created.
	 */
	private CheckBox check_sound, check_vibration, check_clear_high_score;
	private RadioButton fg_1, fg_2, fg_3, bg_1, bg_2, bg_3, bg_4, bg_5;
	//--- MyHandler ---
	private class MyHandlerCallback implements Handler.Callback {
		@Override
		public  boolean handleMessage(Message msg) {
			boolean is_handled = false;
			
			// flip the logo back to its front image
			if (msg.what == MSG_LOGO_FG_TIMER) {
				view_logo.startAnimation(logo_fg_flip_in);
				is_handled = true;
			}
			// flip the logo to its back image and schedule the flip back
			else if (msg.what == MSG_LOGO_BG_TIMER) {
				
				// The front flip is queued 2 s after the back flip starts. If the back flip's two
				// halves run longer than that, the front flip replaces the back flip part way.
				mHandler.sendEmptyMessageDelayed(MSG_LOGO_FG_TIMER,
											DELAY_LOGO_FG_TIMER);
				view_logo.startAnimation(logo_bg_flip_in);
				is_handled = true;
			}			
			
			// Returning false lets the Handler fall through to its own handleMessage, so only the two
			// logo messages are consumed here.
			return is_handled;
		
		}
	}
	
	//----- Variables -----	
	private Handler mHandler;
	
	// ====================================================================================
	//			METHODS  --------------------------------------------------------
	// ====================================================================================
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.v(TAG, "onCreate START");
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_start);
        
        // locate layout settings
        layout = (RelativeLayout) findViewById(R.id.page_start_layout);
        
        // create animation and assign this activity as their listener
        logo_fg_flip_in = AnimationUtils.loadAnimation(this, R.anim.show_fg_flip_in);
        logo_fg_flip_out = AnimationUtils.loadAnimation(this, R.anim.show_fg_flip_out);
        logo_bg_flip_in = AnimationUtils.loadAnimation(this, R.anim.show_bg_flip_in);
        logo_bg_flip_out = AnimationUtils.loadAnimation(this, R.anim.show_bg_flip_out);
        
        // All four animations report here, but only the two first halves trigger further work.
        logo_fg_flip_in.setAnimationListener(this);
        logo_fg_flip_out.setAnimationListener(this);
        logo_bg_flip_in.setAnimationListener(this);
        logo_bg_flip_out.setAnimationListener(this);		
		
		// locate widgets and assign this activity as their listener
        view_logo = (ImageView) findViewById(R.id.game_logo);
        Resources res = getResources();
        view_logo.setImageDrawable(res.getDrawable(R.drawable.logo_levels));
        view_logo.setOnClickListener(this);
        
        button_newgame = (ImageButton) findViewById(R.id.button_newgame);
        button_newgame.setOnClickListener(this);
        
        button_continue = (ImageButton) findViewById(R.id.button_continue);
        button_continue.setOnClickListener(this);
        
        button_options = (ImageButton) findViewById(R.id.button_options);
        button_options.setOnClickListener(this);
        
        button_highscore = (ImageButton) findViewById(R.id.button_highscore);
        button_highscore.setOnClickListener(this);
        
        button_profile = (ImageButton) findViewById(R.id.button_profile);
        button_profile.setOnClickListener(this);
        
        // The Handler is created in onCreate, so its messages run on this activity's thread.
        mHandler = new Handler(new MyHandlerCallback());
        
        log.v(TAG, "onCreate END");
    }
    
    
    //----------------------------------------------------
	//			Activity Life-Cycle Methods
	//----------------------------------------------------
	@Override
	public void onResume() {
		log.v(TAG, "onResume START");
		
		super.onResume();
		
		// At most one of the two dialogs is shown per resume. Clearing the flag stops it from
		// reappearing on later resumes.
		if (isFirstRun) {
			showDialogSafe(DIALOG_FIRST_RUN);
			isFirstRun = false;
		} else if (isUpdateFromR1) {
			showDialogSafe(DIALOG_UPGRADE_R1);
			isUpdateFromR1 = false;
		} 
		
		
		// Enable Continue Button according to the value
		// of the Persistent Flag hasResumed
		if (persistent_data.getBoolean(KEY_HAS_RESUMED_GAME, false) && 
			(persistent_data.getInt(KEY_RESUMED_GAME_TYPE, START_MODE_NEW_GAME) == INTENT_REQ_VISUAL_TEST ||
			persistent_data.getInt(KEY_RESUMED_GAME_TYPE, START_MODE_NEW_GAME) == INTENT_REQ_VISUAL_REACTION_TEST)) {
			// Continue is enabled only for the two game types that onClick can resume.
			button_continue.setEnabled(true);
		} else {
			button_continue.setEnabled(false);
		}
		
		// onPause removes pending messages, so restarting here does not stack a second flip.
		StartTimer();
		
		log.v(TAG, "onResume END");
	}
	
	@Override 
	protected void onStart() {
		log.v(TAG, "onStart START");
		super.onStart();
		
		
		log.v(TAG, "onStart END");		
	}

	@Override
	protected void onPause() {
		log.v(TAG, "onPause START");
		
		super.onPause();

		// stop the logo animation timer
		StopTimer();
		
				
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
		log.v(TAG, "onDestroy START");
		super.onDestroy();
		
		// Pending messages are removed so no flip runs against a destroyed view. If nothing is
		// queued, this has no effect.
		StopTimer();
		
		log.v(TAG, "onDestroy END");
	}    
	
	//=================================================
	//			Widgets' Handler Methods
	//=================================================
	/** 
	 * Method from OnClickListener Interface. 
	 * Dispatches to all the buttons in this screen.
	 **/
	@Override
	public void onClick(View v) {
		// The click sound plays for every view, including the logo.
		PlayAudio(AUDIO_BUTTON_CLICK_ID);
		
		// on Logo press, open the publisher page in Android Market
		if (v.equals(view_logo)) {
			try {
				Uri uri = Uri.parse("market://search?q=pub:\"Sample Publisher\"");
				Intent market_intent = new Intent(Intent.ACTION_VIEW, uri);
				// INTENT_REQ_MARKET routes the Market result to the toast branch in onActivityResult.
				startActivityForResult(market_intent, INTENT_REQ_MARKET);
			}
			catch (ActivityNotFoundException e) {
				Toast.makeText(this, "Android Market not found!", Toast.LENGTH_SHORT).show();
				log.e(TAG, "onClick: Android Market not found!");
			}
		}
		
		// on New Game press, start new game page activity
		else if (v.equals(button_newgame)) {
			// Starting a new game discards any saved game and disables Continue.
			ResetResumeFlag();
			Intent i = new Intent(this, NewGamePage.class);
			startActivityForResult(i, INTENT_REQ_INVALID);
		}
		
		// on Continue Game press, decide which activity to start
		else if (v.equals(button_continue)) {
			
			// Visual Memory
			if (persistent_data.getBoolean(KEY_HAS_RESUMED_GAME, false) 
					&& persistent_data.getInt(KEY_RESUMED_GAME_TYPE, START_MODE_NEW_GAME) == INTENT_REQ_VISUAL_TEST) {
				
				// The saved-game flag is cleared before launching, so a saved game can be
				// continued only once. KEY_HAS_RESUMED_GAME true is passed to the game activity.
				ResetResumeFlag();
				
				Intent i = new Intent(this, VisualTest.class);
				i.putExtra(KEY_HAS_RESUMED_GAME, true);
				// The request code must match the VisualTest branch in onActivityResult.
				startActivityForResult(i, INTENT_REQ_VISUAL_TEST);
			}
			
			// Visual Reaction
			else if (persistent_data.getBoolean(KEY_HAS_RESUMED_GAME, false) 
					&& persistent_data.getInt(KEY_RESUMED_GAME_TYPE, START_MODE_NEW_GAME) == INTENT_REQ_VISUAL_REACTION_TEST) {
				
				ResetResumeFlag();
				
				Intent i = new Intent(this, VisualReactionTest.class);
				i.putExtra(KEY_HAS_RESUMED_GAME, true);
				// The request code must match the VisualReactionTest branch in onActivityResult.
				startActivityForResult(i, INTENT_REQ_VISUAL_REACTION_TEST);
			}
			
			else {
				// According to the persistent data, if we reach
				// this code block, is because this button was enabled
				// even when there is no valid resumed data
				ResetResumeFlag();
			}
		}
		
		// on Options press, show options dialogue
		else if (v.equals(button_options)) {
			showDialogSafe(DIALOG_OPTIONS_ID);
		}
		
		// on Highscore press, start leaderboard page
		else if (v.equals(button_highscore)) {
			Intent i = new Intent(this, LeaderboardPage.class);
			i.putExtra(INTENT_PARAM_KEY_VIEW_TYPE, INTENT_PARAM_VIEW_TYPE_GLOBAL);
			startActivity(i);
		}
		
		// on Profile press, show profile dialog
		else if (v.equals(button_profile)) {
			showProfileDialog();
		}
	}
	
	
	//=================================================
	//			Dialogue methods
	//=================================================
	/**
	 * Creates various option dialogs
	 **/
	@Override
	protected Dialog onCreateDialog(int id) { 
		
		// create common dialogs					
		Dialog dialog = super.onCreateDialog(id); 
		
		// Only ids the base class does not build are created here.
		if (dialog == null) {
		
			switch(id) {			
				// Options dialog
				case DIALOG_OPTIONS_ID:
									
		            // inflate pop-up layout
		            LayoutInflater inflater = getLayoutInflater();
		            // The option widget fields are assigned only here, when dialog 4 is first
		            // built. onPrepareDialog reads them for it, so they must be set before that
		            // case runs.
		            View layout = inflater.inflate(R.layout.dialogue_options,
		                                           (ViewGroup) findViewById(R.id.options_layout_root));
		            
		            // store reference to all its widgets		           
		            check_sound = (CheckBox) layout.findViewById(R.id.check_sound);
		            check_vibration = (CheckBox) layout.findViewById(R.id.check_vibration);
		            check_clear_high_score = (CheckBox) layout.findViewById(R.id.check_clear_high_score);
		            
		            fg_1 = (RadioButton) layout.findViewById(R.id.radio_fg_1);
		            fg_2 = (RadioButton) layout.findViewById(R.id.radio_fg_2);
		            fg_3 = (RadioButton) layout.findViewById(R.id.radio_fg_3);
		            
		            bg_1 = (RadioButton) layout.findViewById(R.id.radio_bg_1);
		            bg_2 = (RadioButton) layout.findViewById(R.id.radio_bg_2);
		            bg_3 = (RadioButton) layout.findViewById(R.id.radio_bg_3);
		            bg_4 = (RadioButton) layout.findViewById(R.id.radio_bg_4);
		            bg_5 = (RadioButton) layout.findViewById(R.id.radio_bg_5);
		            
		            // Create options dialog
		            AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            builder.setView(layout);		            
		            // The dialog is not cancelable, so it can only close through one of the two
		            // buttons. Both buttons restart the timer that onPrepareDialog stopped.
		            builder.setTitle(R.string.options_title).setIcon(R.drawable.icon_low_res).setCancelable(false)
		            	.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        // On  OK action, store preferences
		                	   int bg_set = 0;
		                	   int fg_set = 0;
		                	   
		        				PlayAudio(AUDIO_BUTTON_CLICK_ID);
		        				
		        				// apply new options
		        				SharedPreferences.Editor editor = persistent_data.edit();
		        				
		        				// The in-memory flags are updated along with the stored
		        				// preference, so later checks see the new value without
		        				// re-reading.
		        				enabledSound = StartPage.this.check_sound.isChecked(); 
		        				editor.putBoolean(KEY_SOUND_ENABLED_ID, enabledSound);		        				
		        				
		        				enabledVibration = StartPage.this.check_vibration.isChecked();
		        				editor.putBoolean(KEY_VIBRATION_ENABLED_ID, enabledVibration);
		        				
		        				if (StartPage.this.check_clear_high_score.isChecked()) {
		        					// Scores are deleted as soon as Accept is pressed, before the
		        					// preferences are committed.
		        					DeleteScores();
		        				}
		        				
		        				// The indexes written here (foreground 0-2, background 0-4) must
		        				// match the switches in onPrepareDialog. If no radio is checked, 0
		        				// is stored.
		        				if (StartPage.this.fg_1.isChecked()) fg_set = 0;
		        				else if (StartPage.this.fg_2.isChecked()) fg_set = 1;
		        				else if (StartPage.this.fg_3.isChecked()) fg_set = 2;	        				
		        				editor.putInt(KEY_CARD_FG_ID, fg_set);
		        				
		        				if (StartPage.this.bg_1.isChecked()) bg_set = 0;
		        				else if (StartPage.this.bg_2.isChecked()) bg_set = 1;
		        				else if (StartPage.this.bg_3.isChecked()) bg_set = 2;
		        				else if (StartPage.this.bg_4.isChecked()) bg_set = 3;
		        				else if (StartPage.this.bg_5.isChecked()) bg_set = 4;
		        				editor.putInt(KEY_CARD_BG_ID, bg_set);
		        				editor.commit();
		        				
		        				// Close dialogue
		        				dialog.cancel();
		        				
		        				// start timer
		        				StartTimer();
		        			}
		                })
		        		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		        				PlayAudio(AUDIO_BUTTON_CLICK_ID);
		                	    dialog.cancel();
		                	    
		                	    // if fails to confirm, we can start timer again
	        				  	StartTimer();
		                   }
		               });
	        	
		            dialog = builder.create();
		            break;
		            
		        default:
		        	dialog = null;
			}
		} 
				
		return dialog;
	}
	
	/**
	 * Prepare current layout variable for the dialogs,
	 * this method is called every time a dialogue is
	 * about to be shown.<br>
	 * 
	 * Some dialogs require specific initialization,
	 * <b>ONLY if this variable is set before by this activity</b>, so 
	 * they must be initialized here instead of in the onCreate from the dialog
	 **/
	@Override 
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		// call super method to initialize common values
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
			case DIALOG_OPTIONS_ID: 
				// Initiate widget values according to current settings of this page
				
				if (enabledSound == true) {
					check_sound.setChecked(true);
				} else {
					check_sound.setChecked(false);
				}
				if (enabledVibration == true) {
					check_vibration.setChecked(true);
				} else {
					check_vibration.setChecked(false);
				}
				// The clear-scores box is always unchecked on each show, so a previous choice
				// never carries over.
				check_clear_high_score.setChecked(false);
				
				// foreground
				switch(persistent_data.getInt(KEY_CARD_FG_ID, 0)) {
					// A stored value outside the handled cases checks no radio button here,
					// leaving the group as it was.
					case 0: fg_1.setChecked(true);
							break;
					case 1: fg_2.setChecked(true);
							break;
					case 2: fg_3.setChecked(true);
							break;
				}	
				// background
				switch(persistent_data.getInt(KEY_CARD_BG_ID, 0)) {
					case 0: bg_1.setChecked(true);
							break;
					case 1: bg_2.setChecked(true);
						break;
					case 2: bg_3.setChecked(true);
						break;
					case 3: bg_4.setChecked(true);
						break;
					case 4: bg_5.setChecked(true);
						break;
				}			
				break;
				
			default:
				break;
		}
		
		// stop timer
		StopTimer(); 
	}
	
	// ====================================================================================
	//			EVENT HANDLER  --------------------------------------------------------
	// ====================================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* See what activity ended, and according to its finishing code, 
		 * identify what to do next */
		log.v(TAG, "onActivityResult START");
		
		if (requestCode == INTENT_REQ_VISUAL_TEST) {
			// INTENT_RES_RESTART restarts the same game without the KEY_HAS_RESUMED_GAME extra.
			if (resultCode == INTENT_RES_RESTART) {
			
				// Start VisualTest Activity again
				Intent i = new Intent(this, VisualTest.class);
				log.v(TAG, "onActivityResult: ACTION: startActivityForResult");
				startActivityForResult(i, INTENT_REQ_VISUAL_TEST);
			}
		}
		
		
		else if (requestCode == INTENT_REQ_VISUAL_REACTION_TEST) {			
			if (resultCode == INTENT_RES_RESTART) {
			
				// Start VisualReaction Activity again
				Intent i = new Intent(this, VisualReactionTest.class);
				log.v(TAG, "onActivityResult: ACTION: startActivityForResult");
				startActivityForResult(i, INTENT_REQ_VISUAL_REACTION_TEST);
			}
		}
		else if (requestCode == INTENT_REQ_MARKET) {
			// Only results other than OK or CANCELED are treated as a failed Market launch.
			if  (resultCode != RESULT_OK && resultCode != RESULT_CANCELED) {
				Toast.makeText(this, "Market connection failed!", Toast.LENGTH_SHORT).show();
				log.e(TAG, "onActivityResult: Android Market not found!");
			}
		}
		
		log.v(TAG, "onActivityResult END");
	}
	
	@Override
	public void ResetResumeFlag() {
		super.ResetResumeFlag();
		// Continue is disabled together with the cleared flag so the button never offers a missing
		// saved game.
		button_continue.setEnabled(false);
	}
	
	// ====================================================================================
	//			ANIMATION  --------------------------------------------------------
	// ====================================================================================	
	public void StartTimer() {
		// show the front logo image
		view_logo.setImageLevel(LOGO_FG_ID);
		
		// start the logo flip after 3 seconds
		mHandler.sendEmptyMessageDelayed(MSG_LOGO_BG_TIMER,
										DELAY_LOGO_BG_TIMER);
	}
	
	/**
	 * Removes both queued flip steps, so no flip continues after pausing or while a dialog is
	 * prepared.
	 */
	public void StopTimer() {
		// remove pending logo animation messages
		if (mHandler.hasMessages(MSG_LOGO_FG_TIMER)) 
			mHandler.removeMessages(MSG_LOGO_FG_TIMER);
		
		if (mHandler.hasMessages(MSG_LOGO_BG_TIMER)) 
			mHandler.removeMessages(MSG_LOGO_BG_TIMER);
		
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		
		// Each flip is split in two. The image level is swapped only when the first half ends, so
		// the change is hidden mid-turn.
		if (animation.equals(logo_fg_flip_in)) {
			// switch to the front image and finish the flip
			view_logo.setImageLevel(LOGO_FG_ID);
			view_logo.startAnimation(logo_fg_flip_out);			
		}
		else if (animation.equals(logo_fg_flip_out)) {
		
			
		}
		else if (animation.equals(logo_bg_flip_in)) {
			view_logo.setImageLevel(LOGO_BG_ID);
			view_logo.startAnimation(logo_bg_flip_out);
		}
		else if (animation.equals(logo_bg_flip_out)) {
			
		}
	}


	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}


	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	
}
