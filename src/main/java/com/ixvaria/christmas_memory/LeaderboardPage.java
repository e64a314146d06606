/*
 * Fills one list view from either of two sources: the local high-score table, turned into Score
 * objects, or ranges of the global board fetched through a ScoresController. ShowList picks the
 * source from view_type. The local path calls ShowRows at once, while the global path sends a
 * request, and ScoresObserver calls ShowRows when the reply arrives. ShowRows replaces rows and
 * first_rank, which ScoreAdapter reads to bind and number each row.
 */
package com.ixvaria.christmas_memory;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.controller.ScoresController;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * The local top ten and the global list from ScoreLoop. The INTENT_PARAM_KEY_VIEW_TYPE extra picks
 * the list shown first, and a tap on the tab switches lists. The navigation buttons page the global
 * list. A tap on the player's own global score offers to post it.
 */
public class LeaderboardPage extends GameBase implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "Memory.LeaderboardPage";

	/**
	 * Holds one of the two view-type constants. The observer and the item click read it again, so
	 * it must change before ShowList runs.
	 */
	private int view_type;
	/**
	 * Holds the rank printed on row 0; row n shows "#" + (first_rank + n), so 11 and row 2 give
	 * "#13".
	 */
	private int first_rank;
	private List<Score> rows = new ArrayList<Score>();
	private ScoreAdapter adapter;
	private TextView heading;
	private ImageView tab_view;
	private View navigate_buttons;
	private ImageButton button_top, button_prev, button_me, button_next;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.v(TAG, "onCreate START");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_leaderboard);

		layout = (RelativeLayout) findViewById(R.id.page_leaderboard_layout);
		heading = (TextView) findViewById(R.id.heading);
		tab_view = (ImageView) findViewById(R.id.tabview);
		tab_view.setOnClickListener(this);

		navigate_buttons = findViewById(R.id.navigate_buttons);
		button_top = (ImageButton) findViewById(R.id.button_top);
		button_top.setOnClickListener(this);
		button_prev = (ImageButton) findViewById(R.id.button_prev);
		button_prev.setOnClickListener(this);
		button_me = (ImageButton) findViewById(R.id.button_me);
		button_me.setOnClickListener(this);
		button_next = (ImageButton) findViewById(R.id.button_next);
		button_next.setOnClickListener(this);

		adapter = new ScoreAdapter();
		ListView list_view = (ListView) findViewById(R.id.list_view);
		list_view.setAdapter(adapter);
		list_view.setOnItemClickListener(this);

		// Built before ShowList, since the global path sends a request on it at once.
		scoresController = new ScoresController(new ScoresObserver());
		view_type = getIntent().getIntExtra(INTENT_PARAM_KEY_VIEW_TYPE, INTENT_PARAM_VIEW_TYPE_LOCAL);
		ShowList();

		log.v(TAG, "onCreate END");
	}

	private void ShowList() {
		if (view_type == INTENT_PARAM_VIEW_TYPE_LOCAL) {
			tab_view.setImageResource(R.drawable.tab_local2);
			// The local table is shown as one page, so the paging buttons are hidden.
			navigate_buttons.setVisibility(View.GONE);

			// The table is sorted and empty rows hold 0, so its rows above 0 are ranks 1 and on.
			List<Score> local = new ArrayList<Score>();
			for (ScoreItem item : high_scores) {
				if (item.score > 0) {
					// The level travels with the score; the adapter prints level 0 as a normal
					// game and any other level as time rush.
					Score score = new Score(Double.valueOf(item.score), null);
					score.setLevel(item.game_level);
					score.setUser(Session.getCurrentSession().getUser());
					local.add(score);
				}
			}
			ShowRows(local, 1);
		} else {
			tab_view.setImageResource(R.drawable.tab_global);
			navigate_buttons.setVisibility(View.VISIBLE);
			// The global list always opens at rank 1, and the rows already shown stay until the
			// reply arrives.
			LoadRange(button_top);
		}
	}

	/**
	 * Sets the shared rows and first rank, then has the list bind again; an empty list turns the
	 * heading into the no-results text.
	 */
	private void ShowRows(List<Score> scores, int rank) {
		rows = scores;
		first_rank = rank;
		adapter.notifyDataSetChanged();
		heading.setText(scores.isEmpty() ? R.string.sl_no_results_found : R.string.sl_highscores);
	}

	/**
	 * Maps the clicked view to a request by identity, and any view other than top, previous or me
	 * asks for the next range. The progress indicator stays on until an observer callback clears
	 * it.
	 */
	private void LoadRange(View button) {
		if (button.equals(button_top)) {
			scoresController.loadRangeAtRank(1);
		} else if (button.equals(button_prev)) {
			scoresController.loadPreviousRange();
		} else if (button.equals(button_me)) {
			scoresController.loadRangeForUser(Session.getCurrentSession().getUser());
		} else {
			scoresController.loadNextRange();
		}
		setProgressIndicator(true, R.string.sl_loading);
	}

	@Override
	public void onClick(View v) {
		PlayAudio(AUDIO_BUTTON_CLICK_ID);

		if (v.equals(tab_view)) {
			view_type = (view_type == INTENT_PARAM_VIEW_TYPE_LOCAL) ?
					INTENT_PARAM_VIEW_TYPE_GLOBAL : INTENT_PARAM_VIEW_TYPE_LOCAL;
			ShowList();
		} else {
			// Every click that is not on the tab comes from a navigation button.
			LoadRange(v);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Score score = rows.get(position);
		// Only the player's own row in the global list reacts, and other taps play no sound; users
		// are compared by reference.
		if (view_type == INTENT_PARAM_VIEW_TYPE_GLOBAL && score.getUser() == Session.getCurrentSession().getUser()) {
			PlayAudio(AUDIO_BUTTON_CLICK_ID);
			showCommunityDialog(score);
		}
	}

	private class ScoresObserver implements RequestControllerObserver {

		@Override
		public void requestControllerDidFail(RequestController requestController, Exception exception) {
			// A failed request leaves the rows as they were and reports a network error.
			log.e(TAG, "SCORELOOP: SCORES_LOAD_FAILED " + exception);
			setProgressIndicator(false);
			showDialogSafe(DIALOG_ERROR_NETWORK);
		}

		@Override
		public void requestControllerDidReceiveResponse(RequestController requestController) {
			setProgressIndicator(false);
			// A range that arrives after the player switched to the local list is not shown.
			if (view_type != INTENT_PARAM_VIEW_TYPE_GLOBAL) return;

			// The range location counts from 0, so a range at location 10 shows "#11" first.
			ShowRows(scoresController.getScores(), scoresController.getRange().getLocation() + 1);
			// Top and previous share one condition: on the first range neither can move up.
			button_top.setEnabled(scoresController.hasPreviousRange());
			button_prev.setEnabled(scoresController.hasPreviousRange());
			button_next.setEnabled(scoresController.hasNextRange());
			// Every high score was sent to ScoreLoop, so a player with one has a range of his own.
			button_me.setEnabled(high_scores[0].score > 0);
		}
	}

	/**
	 * Reads rows and first_rank at bind time, so ShowRows with notifyDataSetChanged is enough to
	 * refresh.
	 */
	private class ScoreAdapter extends BaseAdapter {

		public int getCount() {
			return rows.size();
		}

		public Object getItem(int position) {
			return rows.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = (convertView != null) ? convertView :
					getLayoutInflater().inflate(R.layout.sl_list_item, parent, false);
			Score score = rows.get(position);
			boolean own = score.getUser() == Session.getCurrentSession().getUser();

			((TextView) row.findViewById(R.id.text0)).setText("#" + (first_rank + position));
			// INVISIBLE keeps the marker's space, unlike GONE, so rows line up whether or not they
			// belong to the player.
			row.findViewById(R.id.image).setVisibility(own ? View.VISIBLE : View.INVISIBLE);
			((TextView) row.findViewById(R.id.text1)).setText(score.getUser().getLogin());
			((TextView) row.findViewById(R.id.text2)).setText(
					score.getResult().intValue() + " " + getString(R.string.points));
			((TextView) row.findViewById(R.id.text3)).setText(
					(score.getLevel() == 0) ? R.string.normal_game : R.string.time_rush);
			return row;
		}
	}
}
