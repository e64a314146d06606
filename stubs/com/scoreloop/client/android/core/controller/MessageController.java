/*
 * Stand-in for Scoreloop, a game's score server with sign-in and social posts, which no registry
 * serves. It keeps everything in memory for the running app and answers its observers later, on
 * the main looper.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.SocialProvider;
import com.scoreloop.client.android.core.model.User;

import java.util.ArrayList;
import java.util.List;

/** Takes a post to social networks; the stand-in reaches no network and only answers it. */
public class MessageController extends RequestController {

	private Object target;
	private final List<SocialProvider> receivers = new ArrayList<>();
	private String text;

	public MessageController(RequestControllerObserver observer) {
		super(observer);
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	public void addReceiverWithUsers(SocialProvider provider, List<User> users) {
		receivers.add(provider);
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isSubmitAllowed() {
		return target != null && !receivers.isEmpty();
	}

	public void submitMessage() {
		answer();
	}
}
