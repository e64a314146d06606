/*
 * Stand-in for Scoreloop, a game's score server with sign-in and social posts, which no registry
 * serves. It keeps everything in memory for the running app and answers its observers later, on
 * the main looper.
 */
package com.scoreloop.client.android.core.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SocialProvider {

	public static final String TWITTER_IDENTIFIER = "com.twitter.v1";
	private static final Map<String, SocialProvider> providers = new HashMap<>();
	static {
		for (String identifier : new String[] { "com.facebook.v1", "com.myspace.v1", TWITTER_IDENTIFIER }) {
			providers.put(identifier, new SocialProvider(identifier));
		}
	}

	private final String identifier;
	private final Set<User> connectedUsers = new HashSet<>();

	private SocialProvider(String identifier) {
		this.identifier = identifier;
	}

	/** The provider for one of the three identifiers, or null. */
	public static SocialProvider getSocialProviderForIdentifier(String identifier) {
		return providers.get(identifier);
	}

	public String getIdentifier() {
		return identifier;
	}

	public boolean isUserConnected(User user) {
		return connectedUsers.contains(user);
	}

	public void connect(User user) {
		connectedUsers.add(user);
	}
}
