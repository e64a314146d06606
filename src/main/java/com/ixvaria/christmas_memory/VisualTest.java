/*
 * Runs a pair-matching card game on a GridView. NewGame builds a shuffled deck of paired ids, and
 * each grid tap advances a small state machine: pregame, idle, first card shown, second shown,
 * waiting to hide, finished. Each flip is an in animation followed by an out animation, and their
 * end callbacks swap the card's image level and check for a pair. A Handler carries two delayed
 * messages, a repeating game tick and a mismatch flip-back delay; the pause button and onStop
 * cancel them, and resume or restore schedules them again. onPause writes a game in progress to
 * transient preferences, onStop marks it resumable, and the next onStart reads it back and clears
 * the backup. After the last pair the score is computed from table size, steps and seconds, and a
 * winner or high-score dialogue is shown.
 */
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

public class VisualTest extends GameBase implements Animation.AnimationListener,
	DialogInterface.OnDismissListener,DialogInterface.OnCancelListener,
	AdapterView.OnItemClickListener,View.OnClickListener {
	private final static String TAG = "Memory.VisualTest";

	/**
	 * One entry per grid position, holding a pair id in card_id and a CARD_STATE_* value in
	 * card_state; after NewGame each id occurs on exactly two positions.
	 */
	private Cards[] cards;
	private GridView gridview;
	private Button pause_button;
	private Intent i;
	/* -------- memory game related variables -------- */
	private int game_state, clicked, card_pairs_remaining;
	/**
	 * Face-set index; CalculateCardFgId multiplies it by 8 to pick the block of face levels.
	 */
	private int card_fg_set;
	/**
	 * Image level shown for a card back; it is used directly as the level, not offset like the
	 * face levels.
	 */
	private int card_bg_set;
	/**
	 * Number of grid positions, always twice the pair count; it sizes cards, the adapter count and
	 * the stored state string.
	 */
	private int table_size;
	/**
	 * Grid positions of the first and second card turned face up in the current turn.
	 */
	private int card_show_A, card_show_B;
	/**
	 * Positions of the pair being flipped back, kept apart from the show pair so a new turn can
	 * start while the old pair is still animating.
	 */
	private int card_hide_A, card_hide_B;
	/**
	 * Set by the first tap or by a restore; the pause dialogue's resume reschedules the game tick
	 * only while it is true.
	 */
	private boolean is_game_timer_started;
	/**
	 * True while a flip-back message is pending or must be reposted by resume or restore.
	 */
	private boolean is_flipback_timer_started;
	/**
	 * Set by the pause button, cleared by resume; while true RestoreGame posts no timer messages.
	 */
	private boolean is_paused;
	/**
	 * start_mode chooses between RestoreGame and NewGame in onStart; steps counts card turns, one
	 * per tap that flips a card.
	 */
	private int start_mode, steps;
	/**
	 * Elapsed seconds, raised by one on each game tick and by one on each press of the pause
	 * button.
	 */
	private long game_time;

	/* -------- animation variables -------- */
	private ImageView view_show_A, view_show_B, view_hide_A, view_hide_B;
	/**
	 * Every flip role has its own Animation instances, so onAnimationEnd can tell which card and
	 * which half of the flip ended from the object alone.
	 */
	private Animation show_A_flip_in, show_A_flip_out;
	private Animation show_B_flip_in, show_B_flip_out;
	private Animation hide_A_flip_in, hide_A_flip_out;
	private Animation hide_B_flip_in, hide_B_flip_out;

	/* -------- win dialogue related variables -------- */
	private TextView dlg_win_score, dlg_hs_score, dlg_hs_rank;
	private TextView dlg_win_time, dlg_hs_time;
	private TextView dlg_win_pairs, dlg_hs_pairs;
	private TextView dlg_win_steps, dlg_hs_steps;

	private TextView time_text, steps_text;
	/**
	 * Backup of an interrupted game; it is written by StoreGame, read by RestoreGame, and cleared
	 * in onStart.
	 */
	private SharedPreferences transient_data;
	/**
	 * Its callback handles both timer messages on the main thread, so they never run at the same
	 * time as clicks or animation callbacks.
	 */
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.v(TAG, "onCreate START");
		super.onCreate(savedInstanceState);

		/* -------------- load content layout -------------- */
		setContentView(R.layout.grid_table);

		layout = (RelativeLayout) findViewById(R.id.grid_table_layout);

		/* ------ initialize GridView appearance and behavior ------ */
		gridview = (GridView) findViewById(R.id.gridview);
		// The adapter builds its views from cards and table_size, which are not set until onStart,
		// so it stays empty until then.
		gridview.setAdapter(new ImageAdapter(this));
		gridview.setOnItemClickListener(this);

		/* -------- bind flipping animations to local variables -------- */
		show_A_flip_in = AnimationUtils.loadAnimation(this, R.anim.show_flip_in);
		show_B_flip_in = AnimationUtils.loadAnimation(this, R.anim.show_flip_in);
		hide_A_flip_in = AnimationUtils.loadAnimation(this, R.anim.hide_flip_in);
		hide_B_flip_in = AnimationUtils.loadAnimation(this, R.anim.hide_flip_in);
		show_A_flip_out = AnimationUtils.loadAnimation(this, R.anim.show_flip_out);
		show_B_flip_out = AnimationUtils.loadAnimation(this, R.anim.show_flip_out);
		hide_A_flip_out = AnimationUtils.loadAnimation(this, R.anim.hide_flip_out);
		hide_B_flip_out = AnimationUtils.loadAnimation(this, R.anim.hide_flip_out);

		/* -------- register callback functions on animation finish -------- */
		show_A_flip_in.setAnimationListener(this);
		show_B_flip_in.setAnimationListener(this);
		hide_A_flip_in.setAnimationListener(this);
		hide_B_flip_in.setAnimationListener(this);

		// The in and out halves of every flip report to onAnimationEnd, which chains the in half
		// to the out half and runs the game logic.
		show_A_flip_out.setAnimationListener(this);
		show_B_flip_out.setAnimationListener(this);
		hide_A_flip_out.setAnimationListener(this);
		hide_B_flip_out.setAnimationListener(this);

		/* -------- game timer and steps -------- */
		time_text = (TextView) findViewById(R.id.seconds);
		steps_text = (TextView) findViewById(R.id.steps);

		/* -------- game timer and anti flipping delay -------- */
		mHandler = new Handler(new MyHandlerCallback());

		/* -------- pause button -------- */
		pause_button = (Button) findViewById(R.id.button_pause);
		// The pause button stays disabled until the first tap or a successful restore.
		pause_button.setOnClickListener(this);

		/* -------- is new game or restored game -------- */
		start_mode = getIntent().getBooleanExtra(KEY_HAS_RESUMED_GAME, false) ? START_MODE_RESUME_GAME : START_MODE_NEW_GAME;

		log.v(TAG, "onCreate END");
	}

	@Override
	protected void onStart() {
		log.v(TAG, "onStart START");
		super.onStart();

		/* -------- load transient backups -------- */
		transient_data = getSharedPreferences(TRANSIENT_DATA_VISUAL, Context.MODE_PRIVATE);

		/* -------- start or resume game -------- */
		if (start_mode == START_MODE_RESUME_GAME) {
			if (RestoreGame()) {
				log.v(TAG, "onStart: restored successfully");
			} else {
				log.v(TAG, "onStart: restore failed, starting new game");
				NewGame();
			}
		} else {
			log.v(TAG, "onStart: starting new game");
			NewGame();
		}
		// Reset so that a later onStart starts a new game unless onStop marks this one resumable
		// again.
		start_mode = START_MODE_NEW_GAME;

		/* -------- initialise grid-table, including gridview -------- */
		ImageAdapter adapter = (ImageAdapter) gridview.getAdapter();
		// This must run after NewGame or RestoreGame, because it sizes the views from table_size
		// and sets each image from the card states.
		adapter.initialise();

		/* -------- clean transient back ups -------- */
		SharedPreferences.Editor editor = transient_data.edit();
		// The backup is cleared once read, so a later restore finds no state string and falls back
		// to a new game unless onPause stores again.
		editor.clear();
		editor.commit();

		/* ------ show time and steps ------ */
		PrintTime(game_time);
		PrintSteps(steps);
		PrintState();

		log.v(TAG, "onStart END");
	}

	@Override
	protected void onResume() {
		log.v(TAG, "onResume START");
		super.onResume();
		log.v(TAG, "onResume END");
	}

	@Override
	protected void onPause() {
		log.v(TAG, "onPause START");
		super.onPause();

		// A game is stored only once the first tap has moved it out of pregame and only while it
		// is not finished.
		if ((game_state != GAME_STATE_FINISHED) && (game_state != GAME_STATE_PREGAME)) {
			/* -------- store game state to resume later -------- */
			log.v(TAG, "onPause: store gamestate");
			// onPause always runs before onStop, so the backup is in place by the time onStop
			// marks the game for resume.
			StoreGame();
		}

		log.v(TAG, "onPause END");
	}

	@Override
	protected void onStop() {
		log.v(TAG, "onStop START");
		super.onStop();

		/* -------- stop timers; onStart restores the game that onPause stored -------- */
		mHandler.removeMessages(MSG_GAME_TIMER);
		// Queued ticks are dropped here; a restore later posts them again with their full delays.
		mHandler.removeMessages(MSG_FLIPBACK_TIMER);
		if ((game_state != GAME_STATE_FINISHED) && (game_state != GAME_STATE_PREGAME)) {
			// Tells the next onStart to read back what onPause just stored.
			start_mode = START_MODE_RESUME_GAME;
		}
		log.v(TAG, "onStop END");
	}

	@Override
	protected void onDestroy() {
		log.v(TAG, "onDestroy START");
		super.onDestroy();
		log.v(TAG, "onDestroy END");
	}

	/* ---------------------------------------------------------------------- */
	/* ---------------------------- My functions ---------------------------- */
	/* ---------------------------------------------------------------------- */
	/* -------- back up state of the game -------- */
	protected void StoreGame() {
		// Two chars per card, the id and then the state; with 8 pairs the array holds 32 chars.
		char [] data = new char[table_size * 2];
		SharedPreferences.Editor editor_t;

		log.v(TAG, "StoreGame START");

		/* -------- backup grid-table -------- */
		editor_t = transient_data.edit();
		editor_t.clear();
		// Stores the pair count, not table_size, which matches how RestoreGame and NewGame read
		// this key.
		editor_t.putInt(KEY_CARD_PAIRS_NUM, table_size / 2);
		editor_t.putInt(KEY_CARD_FG_ID, card_fg_set);
		editor_t.putInt(KEY_CARD_BG_ID, card_bg_set);
		for (int i = 0; i < table_size; i++) {
			// Ids and states are small ints kept as char code units, so the array can be saved as
			// one preference string.
			data[i * 2 + 0] = (char)cards[i].card_id;
			data[i * 2 + 1] = (char)cards[i].card_state;
		}
		editor_t.putString(KEY_CARD_STATE_ARRAY, String.copyValueOf(data));
		editor_t.putInt(KEY_GAME_STATE, game_state);
		editor_t.putInt(KEY_STEPS, steps);
		editor_t.putLong(KEY_GAME_TIME, game_time);
		// commit writes synchronously, so the backup is on disk before the activity can be
		// stopped.
		editor_t.commit();

		/* -------- set resumable flags -------- */
		SharedPreferences.Editor editor_p = persistent_data.edit();
		// Marks in persistent preferences that a resumable game of this type exists.
		editor_p.putBoolean(KEY_HAS_RESUMED_GAME, true);
		editor_p.putInt(KEY_RESUMED_GAME_TYPE, INTENT_REQ_VISUAL_TEST);
		editor_p.commit();

		log.v(TAG, "StoreGame END");
	}

	protected boolean RestoreGame() {
		// has_show_A and has_show_B record whether a SHOWED_A or SHOWED_B card has already been
		// seen, so a second one can be rejected.
		Boolean has_show_A = false;
		Boolean has_show_B = false;
		int i, card_state;
		String byte_string;

		log.v(TAG, "RestoreGame START");

		/* -------- restore grid-table -------- */
		table_size = 2 * transient_data.getInt(KEY_CARD_PAIRS_NUM, 8);
		card_fg_set = transient_data.getInt(KEY_CARD_FG_ID, 0);
		card_bg_set = transient_data.getInt(KEY_CARD_BG_ID, 0);
		byte_string = transient_data.getString(KEY_CARD_STATE_ARRAY, null);
		// The length check guards the charAt loop below; for 8 pairs the string must be exactly 32
		// chars.
		if ((byte_string == null) || (byte_string.length() != table_size * 2)) {
			return false;
		}
		cards = new Cards[table_size];
		// Starts at the card count and loses one per completed card, then is halved below; for
		// example 16 cards with 4 completed give 12, and then 6 pairs remaining.
		card_pairs_remaining = table_size;
		for (i = 0; i < table_size; i++) {
			cards[i] = new Cards();
			cards[i].card_id = byte_string.charAt(i * 2);
			card_state = byte_string.charAt(i * 2 + 1);
			// Any state below HIDDEN or above COMPLETED rejects the whole restore, and onStart
			// then starts a new game.
			if ((card_state < CARD_STATE_HIDDEN) || (card_state > CARD_STATE_COMPLETED)) {
				log.e(TAG, "Restore: invalid card state");
				return false;
			}
			/* -------- disable any flipping-back animation -------- */
			if ((card_state == CARD_STATE_HIDING_A) || (card_state == CARD_STATE_HIDING_B)) {
				// The flip-back animation is not replayed on the new views, so a card that was
				// being hidden is restored as already hidden.
				card_state = CARD_STATE_HIDDEN;
			}
			// At most one card may be SHOWED_A; its position becomes card_show_A so the views and
			// the pair check find it again.
			if (card_state == CARD_STATE_SHOWED_A) {
				if (has_show_A) {
					log.e(TAG, "Restore: more showed A");
					return false;
				}
				has_show_A = true;
				card_show_A = i;
			}
			if (card_state == CARD_STATE_SHOWED_B) {
				if (has_show_B) {
					log.e(TAG, "Restore: more showed B");
					return false;
				}
				has_show_B = true;
				card_show_B = i;
			}
			if (card_state == CARD_STATE_COMPLETED) {
				card_pairs_remaining--;
			}
			cards[i].card_state = card_state;
		}
		// Converts the remaining card count into a remaining pair count.
		card_pairs_remaining /= 2;

		/* -------- restore game parameters -------- */
		game_state = transient_data.getInt(KEY_GAME_STATE, GAME_STATE_IDLE);
		// Only states from IDLE to WAIT_FOR_HIDING are accepted; pregame and finished games are
		// never stored by onPause.
		if ((game_state < GAME_STATE_IDLE) || (game_state > GAME_STATE_WAIT_FOR_HIDING)) {
			log.e(TAG, "Restore: invalid game state");
			return false;
		}
		if (game_state == GAME_STATE_SHOW_B) {
			// A game stored during the second card's flip animation resumes as waiting to hide, so
			// the flip-back timer below is restarted for it.
			game_state = GAME_STATE_WAIT_FOR_HIDING;
		}
		steps = transient_data.getInt(KEY_STEPS, 0);
		game_time = transient_data.getLong(KEY_GAME_TIME, 0);

		/* -------- check integrity -------- */
		if (has_show_A && has_show_B && (game_state != GAME_STATE_WAIT_FOR_HIDING)) {
			// The checks below require the face-up cards to agree with the state: two cards need
			// WAIT_FOR_HIDING, one card needs SHOW_A, none needs IDLE, and a B card without an A
			// card is rejected.
			log.e(TAG, "Restore: state mismatch 1");
			return false;
		}
		if (has_show_A && !has_show_B && (game_state != GAME_STATE_SHOW_A)) {
			log.e(TAG, "Restore: state mismatch 2");
			return false;
		}
		if (!has_show_A && !has_show_B && (game_state != GAME_STATE_IDLE)) {
			log.e(TAG, "Restore: state mismatch 3");
			return false;
		}
		if (!has_show_A && has_show_B) {
			log.e(TAG, "Restore: state mismatch 4");
			return false;
		}
		if ((game_state == GAME_STATE_IDLE) && (game_time == 0)) {
			// An idle game with zero seconds elapsed is rejected as well, and onStart then starts
			// a new game instead.
			log.e(TAG, "Restore: state mismatch 5");
			return false;
		}

		/* -------- restart game timer, unless the pause dialogue's resume will -------- */
		is_game_timer_started = true;
		// MSG_GAME_TIMER is the one-second game tick. It reschedules itself in MyHandlerCallback.
		if (!is_paused) mHandler.sendEmptyMessageDelayed(MSG_GAME_TIMER, DELAY_GAME_TIMER);

		// A restored game has already had its first tap, so pausing is allowed at once.
		pause_button.setEnabled(true);

		/* -------- restore flipping delay -------- */
		if (game_state == GAME_STATE_WAIT_FOR_HIDING) {
			// Posting is skipped while paused, but the flag stays set so the pause dialogue's
			// resume reposts the message.
			is_flipback_timer_started = true;
			// MSG_FLIPBACK_TIMER turns an unmatched pair back face down after 2000 ms, so the
			// mismatch delay restarts in full.
			if (!is_paused) mHandler.sendEmptyMessageDelayed(MSG_FLIPBACK_TIMER, DELAY_FLIPBACK_TIMER);
		} else {
			// No flip-back message is pending in any other restored state.
			is_flipback_timer_started = false;
		}

		log.v(TAG, "RestoreGame END");

		return true;
	}

	protected void NewGame() {

		log.v(TAG, "NewGame START");

		/* -------- initialize grid-table -------- */
		card_pairs_remaining = persistent_data.getInt(KEY_CARD_PAIRS_NUM, 8);
		// The face set and back set come from the persistent settings, while a restore reads them
		// from the backup instead.
		card_fg_set = persistent_data.getInt(KEY_CARD_FG_ID, 0);
		card_bg_set = persistent_data.getInt(KEY_CARD_BG_ID, 0);
		// For example, 8 pairs give 16 positions.
		table_size = 2 * card_pairs_remaining;
		cards = new Cards[table_size];
		for (int i = 0; i < table_size; i++) {
			cards[i] = new Cards();
			// Position i gets id i mod pairs, so with 8 pairs the ids run 0 to 7 twice and each id
			// occurs exactly twice.
			cards[i].card_id = i % card_pairs_remaining;
			cards[i].card_state = CARD_STATE_HIDDEN;
		}

		/* -------- randomize cards -------- */
		for (int i = 0; i < table_size - 1; i ++) {
			// Swaps each position with a random later one; for 16 cards, i = 0 picks from 1 to 15,
			// and the last step, i = 14, always picks 15.
			int move_to = (i + 1) + mRandom.nextInt(table_size - i - 1);
			int temp = cards[move_to].card_id;
			cards[move_to].card_id = cards[i].card_id;
			cards[i].card_id = temp;
		}

		/* -------- initialize game parameters -------- */
		game_state = GAME_STATE_PREGAME;
		// A new game starts with zero steps and zero elapsed seconds.
		steps = 0;
		game_time = 0;
		// The timer starts on the first tap, which also moves the state out of pregame.
		is_game_timer_started = false;
		// Pausing is not offered before the first tap.
		pause_button.setEnabled(false);

		log.v(TAG, "NewGame END");
	}

	private void GameFinished() {
		log.v(TAG, "GameFinished START");

		/* -------- stop anti flipping delay -------- */
		mHandler.removeMessages(MSG_FLIPBACK_TIMER);
		// Both timers are stopped before the dialogue is shown, and the finished state also makes
		// the handler ignore any message still queued.
		is_flipback_timer_started = false;

		/* -------- stop timer -------- */
		mHandler.removeMessages(MSG_GAME_TIMER);

		/* -------- calculate scores with divide-by-zero protection -------- */
		if ((steps > 0) && (game_time > 0)) {
			// Score is 1000 times table_size squared, divided by steps times seconds; for 16
			// cards, 20 steps and 40 s this gives 256000 / 800 = 320.
			float score_numerator = 1000.0f * table_size * table_size;
			float score_denominator = ((float) steps) * game_time;
			float score = score_numerator / score_denominator;
			// The cast drops any fraction; zero steps or zero seconds give a score of 0 instead of
			// a division by zero.
			current_score = (int) score;
		} else {
			current_score = 0;
		}

		/* -------- display winner or high score dialogue -------- */
		if (AddNewScore(current_score, 0, card_fg_set)) {
			// A true result from AddNewScore shows the high-score dialogue; otherwise the plain
			// winner dialogue is shown.
			showDialogSafe(DIALOG_HIGH_SCORE_ID);
		} else {
			showDialogSafe(DIALOG_WINNER_ID);
		}
		log.v(TAG, "GameFinished END");
	}

	protected int CalculateCardFgId(int position) {
		// The face level is the set times 8, plus 5, plus the pair id; for set 1 and id 3 this
		// gives 8 + 5 + 3 = 16.
		return (card_fg_set * 8) + 5 + cards[position].card_id;
	}

	/* -------- display current steps in screen -------- */
	private void PrintSteps(int steps) {
		// Built from a localised label followed by the count.
		steps_text.setText(getResources().getString(R.string.steps) + " " + steps);
	}

	/* -------- display game time in screen -------- */
	private void PrintTime(long time) {
		// The seconds value is shown with an " s" suffix.
		time_text.setText(getResources().getString(R.string.elapsed_time) + " " + time + " s");
	}

	/* -------- print game state for debug -------- */
	private void PrintState() {
		// Indexes cards with clicked and the show and hide positions, which start at 0, so cards
		// must hold at least one entry.
		log.v(TAG,
			"state:" + game_state +
			" rem:" + card_pairs_remaining +
			" Tg:" + is_game_timer_started +
			" Tf:" + is_flipback_timer_started +
			" click:" + clicked + "(" + cards[clicked].card_state + ")" +
			"\nsa:" + card_show_A + "(" + cards[card_show_A].card_state + ")" +
			" sb:" + card_show_B + "(" + cards[card_show_B].card_state + ")" +
			" ha:" + card_hide_A + "(" + cards[card_hide_A].card_state + ")" +
			" hb:" + card_hide_B + "(" + cards[card_hide_B].card_state + ")");
	}

	/* ---------------------------------------------------------------------- */
	/* ------------------------ Dialog functions ---------------------------- */
	/* ---------------------------------------------------------------------- */

	@Override
	protected Dialog onCreateDialog(int id) {
		// The base class may build some dialogues itself; only the ids it leaves null are built
		// here.
		Dialog dialog = super.onCreateDialog(id);

		if (dialog == null) {
			AlertDialog.Builder builder;

		switch (id) {
		case DIALOG_PAUSED_ID:
			/* -------- pause dialogue -------- */
			builder = new AlertDialog.Builder(this);
			// The pause dialogue cannot be cancelled, so only its three buttons close it.
			builder.setTitle(R.string.paused)
				.setCancelable(false)
				.setIcon(R.drawable.icon_low_res)
				.setPositiveButton(R.string.resume, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						PlayAudio(AUDIO_BUTTON_CLICK_ID);
						// Resume reposts each timer that was running with its full delay, so a
						// partly run flip-back delay starts over.
						is_paused = false;
						if (is_game_timer_started) {
							mHandler.sendEmptyMessageDelayed(MSG_GAME_TIMER, DELAY_GAME_TIMER);
						}
						if (is_flipback_timer_started) {
							mHandler.sendEmptyMessageDelayed(MSG_FLIPBACK_TIMER, DELAY_FLIPBACK_TIMER);
						}
						// The dialogue is cancelled only after the timers are reposted.
						dialog.cancel();
					}
				})
				.setNeutralButton(R.string.restart, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						log.v(TAG, "onClick restart");
						PlayAudio(AUDIO_BUTTON_CLICK_ID);
						dialog.cancel();
						// The result code lets the caller start a new game; the finished state
						// keeps onPause from storing this one.
						setResult(INTENT_RES_RESTART);
						// GAME_STATE_FINISHED keeps onPause from storing a game that the user chose to leave.
						game_state = GAME_STATE_FINISHED;
						finish();
					}
				})
				.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						log.v(TAG, "onClick exit");
						PlayAudio(AUDIO_BUTTON_CLICK_ID);
						dialog.cancel();
						// Exit returns RESULT_OK and also marks the game finished, so onPause
						// stores nothing.
						setResult(RESULT_OK);
						game_state = GAME_STATE_FINISHED;
						finish();
					}
				});
			dialog = builder.create();
			break;

		case DIALOG_WINNER_ID:
			/* -------- winner dialogue -------- */
			LayoutInflater inflater = getLayoutInflater();
			// The inflated TextViews are kept in fields so onPrepareDialog can refill them each
			// time the dialogue is shown.
			View layout = inflater.inflate(R.layout.dialogue_winner,
				(ViewGroup) findViewById(R.id.winner_layout_root));

			dlg_win_score = (TextView) layout.findViewById(R.id.current_score_value);
			dlg_win_time = (TextView) layout.findViewById(R.id.time_value);
			dlg_win_pairs = (TextView) layout.findViewById(R.id.pairs_value);
			dlg_win_steps = (TextView) layout.findViewById(R.id.steps_value);

			/* -------- open leaderboard -------- */
			i = new Intent(this, LeaderboardPage.class);

			/* -------- set and show winner dialogue -------- */
			builder = new AlertDialog.Builder(this);
			// The winner dialogue also cannot be cancelled, so the player leaves it only through
			// its buttons.
			builder.setView(layout);
			builder.setTitle(R.string.congratulation).setIcon(R.drawable.icon_low_res)
				.setCancelable(false)
				.setPositiveButton(R.string.play_again, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						log.v(TAG, "onClick play_again");
						PlayAudio(AUDIO_BUTTON_CLICK_ID);
						dialog.cancel();
						setResult(INTENT_RES_RESTART);
						finish();
					}
				})
				.setNeutralButton(R.string.scores, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						log.v(TAG, "onClick scores");
						PlayAudio(AUDIO_BUTTON_CLICK_ID);
						// The scores button leaves this dialogue open and opens the leaderboard
						// for a result; onActivityResult then ends this activity.
						i.putExtra(INTENT_PARAM_KEY_VIEW_TYPE, INTENT_PARAM_VIEW_TYPE_LOCAL);
						startActivityForResult(i, INTENT_REQ_VISUAL_TEST);
					}
				})
				.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						log.v(TAG, "onClick exit");
						PlayAudio(AUDIO_BUTTON_CLICK_ID);
						dialog.cancel();
						setResult(RESULT_OK);
						finish();
					}
				});
			// Play again and exit finish the activity with RESULT_OK or INTENT_RES_RESTART and do
			// not change game_state, which is already finished.
			dialog = builder.create();
			break;

		case DIALOG_HIGH_SCORE_ID:
			/* -------- high-score dialogue -------- */
			inflater = getLayoutInflater();
			layout = inflater.inflate(R.layout.dialogue_high_score,
				(ViewGroup) findViewById(R.id.high_score_layout_root));

			dlg_hs_score = (TextView) layout.findViewById(R.id.new_high_score_value);
			dlg_hs_rank = (TextView) layout.findViewById(R.id.score_rank_value);
			dlg_hs_time = (TextView) layout.findViewById(R.id.time_value2);
			dlg_hs_pairs = (TextView) layout.findViewById(R.id.pairs_value2);
			dlg_hs_steps = (TextView) layout.findViewById(R.id.steps_value2);

			/* -------- open leaderboard -------- */
			i = new Intent(this, LeaderboardPage.class);

			/* -------- set and show high-score dialogue -------- */
			builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setTitle(R.string.congratulation).setIcon(R.drawable.icon_low_res)
				.setCancelable(false)
				.setPositiveButton(R.string.play_again, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						log.v(TAG, "onClick play_again");
						PlayAudio(AUDIO_BUTTON_CLICK_ID);
						dialog.cancel();
						setResult(INTENT_RES_RESTART);
						finish();
					}
				})
				.setNeutralButton(R.string.scores, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						log.v(TAG, "onClick scores");
						PlayAudio(AUDIO_BUTTON_CLICK_ID);
						i.putExtra(INTENT_PARAM_KEY_VIEW_TYPE, INTENT_PARAM_VIEW_TYPE_LOCAL);
						startActivityForResult(i, INTENT_REQ_VISUAL_TEST);
					}
				})
				.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						log.v(TAG, "onClick exit");
						PlayAudio(AUDIO_BUTTON_CLICK_ID);
						dialog.cancel();
						setResult(RESULT_OK);
						finish();
					}
				});
			dialog = builder.create();

			// Only the high-score dialogue gets these listeners, and they only log.
			dialog.setOnCancelListener(this);
			dialog.setOnDismissListener(this);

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
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_PAUSED_ID:
			break;

		case DIALOG_WINNER_ID:
			// Runs on every showing, so a cached dialogue always shows the figures of the game
			// just finished.
			dlg_win_score.setText("" + current_score);
			dlg_win_time.setText(game_time + "s");
			dlg_win_pairs.setText("" + table_size / 2);
			dlg_win_steps.setText("" + steps);
			PlayAudio(AUDIO_APPLAUSE_ID);
			break;

		case DIALOG_HIGH_SCORE_ID:
			dlg_hs_score.setText("" + current_score);
			// score_position is shown plus one, so position 0 appears as rank #1.
			dlg_hs_rank.setText("#" + (score_position + 1));
			dlg_hs_time.setText(game_time + "s");
			dlg_hs_pairs.setText("" + table_size / 2);
			dlg_hs_steps.setText("" + steps);
			PlayAudio(AUDIO_CHEERING_ID);
			break;

		default:
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		log.v(TAG, "onCancel");
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		log.v(TAG, "onDismiss");
	}

	@Override
	public void onClick(View v) {
		// The pause button handler adds one second to game_time, shows it, and then freezes both
		// timers.
		PlayAudio(AUDIO_BUTTON_CLICK_ID);
		PrintTime(++game_time);
		// Removing the queued messages stops the clock and the flip-back; the pause dialogue's
		// resume reposts them from the flags.
		mHandler.removeMessages(MSG_GAME_TIMER);
		mHandler.removeMessages(MSG_FLIPBACK_TIMER);
		// RestoreGame also reads this, so a restore that happens while paused leaves the timers
		// for resume to start.
		is_paused = true;
		showDialogSafe(DIALOG_PAUSED_ID);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// clicked is only read by PrintState for logging.
		clicked = position;
		/* -------- start timer on the first click -------- */
		if (!is_game_timer_started) {
			// The first tap of a game starts the clock and turns pregame into idle, so this same
			// tap can turn the first card.
			is_game_timer_started = true;
			mHandler.sendEmptyMessageDelayed(MSG_GAME_TIMER, DELAY_GAME_TIMER);
			pause_button.setEnabled(true);
			game_state = GAME_STATE_IDLE;
		}

		/* -------- game logic -------- */
		if ((game_state == GAME_STATE_IDLE) && (cards[position].card_state == CARD_STATE_HIDDEN)) {
			// Only a hidden card can be turned; taps on shown, completed or hiding cards, and any
			// tap in SHOW_B while the second flip is animating, change nothing.
			game_state = GAME_STATE_SHOW_A;
			cards[position].card_state = CARD_STATE_SHOWED_A;
			card_show_A = position;
			view_show_A = (ImageView) v.findViewById(R.id.card_view);
			v.startAnimation(show_A_flip_in);
			PrintSteps(++steps);
		} else if ((game_state == GAME_STATE_SHOW_A) && (cards[position].card_state == CARD_STATE_HIDDEN)) {
			// The pair is checked only when this card's out animation ends, in onAnimationEnd.
			game_state = GAME_STATE_SHOW_B;
			cards[position].card_state = CARD_STATE_SHOWED_B;
			card_show_B = position;
			view_show_B = (ImageView) v.findViewById(R.id.card_view);
			v.startAnimation(show_B_flip_in);
			PrintSteps(++steps);
		} else if ((game_state == GAME_STATE_WAIT_FOR_HIDING) && (cards[position].card_state == CARD_STATE_HIDDEN)) {
			/* -------- flip pair on delay -------- */
			game_state = GAME_STATE_SHOW_A;
			// A tap during the mismatch delay does not wait for it; the tapped card becomes the
			// new first card and the old pair is flipped back now.
			cards[position].card_state = CARD_STATE_SHOWED_A;
			/* -------- flip pair immediately -------- */
			card_hide_A = card_show_A;
			// The old show pair moves into the hide slots before card_show_A is overwritten.
			card_hide_B = card_show_B;
			view_hide_A = view_show_A;
			view_hide_B = view_show_B;
			card_show_A = position;
			
			/* -------- unpair flipping immediately if it is not done -------- */
			if ((cards[card_hide_A].card_state == CARD_STATE_SHOWED_A) &&
				(cards[card_hide_B].card_state == CARD_STATE_SHOWED_B)) {
				// The old pair is flipped back with animation while both cards are still face up;
				// otherwise the else branch marks them hidden without any animation.
				cards[card_hide_A].card_state = CARD_STATE_HIDING_A;
				cards[card_hide_B].card_state = CARD_STATE_HIDING_B;
				view_hide_A.startAnimation(hide_A_flip_in);
				view_hide_B.startAnimation(hide_B_flip_in);
			} else {
				cards[card_hide_A].card_state = CARD_STATE_HIDDEN;
				cards[card_hide_B].card_state = CARD_STATE_HIDDEN;
			}
			/* -------- stop flipping delay -------- */
			mHandler.removeMessages(MSG_FLIPBACK_TIMER);
			// Cancels the pending flip-back, since the pair it would hide has just been handled.
			is_flipback_timer_started = false;
			/* -------- show item clicked -------- */
			view_show_A = (ImageView) v.findViewById(R.id.card_view);
			v.startAnimation(show_A_flip_in);
			// Each card turned counts as one step, so a turn of two cards adds two.
			PrintSteps(++steps);
		}
		PrintState();
	}

	/* ---------------------------------------------------------------------- */
	/* ------------------------ Animation listener -------------------------- */
	/* ---------------------------------------------------------------------- */

	@Override
	public void onAnimationEnd(Animation animation) {
		// Callbacks are matched by object identity; the in half ends at the flip's midpoint, where
		// the image is swapped before the out half plays.
		if (animation.equals(show_A_flip_in)) {
			/* -------- show A animate "in" finished -------- */
			view_show_A.setImageLevel(CalculateCardFgId(card_show_A));
			// The face level is set while the card is edge-on, so the out half reveals the face.
			view_show_A.startAnimation(show_A_flip_out);
		} else if (animation.equals(show_B_flip_in)) {
			/* -------- show B animate "in" finished -------- */
			view_show_B.setImageLevel(CalculateCardFgId(card_show_B));
			view_show_B.startAnimation(show_B_flip_out);
		} else if (animation.equals(hide_A_flip_in)) {
			/* -------- hide A animate "in" finished -------- */
			view_hide_A.setImageLevel(card_bg_set);
			// The card back is set at the midpoint of the flip-back, just as the face is set when
			// turning a card up.
			view_hide_A.startAnimation(hide_A_flip_out);
		} else if (animation.equals(hide_B_flip_in)) {
			/* -------- hide B animate "in" finished -------- */
			view_hide_B.setImageLevel(card_bg_set);
			view_hide_B.startAnimation(hide_B_flip_out);
		} else if (animation.equals(show_A_flip_out)) {
			/* -------- show A animate "out" finished -------- */
		} else if (animation.equals(show_B_flip_out)) {
			/* -------- show B animate "out" finished -------- */
			/* -------- check pair here -------- */
			if (cards[card_show_A].card_id == cards[card_show_B].card_id) {
				/* -------- pair up -------- */
				game_state = GAME_STATE_IDLE;
				// Pair matched: both cards stay face up for good and the game returns to idle for
				// the next turn.
				cards[card_show_A].card_state = CARD_STATE_COMPLETED;
				cards[card_show_B].card_state = CARD_STATE_COMPLETED;
				// The counter reaches zero when the last pair is matched.
				--card_pairs_remaining;

				/* -------- game finished? -------- */
				if (card_pairs_remaining <= 0) {
					// GAME_STATE_FINISHED makes MyHandlerCallback ignore any messages still queued and makes
					// onPause skip storing.
					game_state = GAME_STATE_FINISHED;
					// The game is marked finished before GameFinished runs, so onPause skips
					// storing and the handler ignores queued messages.
					GameFinished();
				}

				/* -------- pair up message -------- */
				if (enabledVibration) {
					// The success pattern plays once, since a repeat index of -1 means no repeat.
					mVibrator.vibrate(pattern_success, -1);
				}
			} else {
				/* -------- unpair, start delay -------- */
				game_state = GAME_STATE_WAIT_FOR_HIDING;
				// Mismatch: the pair stays face up for the delay, and the handler then flips it
				// back unless a tap does so first.
				mHandler.sendEmptyMessageDelayed(MSG_FLIPBACK_TIMER, DELAY_FLIPBACK_TIMER);
				is_flipback_timer_started = true;
			}
		} else if (animation.equals(hide_A_flip_out)) {
			/* -------- hide A animate "out" finished -------- */
			cards[card_hide_A].card_state = CARD_STATE_HIDDEN;
		} else if (animation.equals(hide_B_flip_out)) {
			/* -------- hide B animate "out" finished -------- */
			cards[card_hide_B].card_state = CARD_STATE_HIDDEN;
		} else {
			// Reached for any animation not stored in the eight fields above.
			log.w(TAG, "onAnimationEnd: unhandled onAnimationEnd");
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/* ---------------------------------------------------------------------- */
	/* ------------------------ On Activity Result -------------------------- */
	/* ---------------------------------------------------------------------- */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reached only after the leaderboard opened from a win dialogue closes.
		log.v(TAG, "onActivityResult START");
		// Returning from the leaderboard always ends this activity with INTENT_RES_RESTART, the same
		// code used by play again.
		setResult(INTENT_RES_RESTART);
		finish();
		log.v(TAG, "onActivityResult END");
	}

	/* ---------------------------------------------------------------------- */
	/* ---------------------------------------------------------------------- */
	/* ----------------------------- Classes ------------------------------- */
	/* ---------------------------------------------------------------------- */
	/* ---------------------------------------------------------------------- */

	private class MyHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// Every message is dropped once the game is finished, including ticks still in the
			// queue.
			if (game_state == GAME_STATE_FINISHED) {
				/* -------- game over: ignore messages -------- */
			} else if (msg.what == MSG_FLIPBACK_TIMER) {
				// The flip-back only applies if the state is still GAME_STATE_WAIT_FOR_HIDING. A click
				// may already have moved the game on.
				if (game_state == GAME_STATE_WAIT_FOR_HIDING) {
					/* -------- set A / B as hide A / B -------- */
					game_state = GAME_STATE_IDLE;
					// The show pair moves to the hide slots, so the next turn can use the show
					// slots while this pair animates back.
					card_hide_A = card_show_A;
					card_hide_B = card_show_B;
					view_hide_A = view_show_A;
					view_hide_B = view_show_B;
					cards[card_hide_A].card_state = CARD_STATE_HIDING_A;
					cards[card_hide_B].card_state = CARD_STATE_HIDING_B;
					// The cards become HIDDEN again only when their out animations end, so taps on
					// them are ignored until then.
					is_flipback_timer_started = false;
					view_hide_A.startAnimation(hide_A_flip_in);
					view_hide_B.startAnimation(hide_B_flip_in);
					return true;
				}
			} else if (msg.what == MSG_GAME_TIMER) {
				// The tick reposts itself before updating the display, so the clock keeps running
				// until a removeMessages call or the finished state stops it.
				mHandler.sendEmptyMessageDelayed(MSG_GAME_TIMER, DELAY_GAME_TIMER);
				PrintTime(++game_time);
			}
			// False is also returned for MSG_FLIPBACK_TIMER when nothing was done.
			return false;
		}
	}

	/**
	 * Builds one view per card up front and hands the same views back to the grid, so the
	 * animation code can keep references to them.
	 */
	private class ImageAdapter extends BaseAdapter {
		/**
		 * Lets getView build the views lazily if the grid asks for them before onStart calls
		 * initialise.
		 */
		private boolean initialized = false;
		/**
		 * One prebuilt item view per grid position, indexed like cards.
		 */
		private  View[] grid_items;
		public ImageAdapter(Context c) {
		}

		public int getCount() {
			// Grows or shrinks with table_size, so the grid shows as many items as the current
			// deck.
			return table_size;
		}

		public Object getItem(int position) {
			// No item object is needed, because clicks are handled through the position alone.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rebuilds every view from the current card states, so it must run after cards and
		 * table_size are set.
		 */
		public void initialise() {
			Resources res = getResources();
			LayoutInflater li = getLayoutInflater();
			ImageView iv;

			// A fresh array is built each time, so views from an earlier game or restore are no
			// longer used.
			grid_items = new View[table_size];

			/* -------- initialize cards' images -------- */
			for (int i = 0; i < table_size; i++) {
				// Inflated with no parent, so the grid attaches each view when it lays it out.
				grid_items[i] = li.inflate(R.layout.view_card, null);
				iv = (ImageView) grid_items[i].findViewById(R.id.card_view);
				// Every card uses the same level-list drawable, so face and back are both chosen
				// by image level.
				iv.setImageDrawable(res.getDrawable(R.drawable.card_levels));
				// Hidden cards show the back level and face-up or completed cards show their face
				// level.
				if (cards[i].card_state == CARD_STATE_HIDDEN) {
					iv.setImageLevel(card_bg_set);
				} else if (cards[i].card_state == CARD_STATE_SHOWED_A) {
					// After a restore the new views replace the stale ones, so later flips and
					// flip-backs animate the cards now on screen.
					view_show_A = (ImageView) grid_items[i].findViewById(R.id.card_view);
					iv.setImageLevel(CalculateCardFgId(i));
				} else if (cards[i].card_state == CARD_STATE_SHOWED_B) {
					view_show_B = (ImageView) grid_items[i].findViewById(R.id.card_view);
					iv.setImageLevel(CalculateCardFgId(i));
				} else if (cards[i].card_state == CARD_STATE_COMPLETED) {
					iv.setImageLevel(CalculateCardFgId(i));
				} else {
					// Any other state, which means the hiding states, is drawn as a card back.
					iv.setImageLevel(card_bg_set); /* hidden pairs */
				}
			}
			// Marks the views as built, so getView does not rebuild them on every call.
			initialized = true;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds the views here only if onStart has not already done so.
			if (!initialized) {
				initialise();
			}
			// The prebuilt view for each position is returned, whatever convertView is recycled.
			return grid_items[position];
		}
	}
}
