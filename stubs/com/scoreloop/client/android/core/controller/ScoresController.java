/*
 * Stand-in for Scoreloop, a game's score server with sign-in and social posts, which no registry
 * serves. It keeps everything in memory for the running app and answers its observers later, on
 * the main looper.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Range;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.User;

import java.util.ArrayList;
import java.util.List;

/** Pages through ScoreController's list, ten scores a range. */
public class ScoresController extends RequestController {

	private static final int RANGE_LENGTH = 10;
	private Range range = new Range(0, 0);
	private List<Score> scores = new ArrayList<>();

	public ScoresController(RequestControllerObserver observer) {
		super(observer);
	}

	public Range getRange() {
		return range;
	}

	public List<Score> getScores() {
		return scores;
	}

	public boolean hasPreviousRange() {
		return range.getLocation() > 0;
	}

	public boolean hasNextRange() {
		return range.getLocation() + RANGE_LENGTH < ScoreController.board.size();
	}

	public void loadRangeAtRank(int rank) {
		loadRange(rank - 1);
	}

	public void loadPreviousRange() {
		loadRange(Math.max(0, range.getLocation() - RANGE_LENGTH));
	}

	public void loadNextRange() {
		loadRange(range.getLocation() + RANGE_LENGTH);
	}

	/** Loads the range that holds the user's best score, or the first range if the user has none. */
	public void loadRangeForUser(User user) {
		int best = 0;
		while (best < ScoreController.board.size() && ScoreController.board.get(best).getUser() != user) best++;
		loadRange(best < ScoreController.board.size() ? best - best % RANGE_LENGTH : 0);
	}

	private void loadRange(final int location) {
		post(() -> {
			List<Score> board = ScoreController.board;
			int end = Math.min(board.size(), location + RANGE_LENGTH);
			scores = new ArrayList<>(board.subList(Math.min(location, end), end));
			range = new Range(location, scores.size());
			observer.requestControllerDidReceiveResponse(this);
		});
	}
}
