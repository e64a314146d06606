/*
 * Stand-in for Scoreloop, a game's score server with sign-in and social posts, which no registry
 * serves. It keeps everything in memory for the running app and answers its observers later, on
 * the main looper.
 */
package com.scoreloop.client.android.core.model;

import android.content.Context;

public class Client {

	private final Session session = new Session();

	/** Opens the session that Session.getCurrentSession returns from now on. */
	public Client(Context context, String gameId, String gameSecret, Object observer) {
		Session.currentSession = session;
	}

	public Session getSession() {
		return session;
	}

	public void setGameModes(Range modes) {
		session.getGame().modes = modes;
	}

	public void setGameLevels(Range levels) {
		session.getGame().levels = levels;
	}
}
