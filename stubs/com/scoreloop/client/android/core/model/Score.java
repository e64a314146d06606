/*
 * Stand-in for Scoreloop, a game's score server with sign-in and social posts, which no registry
 * serves. It keeps everything in memory for the running app and answers its observers later, on
 * the main looper.
 */
package com.scoreloop.client.android.core.model;

import java.util.Map;

public class Score {

	private final Double result;
	private int mode;
	private int level;
	private User user;

	public Score(Double result, Map<String, Object> context) {
		this.result = result;
	}

	public Double getResult() {
		return result;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
