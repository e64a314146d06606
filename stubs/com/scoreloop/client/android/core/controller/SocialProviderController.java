/*
 * Stand-in for Scoreloop, a game's score server with sign-in and social posts, which no registry
 * serves. It keeps everything in memory for the running app and answers its observers later, on
 * the main looper.
 */
package com.scoreloop.client.android.core.controller;

import android.app.Activity;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.SocialProvider;

public class SocialProviderController {

	private final SocialProvider socialProvider;
	private final SocialProviderControllerObserver observer;

	private SocialProviderController(SocialProvider socialProvider, SocialProviderControllerObserver observer) {
		this.socialProvider = socialProvider;
		this.observer = observer;
	}

	public static SocialProviderController getSocialProviderController(String identifier,
			SocialProviderControllerObserver observer) {
		return new SocialProviderController(SocialProvider.getSocialProviderForIdentifier(identifier), observer);
	}

	public SocialProvider getSocialProvider() {
		return socialProvider;
	}

	/** Connects the session's user to this provider; no sign-in page is shown. */
	public void connect(Activity activity) {
		RequestController.post(() -> {
			socialProvider.connect(Session.getCurrentSession().getUser());
			observer.socialProviderControllerDidSucceed(this);
		});
	}
}
