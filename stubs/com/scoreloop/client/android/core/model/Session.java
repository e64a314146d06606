/*
 * Stand-in for Scoreloop, a game's score server with sign-in and social posts, which no registry
 * serves. It keeps everything in memory for the running app and answers its observers later, on
 * the main looper.
 */
package com.scoreloop.client.android.core.model;

public class Session {

	static Session currentSession;
	private final User user = new User();
	private final Game game = new Game();

	public static Session getCurrentSession() {
		return currentSession;
	}

	public User getUser() {
		return user;
	}

	public Game getGame() {
		return game;
	}

	/** There is no companion app to download here. */
	public String getScoreloopAppDownloadUrl() {
		return null;
	}
}
