/*
 * Stand-in for Scoreloop, a game's score server with sign-in and social posts, which no registry
 * serves. It keeps everything in memory for the running app and answers its observers later, on
 * the main looper.
 */
package com.scoreloop.client.android.core.controller;

import android.os.Handler;
import android.os.Looper;

public abstract class RequestController {

	final RequestControllerObserver observer;

	RequestController(RequestControllerObserver observer) {
		this.observer = observer;
	}

	/** Every answer reaches its observer later, never inside the call that asked for it. */
	static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}

	void answer() {
		post(() -> observer.requestControllerDidReceiveResponse(this));
	}
}
