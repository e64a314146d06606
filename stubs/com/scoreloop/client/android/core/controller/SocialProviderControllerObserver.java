/*
 * Stand-in for Scoreloop, a game's score server with sign-in and social posts, which no registry
 * serves. It keeps everything in memory for the running app and answers its observers later, on
 * the main looper.
 */
package com.scoreloop.client.android.core.controller;

public interface SocialProviderControllerObserver {
	void socialProviderControllerDidFail(SocialProviderController socialProviderController, Throwable error);

	void socialProviderControllerDidSucceed(SocialProviderController socialProviderController);

	void socialProviderControllerDidCancel(SocialProviderController socialProviderController);

	void socialProviderControllerDidEnterInvalidCredentials(SocialProviderController socialProviderController);
}
