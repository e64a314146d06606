package com.ixvaria.christmas_memory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Single-target reaction game. A random card front is shown on the large view, and the player must
 * tap the grid card with the same id before time runs out. Each shown target uses up one step, and
 * the game ends when the steps reach zero.
 */
public class VisualReactionTest extends GameBase implements Animation.AnimationListener,
		AdapterView.OnItemClickListener, View.OnClickListener{

	private static final String TAG = "Memory.VisualReactionTest";

	//cards layout
	private GridView gridview;
	private int card_bg_set;
	private int card_fg_set;

	//game settings
	private SharedPreferences transient_data;
	private int steps;
	private int start_mode;


	//game handler and timer
	private Handler mHandler;
	private long game_time;
	private boolean is_game_timer_started;
	private boolean is_paused;

	//game specific
	private int random_id;
	private int clicked;
	private int table_size;
	private int card_pairs_found;
	private int steps_remaining;
	private Cards cards[];

	//intent to open other Activity
	private Intent i;

	//UI elements
	private TextView steps_text;
	private TextView pairs_text;
	private Button pause_button;

	//animations
	private Animation hide_A_flip_in;
	private Animation hide_A_flip_out;
	private Animation show_A_flip_in;
	private Animation show_A_flip_out;
	private Animation hide_B_flip_in;
	private Animation hide_B_flip_out;
	private Animation show_B_flip_in;
	private Animation show_B_flip_out;

	//layout views
	private ImageView view_show_A;
	private ImageView view_show_B;

	//state variables
	private int game_state;
	/**
	 * Grid index of the card currently flipped open by a tap (card_state 2). It also selects
	 * view_show_B's card in the hide animation.
	 */
	private int card_show_B;


	//dialog windows
	//game finished:you have found all pairs
	private TextView dlg_win_score;
	private TextView dlg_win_time;
	private TextView dlg_win_steps;
	private TextView dlg_win_pairs;

	//new high score
	private TextView dlg_hs_score;
	private TextView dlg_hs_rank;
	private TextView dlg_hs_time;
	private TextView dlg_hs_steps;
	private TextView dlg_hs_pairs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//define layout
		setContentView(R.layout.grid_reaction);
		layout = (RelativeLayout) findViewById(R.id.grid_reaction_layout);

		//define table of images
		gridview = (GridView) findViewById(R.id.gridview2);
		gridview.setAdapter(new ImageAdapter(this));

		gridview.setOnItemClickListener(this);

		//load animations from xml
		show_A_flip_in  = AnimationUtils.loadAnimation(this, R.anim.show_flip_in);
		show_B_flip_in  = AnimationUtils.loadAnimation(this, R.anim.show_flip_in);

		hide_A_flip_in   = AnimationUtils.loadAnimation(this, R.anim.hide_flip_in);
		hide_B_flip_in  = AnimationUtils.loadAnimation(this, R.anim.hide_flip_in);

		show_A_flip_out  = AnimationUtils.loadAnimation(this, R.anim.show_flip_out);
		show_B_flip_out  = AnimationUtils.loadAnimation(this, R.anim.show_flip_out);

		hide_A_flip_out   = AnimationUtils.loadAnimation(this, R.anim.hide_flip_out);
		hide_B_flip_out  = AnimationUtils.loadAnimation(this, R.anim.hide_flip_out);

		//listeners for all animations
		show_A_flip_in.setAnimationListener(this);
		show_B_flip_in.setAnimationListener(this);
		hide_A_flip_in.setAnimationListener(this);
		hide_B_flip_in.setAnimationListener(this);
		show_A_flip_out.setAnimationListener(this);
		show_B_flip_out.setAnimationListener(this);
		hide_A_flip_out.setAnimationListener(this);
		hide_B_flip_out.setAnimationListener(this);

		view_show_A = (ImageView) findViewById(R.id.big_card_view);
		pairs_text = (TextView) findViewById(R.id.pairs);
		steps_text = (TextView) findViewById(R.id.steps2);
		mHandler = new Handler(new MyHandlerCallback());
		pause_button = (Button)findViewById(R.id.button_pause2);
		pause_button.setText(R.string.click_to_start);
		pause_button.setOnClickListener(this);

		//we have resumed this Activity, maybe.
		start_mode = getIntent().getBooleanExtra(KEY_HAS_RESUMED_GAME, false) ? START_MODE_RESUME_GAME : START_MODE_NEW_GAME;
		//supposed to start. Call it to distinguish new Activity on resume
		//and just new Activity to proceed
	}

	///draws table
	@Override
	protected void onStart() {
		super.onStart();
		transient_data = getSharedPreferences(TRANSIENT_DATA_VISUAL_REACTION,MODE_PRIVATE);

		Resources res = getResources();
		view_show_A.setImageDrawable(res.getDrawable(R.drawable.card_levels));


		// A failed restore (missing or corrupt data) silently falls back to a fresh game.
		if(start_mode == START_MODE_RESUME_GAME) {
			if (!RestoreGame()) {
				//start a new game, previous data is invalid
				NewGame();
			}
		}
		else {
			//start a new game, previous data is invalid
			NewGame();
		}

		ImageAdapter adapter = (ImageAdapter) gridview.getAdapter();
		// The adapter's views must be rebuilt here because NewGame or RestoreGame may have
		// replaced the cards array and table_size.
		adapter.initialize();

		//cannot use resume boolean, since we are already initialized with it,
		//and paused before start
		SharedPreferences.Editor editor = transient_data.edit();
		// Stored data is wiped once it has been read, so a saved game can be restored only once.
		// onPause writes it again if the game is still running.
		editor.clear();
		editor.commit();

		PrintPairs();
		PrintSteps();
		PrintState();
	}

	///starts timer
	@Override
	protected void onResume() {
		super.onResume();

		// Pending messages were removed in onStop. For a restored game they are rescheduled here
		// from game_state, unless the pause dialog is open: its Resume reschedules them.
		if(start_mode == START_MODE_RESUME_GAME && !is_paused) {
			//we have resumed this Activity
			ContinueGame();
		}
		//in case we come not from paused game, just continue running
		start_mode = START_MODE_NEW_GAME;
	}

	///stores a running game
	@Override
	protected void onPause() {
		super.onPause();

		// Nothing is saved before the first tap (0) or after the game has ended (9), so only a
		// game in progress is offered for resuming.
		if (game_state != GAME_STATE_FINISHED && game_state != GAME_STATE_PREGAME ) {
			StoreGame();
		}
	}

	///stops all pending messages
	@Override
	protected void onStop() {
		super.onStop();

		// Every message code the handler uses is cancelled, so no timer or round step fires while
		// the activity is not visible.
		mHandler.removeMessages(MSG_REACTION_TIMER);
		mHandler.removeMessages(MSG_REACTION_TIMER_CLOCK);
		mHandler.removeMessages(MSG_DELAY_TIMER);
		mHandler.removeMessages(MSG_HIDING_TIMER);
		mHandler.removeMessages(MSG_GAME_TIMER);
		// The next onStart restores the running game that onPause stored.
		if (game_state != GAME_STATE_FINISHED && game_state != GAME_STATE_PREGAME ) {
			start_mode = START_MODE_RESUME_GAME;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


//--------INIT part----------START------------

	///inits critical and required for game variables
	protected void NewGame(){

		// table_size is the number of grid cards, and each card has a unique id from 0 to
		// table_size-1.
		table_size = persistent_data.getInt(KEY_CARD_PAIRS_NUM, 8);
		steps = persistent_data.getInt(KEY_GAME_STEPS, 20);

		card_fg_set = persistent_data.getInt(KEY_CARD_FG_ID, 0);
		card_bg_set =  persistent_data.getInt(KEY_CARD_BG_ID, 0);
		view_show_A.setImageLevel(card_bg_set);

		//save all cards info
		this.cards = new Cards[table_size];

		int i = 0;

		for ( i = 0; i < table_size; i++){
			cards[i] = new Cards();
			cards[i].card_id = i%table_size;
			// State 5 shows the card face up before the game starts. StartGame closes every card
			// to state 0.
			cards[i].card_state = CARD_STATE_COMPLETED; //active card
		}

		//shuffle array randomly
		for ( i = 0; i < table_size - 1; i++) {
			int move_to = ( i + 1 + mRandom.nextInt(table_size - i - 1));
			int temp = cards[move_to].card_id;
			cards[move_to].card_id = cards[i].card_id;
			cards[i].card_id = temp;
		}

		game_state = GAME_STATE_PREGAME; //waiting for a tap on screen initiation to start game
		card_pairs_found = 0;
		steps_remaining = steps;
		game_time = 0;
		is_game_timer_started = false;
	}

	///store all important variables to storage
	protected void StoreGame(){
		// Two chars per card, id then state. For example, 8 cards give a 16-char string.
		// RestoreGame relies on this exact length and order.
		char data [] = new char [table_size*2];
		SharedPreferences.Editor editor_t = transient_data.edit();
		editor_t.clear();

		//memorize variant of the game and it's settings
		editor_t.putInt(KEY_CARD_PAIRS_NUM, table_size);
		editor_t.putInt(KEY_CARD_FG_ID, card_fg_set);
		editor_t.putInt(KEY_CARD_BG_ID, card_bg_set);

		int i = 0;

		for ( i = 0; i < table_size; i++){
			data[i*2]= (char)(cards[i].card_id);
			data[i*2+1]=(char)(cards[i].card_state);
		}

		editor_t.putString(KEY_CARD_STATE_ARRAY, String.copyValueOf(data));

		//memorize current state in game
		editor_t.putInt(KEY_GAME_STATE, game_state);
		editor_t.putInt(KEY_GAME_STEPS, steps);
		editor_t.putInt(KEY_REMAINING_STEPS, steps_remaining);
		editor_t.putInt(KEY_PAIRS_FOUND, card_pairs_found);
		editor_t.putInt(KEY_RND_ID, random_id);
		editor_t.putLong(KEY_GAME_TIME, game_time);

		//commit state and game
		editor_t.commit();

		SharedPreferences.Editor editor_p = persistent_data.edit();
		// Marks in the shared settings that a type-2 game can be resumed, while the game data
		// itself lives in transient_data.
		editor_p.putBoolean(KEY_HAS_RESUMED_GAME, true);
		editor_p.putInt(KEY_RESUMED_GAME_TYPE, INTENT_REQ_VISUAL_REACTION_TEST);
		editor_p.commit();
	}

	///restores previously run game. Returns false if info is broken.
	protected boolean RestoreGame(){

		table_size = transient_data.getInt(KEY_CARD_PAIRS_NUM, 8);
		card_fg_set = transient_data.getInt(KEY_CARD_FG_ID, 0);
		card_bg_set = transient_data.getInt(KEY_CARD_BG_ID, 0);

		String byte_string = transient_data.getString(KEY_CARD_STATE_ARRAY, null);

		// A missing string or a length that does not match PairsNum is rejected before any
		// character is read.
		if ( byte_string == null ||
				byte_string.length() != 2*table_size){

			//invalid state array length
			return false;
		}

		int i = 0;
		this.cards = new Cards[table_size];
		int card_state = 0;

		//restore cards array
		for ( i = 0; i < table_size; i++){
			cards[i] = new Cards();
			cards[i].card_id = byte_string.charAt(i*2);

			card_state = byte_string.charAt(i*2+1);

			// Only card states 0 to 5 are accepted. An out-of-range value aborts the restore and a
			// new game is started.
			if (card_state < CARD_STATE_HIDDEN || card_state > CARD_STATE_COMPLETED) {
				log.e(TAG,"RestoreGame: invalid card state");
				return false;
			}

			cards[i].card_state = card_state;

			if(card_state == CARD_STATE_SHOWED_B) {
				card_show_B = i;
			}
		}

		//restore state variables

		game_state = transient_data.getInt(KEY_GAME_STATE, GAME_STATE_IDLE);

		// Saved states 0 and 9 fall outside 1 to 6 and are rejected, so only a running round can
		// be restored.
		if (game_state < GAME_STATE_IDLE || game_state > GAME_STATE_WAIT_FOR_HIDING) {
			log.e(TAG,"RestoreGame: invalid game state ");
			return false;
		}

		steps = transient_data.getInt(KEY_GAME_STEPS, 20);
		steps_remaining = transient_data.getInt(KEY_REMAINING_STEPS, steps);
		card_pairs_found = transient_data.getInt(KEY_PAIRS_FOUND, 0);
		random_id = transient_data.getInt(KEY_RND_ID, 0);
		game_time = transient_data.getLong(KEY_GAME_TIME,0);

		// The timer is treated as already started for every restored game, so ContinueGame
		// restarts the ticking and the pause label is shown.
		if(game_state == GAME_STATE_PREGAME && game_time == 0) {
			is_game_timer_started = false;
		}
		else {
			is_game_timer_started = true;
			pause_button.setText(R.string.pause);
		}

		return true;
	}
//--------INIT part----------FINISH------------

//------START GAME part------START --------------

	///update all the initial values, restart the game after NewGame() or ContinueGame()
	private void StartGame(){
		// GAME_STATE_IDLE blocks further taps from calling StartGame again. MSG_DELAY_TIMER shows
		// the first target after 1 s.
		game_state = GAME_STATE_IDLE;

		//close all cards
		for ( int i = 0; i < table_size; i++){
			cards[i].card_state = CARD_STATE_HIDDEN;
		}

		ImageAdapter adapter = (ImageAdapter) gridview.getAdapter();
		adapter.actualize();
		pause_button.setText(R.string.pause);
		// MSG_GAME_TIMER is the one-second game clock, and it reschedules itself in the handler.
		is_game_timer_started = true;
		mHandler.sendEmptyMessageDelayed(MSG_GAME_TIMER, DELAY_GAME_TIMER);
		mHandler.sendEmptyMessageDelayed(MSG_DELAY_TIMER, DELAY_DELAY_TIMER);

	}
	///run messages from stored state
	void ContinueGame(){

		if(is_game_timer_started){
			//if time is started already - run it
			mHandler.sendEmptyMessageDelayed(MSG_GAME_TIMER, DELAY_GAME_TIMER);
		}

		if(game_state == GAME_STATE_IDLE) {
			mHandler.sendEmptyMessageDelayed(MSG_DELAY_TIMER, DELAY_DELAY_TIMER);
		}
		if(game_state == GAME_STATE_WAIT_FOR_REACTION) {
			// The reaction window restarts at its full length for the current steps_remaining, not
			// from the time that was left when the game paused.
			mHandler.sendEmptyMessageDelayed(MSG_REACTION_TIMER, CalculateReactionTime());
			view_show_A.setImageLevel(CalculateCardFgId(random_id));
		}
		if(game_state == GAME_STATE_WAIT_FOR_REACTION_CLOCK) {
			PlayAudio(AUDIO_CLOCK_ID);
			mHandler.sendEmptyMessageDelayed(MSG_REACTION_TIMER_CLOCK, DELAY_REACTION_TIMER_CLOCK);
			view_show_A.setImageLevel(CalculateCardFgId(random_id));
		}

		if(game_state == GAME_STATE_WAIT_FOR_HIDING){
			mHandler.sendEmptyMessageDelayed(MSG_HIDING_TIMER, DELAY_HIDING_TIMER);
			view_show_A.setImageLevel(CalculateCardFgId(random_id));
		}

		PrintSteps();
		PrintPairs();
		PrintState();
	}

	private void FinishGame(){

		mHandler.removeMessages(MSG_REACTION_TIMER);
		mHandler.removeMessages(MSG_REACTION_TIMER_CLOCK);
		mHandler.removeMessages(MSG_DELAY_TIMER);
		mHandler.removeMessages(MSG_HIDING_TIMER);
		mHandler.removeMessages(MSG_GAME_TIMER);

		// Score = 3000 × pairs / seconds. For example, 5 pairs in 30 s gives 15000 / 30 = 500. A
		// game time of 0 gives a score of 0, which avoids dividing by zero.
		if( (game_time > 0) && (steps >= card_pairs_found)) {
			//here we can tell how the game is finished
			float score_numerator = 1000*card_pairs_found * 3f;
			float score_denominator = game_time ;
			float score = score_numerator / score_denominator;
			current_score = (int) score;
		}
		else {
			current_score = 0;
		}

		// The high-score dialog is shown only when AddNewScore accepts the score. Otherwise the
		// plain game-over dialog is shown.
		if(AddNewScore(current_score, 1, card_fg_set)){
			showDialogSafe(DIALOG_HIGH_SCORE_ID); //high score
		}
		else {
			showDialogSafe(DIALOG_WINNER_ID); //game over
		}
	}

//-----START GAME part-----FINISH--------------

	//image level of the card front for a card id
	protected int CalculateCardFgId(int id) {
		// Each front set takes 8 image levels after an offset of 5. For example, set 1 with id 3
		// gives level 1×8+5+3 = 16. This assumes ids stay below 8.
		return card_fg_set*8+5+id;
	}

	protected int CalculateCardFgPos(int position){
		return CalculateCardFgId(cards[position].card_id);
	}

	private void PrintSteps(){
		steps_text.setText(new StringBuilder(getResources().getString(R.string.remaining_steps)).append(" ").append(steps_remaining).toString());
	}
	private void PrintPairs(){
		pairs_text.setText(new StringBuilder(getResources().getString(R.string.found_pairs)).append(" ").append(card_pairs_found).toString());
	}
	private void PrintState(){
		log.v(TAG,
				"state:"+game_state+
				" time:"+this.game_time+
				" pairs:"+this.card_pairs_found+
				" Fg:"+CalculateCardFgPos(card_show_B)+
				" Ts:"+CalculateReactionTime()+
				"\n"+
				"sb:"+ card_show_B +"(" +cards[card_show_B].card_state+")"+
				"click:"+ clicked +"(" +cards[clicked].card_state+")"+
				" rnd_id="+random_id+
				"card_id="+ cards[card_show_B].card_id);
	}

	//calculates time in ms for countdown on each step
	private int CalculateReactionTime() {
		// The window shrinks linearly as steps are used up. For example, with 20 steps and 10
		// remaining it is 10×2000/20 = 1000 ms, and it starts at 2000 ms.
		return (int) ((float) steps_remaining * DELAY_REACTION_TIMER / steps );
	}


//------DIALOGUES---START------

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);

		if( dialog == null ) {
			//id from parent not found
			switch(id) {
				// The pause dialog cannot be cancelled, so the game continues only
				// through Resume.
				case DIALOG_PAUSED_ID:
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// 2. Chain together various setter methods to set the dialog characteristics
					builder.setTitle(R.string.paused)
					.setIcon(R.drawable.icon_low_res)
					.setCancelable(false)
					.setPositiveButton(R.string.resume, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							PlayAudio(AUDIO_BUTTON_CLICK_ID);
							is_paused = false;
							ContinueGame();
							// User cancelled the dialog/we have returned
							dialog.cancel();
						}
					})
					.setNeutralButton(R.string.restart, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//dialog canceled/we have restarted and have returned
							PlayAudio(AUDIO_BUTTON_CLICK_ID);
							dialog.cancel();
							// INTENT_RES_RESTART asks the calling activity to start a new game, while
							// RESULT_OK is a plain exit.
							setResult(INTENT_RES_RESTART);

							//stop message processing
							game_state = GAME_STATE_FINISHED;
							finish();
						}
					})
					.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//dialog canceled/we have returned
							PlayAudio(AUDIO_BUTTON_CLICK_ID);
							dialog.cancel();
							setResult(RESULT_OK);

							//stop message processing
							game_state = GAME_STATE_FINISHED;
							finish();
						}
					});

					// 3. Get the AlertDialog from create()
					dialog = builder.create();
					break;

				case DIALOG_WINNER_ID:
					LayoutInflater inflater1 = getLayoutInflater();
					View layout1 = inflater1.inflate(R.layout.dialogue_winner,
							(ViewGroup) findViewById(R.id.winner_layout_root));

					dlg_win_score = (TextView)layout1.findViewById(R.id.current_score_value);

					dlg_win_time = (TextView)layout1.findViewById(R.id.time_value);
					dlg_win_pairs = (TextView)layout1.findViewById(R.id.pairs_value);
					dlg_win_steps = (TextView)layout1.findViewById(R.id.steps_value);

					// The same intent is reused by the Scores button. Whatever result the
					// leaderboard returns, onActivityResult finishes this activity with INTENT_RES_RESTART.
					i = new Intent(this, LeaderboardPage.class);

					AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
					// 2. Chain together various setter methods to set the dialog characteristics
					builder1.setView(layout1);
					builder1.setTitle(R.string.congratulation)
							.setIcon(R.drawable.icon_low_res)
							.setCancelable(false)
							.setPositiveButton(R.string.play_again, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									PlayAudio(AUDIO_BUTTON_CLICK_ID);
									// User cancelled the dialog/we have returned
									dialog.cancel();
									setResult(INTENT_RES_RESTART);
									finish();
								}
							})
							.setNeutralButton(R.string.scores, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									log.v(TAG, "onClick scores");
									PlayAudio(AUDIO_BUTTON_CLICK_ID);
									//show different score boards
									i.putExtra(INTENT_PARAM_KEY_VIEW_TYPE, INTENT_PARAM_VIEW_TYPE_LOCAL);
									startActivityForResult(i, INTENT_REQ_VISUAL_REACTION_TEST);
								}
							})
							.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									//dialog canceled/we have returned
									PlayAudio(AUDIO_BUTTON_CLICK_ID);
									dialog.cancel();
									setResult(RESULT_OK);
									finish();
								}
							});

					// 3. Get the AlertDialog from create()
					dialog = builder1.create();

					break;

				case DIALOG_HIGH_SCORE_ID:
					LayoutInflater inflater2 = getLayoutInflater();
					View layout2 = inflater2.inflate(R.layout.dialogue_high_score,
							(ViewGroup) findViewById(R.id.high_score_layout_root));

					dlg_hs_score = (TextView)layout2.findViewById(R.id.new_high_score_value);
					dlg_hs_rank = (TextView)layout2.findViewById(R.id.score_rank_value);

					dlg_hs_time = (TextView)layout2.findViewById(R.id.time_value2);
					dlg_hs_pairs = (TextView)layout2.findViewById(R.id.pairs_value2);
					dlg_hs_steps = (TextView)layout2.findViewById(R.id.steps_value2);

					i = new Intent(this, LeaderboardPage.class);

					AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
					// 2. Chain together various setter methods to set the dialog characteristics
					builder2.setView(layout2);

					builder2.setTitle(R.string.congratulation)
							.setIcon(R.drawable.icon_low_res)
							.setCancelable(false)
							.setPositiveButton(R.string.play_again, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									log.v(TAG, "onClick play_again");
									PlayAudio(AUDIO_BUTTON_CLICK_ID);
									// User cancelled the dialog/we have returned
									dialog.cancel();
									setResult(INTENT_RES_RESTART);
									finish();
								}
							})
							.setNeutralButton(R.string.scores, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									log.v(TAG, "onClick scores");
									PlayAudio(AUDIO_BUTTON_CLICK_ID);
									//show different score boards
									i.putExtra(INTENT_PARAM_KEY_VIEW_TYPE, INTENT_PARAM_VIEW_TYPE_LOCAL);
									startActivityForResult(i, INTENT_REQ_VISUAL_REACTION_TEST);
								}
							})
							.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									//dialog canceled/we have returned
									log.v(TAG, "onClick exit");
									PlayAudio(AUDIO_BUTTON_CLICK_ID);
									dialog.cancel();
									setResult(RESULT_OK);
									finish();
								}
							});

					// 3. Get the AlertDialog from create()
					dialog = builder2.create();
					break;

				default:
					dialog = null;
					break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog ( id, dialog );

		switch(id) {
			// The dialog views are filled here rather than in onCreateDialog, because the dialog
			// instance is cached and reused for later games.
			case DIALOG_WINNER_ID:
				//parent class has no 1's dialog
				dlg_win_score.setText(""+ current_score);

				dlg_win_time.setText(game_time + "s");
				dlg_win_pairs.setText("" + card_pairs_found);
				dlg_win_steps.setText("" + steps);
				PlayAudio(AUDIO_APPLAUSE_ID);
				break;
			case DIALOG_HIGH_SCORE_ID:
				//high score
				dlg_hs_score.setText(""+current_score);
				dlg_hs_rank.setText("#"+(score_position+1));
				dlg_hs_time.setText(game_time+"s");
				dlg_hs_pairs.setText(""+card_pairs_found);
				dlg_hs_steps.setText(""+steps);
				PlayAudio(AUDIO_CHEERING_ID);
				break;
			default:
				break;
		}
	}

