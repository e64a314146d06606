/*
 * Stand-in for Scoreloop, a game's score server with sign-in and social posts, which no registry
 * serves. It keeps everything in memory for the running app and answers its observers later, on
 * the main looper.
 */
package com.scoreloop.client.android.core.model;

/** length items from location on, counted from 0. */
public class Range {

	private final int location;

	public Range(int location, int length) {
		this.location = location;
	}

	public int getLocation() {
		return location;
	}
}
