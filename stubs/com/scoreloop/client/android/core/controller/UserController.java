/*
 * Stand-in for Scoreloop, a game's score server with sign-in and social posts, which no registry
 * serves. It keeps everything in memory for the running app and answers its observers later, on
 * the main looper.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;

public class UserController extends RequestController {

	public UserController(UserControllerObserver observer) {
		super(observer);
	}

	public User getUser() {
		return Session.getCurrentSession().getUser();
	}

	public void loadUser() {
		answer();
	}

	/** Keeps the user's login and address and signs the user in, if the address is name@host.domain. */
	public void submitUser() {
		final User user = getUser();
		String email = user.getEmailAddress();
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			post(() -> ((UserControllerObserver) observer).userControllerDidFailOnInvalidEmailFormat(this));
			return;
		}
		post(() -> {
			user.setAuthenticated(true);
			observer.requestControllerDidReceiveResponse(this);
		});
	}
}