//------DIALOGUES---FINISH------

//-----LISTENERS------START-----

	///pause button pressed
	@Override
	public void onClick(View v) {

		PlayAudio(AUDIO_BUTTON_CLICK_ID);

		if(game_state == GAME_STATE_PREGAME){
			StartGame();
		}
		else {
			//remove all messages and show modal dialog
			//treat pause as 1 second worsening
			game_time ++;

			//button is pause, run dialog popup
			mHandler.removeMessages(MSG_GAME_TIMER);
			mHandler.removeMessages(MSG_HIDING_TIMER);
			mHandler.removeMessages(MSG_REACTION_TIMER);
			mHandler.removeMessages(MSG_REACTION_TIMER_CLOCK);
			mHandler.removeMessages(MSG_DELAY_TIMER);
			// All round messages are removed. ContinueGame reschedules them from game_state when
			// Resume is pressed.
			is_paused = true;
			showDialogSafe(DIALOG_PAUSED_ID);
		}
	}

	///tap on any of cards
	@Override
	public void onItemClick(AdapterView<?> parent, View v,
			int position, long id) {

		clicked = position;

		if(game_state == GAME_STATE_PREGAME) {
			StartGame();
		}
		else
		if( (game_state == GAME_STATE_WAIT_FOR_REACTION || game_state == GAME_STATE_WAIT_FOR_REACTION_CLOCK) &&
			cards[position].card_state == CARD_STATE_HIDDEN) {

			//we can disable updates on cards while we reacting
			game_state = GAME_STATE_WAIT_FOR_HIDING;

			// Cancelling MSG_REACTION_TIMER and MSG_REACTION_TIMER_CLOCK stops the round from timing
			// out. The tap's own MSG_HIDING_TIMER then ends the step after 1 s.
			if( mHandler.hasMessages(MSG_REACTION_TIMER) ) {
				mHandler.removeMessages(MSG_REACTION_TIMER);
			}
			if( mHandler.hasMessages(MSG_REACTION_TIMER_CLOCK) ) {
				mHandler.removeMessages(MSG_REACTION_TIMER_CLOCK);
			}

			//schedule hiding of the tapped card
			mHandler.sendEmptyMessageDelayed(MSG_HIDING_TIMER, DELAY_HIDING_TIMER);

			//front value will be set in flip animation handler
			card_show_B = position;
			cards[card_show_B].card_state = CARD_STATE_SHOWED_B;

			//user clicked the card, maybe right
			if (random_id == cards[ card_show_B ].card_id ) {
				//user tapped the correct card
				card_pairs_found++;
			}

			view_show_B = (ImageView) v.findViewById(R.id.card_view);
			view_show_B.startAnimation(show_B_flip_in);

			StopAudio();
		}

		PrintState();
	}

	///autoplay to create animation flip-flip
	@Override
	public void onAnimationEnd(Animation animation) {
		// Each flip is two halves: the card face is switched between the flip-in and the flip-out,
		// so the change is hidden at mid-turn.
		if (animation.equals(show_A_flip_in)) {
			view_show_A.setImageLevel(CalculateCardFgId(random_id));
			view_show_A.startAnimation(show_A_flip_out);
		}
		else
		if (animation.equals(show_A_flip_out)) {

			//no further action in reaction test
		}
		else
		if(animation.equals(hide_A_flip_in)) {
			//we have shifted the level, need to shift back
			view_show_A.setImageLevel(card_bg_set);
			//card is hidden already, run flipping to hide_out
			view_show_A.startAnimation(hide_A_flip_out);
		}
		else
		if(animation.equals(hide_A_flip_out)) {
			//no further action in reaction test
		}
		else
		if(animation.equals(show_B_flip_in)) {
			view_show_B.setImageLevel(CalculateCardFgPos(card_show_B));
			view_show_B.startAnimation(show_B_flip_out);
		}
		else
		if(animation.equals(show_B_flip_out)) {

			PrintPairs();

			if( random_id == cards[ card_show_B ].card_id &&
					enabledVibration) {

				//tapped the correct card, vibrate
				mVibrator.vibrate(pattern_success, -1);
			}
		}
		else
		if(animation.equals(hide_B_flip_in)) {

			//we have shifted the level, need to shift back
			view_show_B.setImageLevel(card_bg_set);
			view_show_B.startAnimation(hide_B_flip_out);
		}
		else
		if(animation.equals(hide_B_flip_out)) {

			//close the tapped card again
			cards[card_show_B].card_state = CARD_STATE_HIDDEN;
		}
		else {
			//invalid animation
			log.w(TAG,"onAnimationEnd: unhandled animation");
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

//-----LISTENERS-------END---

//-----START OTHER-PARENT START LISTENERS--START
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		log.v(TAG, "onActivityResult START");
		setResult(INTENT_RES_RESTART);
		finish();
		log.v(TAG, "onActivityResult END");
	}
//-----START OTHER-PARENT START LISTENERS---FINISH

//-----CLASSES---------------------------------

	private class ImageAdapter extends BaseAdapter {

		private View grid_items[];
		private ImageView iv;
		private Resources res;
	    private Context mContext;
		private boolean initialized;

	    public ImageAdapter(Context c) {
			mContext = c;
			initialized = false;
	    }
	    
	    public void initialize(){
			LayoutInflater li = getLayoutInflater();
			res = mContext.getResources();

			grid_items = new View[table_size];

	    	for ( int i = 0; i < table_size; i ++ ) {

				grid_items[i] = li.inflate( R.layout.view_card, null );

				View v =  grid_items[i];
				iv = (ImageView) v.findViewById(R.id.card_view);
				iv.setImageDrawable(res.getDrawable(R.drawable.card_levels));
				iv.setBackgroundColor(0);

				if (cards[i].card_state == CARD_STATE_HIDDEN) {
					iv.setImageLevel(card_bg_set);
				}
				else if (cards[i].card_state == CARD_STATE_SHOWED_B) {
					//TODO: may be better to have card_state_showing for B tapped
					//in this case we do not need to duplicate data
					view_show_B = (ImageView) grid_items[i].findViewById(R.id.card_view);
					iv.setImageLevel(CalculateCardFgPos(i));
				}
				else if (cards[i].card_state == CARD_STATE_COMPLETED) {
					iv.setImageLevel(CalculateCardFgPos(i));
				}
				else {
					iv.setImageLevel(card_bg_set);
				}
			}

			initialized = true;
	    }

		public void actualize(){
			for ( int i = 0; i < table_size; i ++ ) {

				View v =  grid_items[i];
				iv = (ImageView) v.findViewById(R.id.card_view);

				if (cards[i].card_state == CARD_STATE_HIDDEN) {
					iv.setImageLevel(card_bg_set);
				} else if (cards[i].card_state == CARD_STATE_SHOWED_B) {
					//TODO: may be better to have card_state_showing for B tapped
					//in this case we do not need to duplicate data
					view_show_B = (ImageView) grid_items[i].findViewById(R.id.card_view);
					iv.setImageLevel(CalculateCardFgPos(i));
				} else if (cards[i].card_state == CARD_STATE_COMPLETED) {
					iv.setImageLevel(CalculateCardFgPos(i));
				} else {
					iv.setImageLevel(card_bg_set);
				}
			}
		}


		/**
		 * The grid always shows one view per card.
		 */
		public int getCount() {
	        return table_size;
	    }

		/**
		 * The views are built lazily here too, because the framework may ask for items before
		 * getView is ever called.
		 */
		public Object getItem(int position) {

			//getItem may be called before getView! Get is used by system!
	 	    if(!initialized) {
	 	    	initialize();
	 	    }
	          
	        return grid_items[position];
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
	    @Override
	    public boolean hasStableIds() {
	    	return true;
	    }
	  
	    // return the prepared card view for each item referenced by the Adapter
	    public View getView(int position, View convertView, ViewGroup parent) {

	 	    if(!initialized) {
	 	    	initialize();
	 	    }
	    	
	        return grid_items[position];

	    } 
	    
	    
	}
	
//-----HANDLER FOR CD TIMER AND LOCAL MESSAGES-----START-----
	private class MyHandlerCallback implements Handler.Callback {

		/**
		 * MSG_GAME_TIMER is the clock tick, MSG_DELAY_TIMER shows a new target, MSG_REACTION_TIMER
		 * ends the reaction window, MSG_REACTION_TIMER_CLOCK ends the last chance without a tap, and
		 * MSG_HIDING_TIMER ends a step after a tap.
		 */
		public boolean handleMessage(Message msg) {
			boolean result;

			//game is finished
			if(game_state == GAME_STATE_FINISHED) {
				//no more messages are processed
				result = false;
			}
			else
			if(msg.what == MSG_GAME_TIMER){
				//only timer to increment game time
				is_game_timer_started = true;
				game_time++;
				mHandler.sendEmptyMessageDelayed(MSG_GAME_TIMER, DELAY_GAME_TIMER);

				PrintState();
				result = true;
			}
			else
			if(msg.what == MSG_DELAY_TIMER){

				//show next card only after delay
				game_state = GAME_STATE_WAIT_FOR_REACTION;

				// Removing any duplicate MSG_DELAY_TIMER keeps only one round in flight, for example
				// after a resume scheduled another one.
				if( mHandler.hasMessages(MSG_DELAY_TIMER) ) {
					mHandler.removeMessages(MSG_DELAY_TIMER);
				}

				mHandler.sendEmptyMessageDelayed(MSG_REACTION_TIMER, CalculateReactionTime());
				PrintSteps();
				//begin reaction test
				random_id = mRandom.nextInt(table_size);
				view_show_A.startAnimation(show_A_flip_in);

				//enter state of waiting for a max CalculateReactionTime()

				result = true;
			}
			else
			if(msg.what == MSG_REACTION_TIMER){

				//reaction time is over, last chance to tap
				game_state = GAME_STATE_WAIT_FOR_REACTION_CLOCK;

				if( mHandler.hasMessages(MSG_REACTION_TIMER) ) {
					mHandler.removeMessages(MSG_REACTION_TIMER);
				}

				mHandler.sendEmptyMessageDelayed(MSG_REACTION_TIMER_CLOCK, DELAY_REACTION_TIMER_CLOCK);

				PlayAudio(AUDIO_CLOCK_ID);
				result = true;
			}
			else
			if(msg.what == MSG_REACTION_TIMER_CLOCK){

				//hide card, allow next time
				game_state = GAME_STATE_IDLE;

				if( mHandler.hasMessages(MSG_REACTION_TIMER_CLOCK) ) {
					mHandler.removeMessages(MSG_REACTION_TIMER_CLOCK);
				}

				// A missed round uses up a step just as a tap does, so the game always lasts
				// exactly `steps` targets.
				steps_remaining--;

				//no steps left
				if (steps_remaining <= 0) {
					game_state = GAME_STATE_FINISHED;
					FinishGame();
					result = true;
				} else {
					//change picture to closed state
					mHandler.sendEmptyMessageDelayed(MSG_DELAY_TIMER, DELAY_DELAY_TIMER);
					view_show_A.startAnimation(hide_A_flip_in);
					PlayAudio(AUDIO_TIMEOUT_ID);
					result = true;
				}
			}
			else
			if(msg.what == MSG_HIDING_TIMER) {
				//user has tapped a card
				game_state = GAME_STATE_IDLE;

				if( mHandler.hasMessages(MSG_HIDING_TIMER) ) {
					mHandler.removeMessages(MSG_HIDING_TIMER);
				}

				steps_remaining--;

				//no steps left
				if (steps_remaining <= 0) {
					game_state = GAME_STATE_FINISHED;
					FinishGame();
					result = true;
				} else {
					//change picture to closed state
					mHandler.sendEmptyMessageDelayed(MSG_DELAY_TIMER, DELAY_DELAY_TIMER);
					view_show_A.startAnimation(hide_A_flip_in);
					// The tapped grid card flips back as well, and it returns to state 0 when
					// hide_B_flip_out ends.
					view_show_B.startAnimation(hide_B_flip_in);
					result = true;
				}
			}
			else {
				//invalid message
				log.w(TAG, "MyHandlerCallback: Invalid message");
				result = false;
			}

			return result;
		}
	}
//-----HANDLER FOR CD TIMER AND LOCAL MESSAGES----FINISH------

}
