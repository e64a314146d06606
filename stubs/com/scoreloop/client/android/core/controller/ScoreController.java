/*
 * Stand-in for Scoreloop, a game's score server with sign-in and social posts, which no registry
 * serves. It keeps everything in memory for the running app and answers its observers later, on
 * the main looper.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.Session;

import java.util.ArrayList;
import java.util.List;

public class ScoreController extends RequestController {

	/** Every submitted score, the highest result first; a tie goes below the earlier score. */
	static final List<Score> board = new ArrayList<>();

	public ScoreController(RequestControllerObserver observer) {
		super(observer);
	}

	public void submitScore(final Score score) {
		post(() -> {
			score.setUser(Session.getCurrentSession().getUser());
			int rank = 0;
			while (rank < board.size() && board.get(rank).getResult() >= score.getResult()) rank++;
			board.add(rank, score);
			observer.requestControllerDidReceiveResponse(this);
		});
	}
}
