/*
 * Stand-in for Scoreloop, a game's score server with sign-in and social posts, which no registry
 * serves. It keeps everything in memory for the running app and answers its observers later, on
 * the main looper.
 */
package com.scoreloop.client.android.core.controller;

public interface UserControllerObserver extends RequestControllerObserver {
	void userControllerDidFailOnEmailAlreadyTaken(UserController controller);

	void userControllerDidFailOnInvalidEmailFormat(UserController controller);

	void userControllerDidFailOnUsernameAlreadyTaken(UserController controller);
}
