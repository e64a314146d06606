package com.ixvaria.christmas_memory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.scoreloop.client.android.core.controller.ScoreController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Drives the app as a player would: it starts the manifest's launcher, opens each screen that a
 * screen starts and hands results back, in Android's order, and lets the clock run.
 */
class Player {
	/**
	 * Top screen first. requests holds each one's request code in the same order.
	 */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private final Deque<Integer> requests = new ArrayDeque<>();
	/** Intents the app sent outside itself, such as the market page. */
	final List<Intent> outside = new ArrayList<>();

	/** Starts the app as a new process would, with a fresh score server. */
	static Player launch() {
		// Clearing the static client and the static board list of ScoreController makes each
		// launch start like a new process with an empty score server.
		GameBase.client = null;
		((List<?>) ReflectionHelpers.getStaticField(ScoreController.class, "board")).clear();
		Context context = RuntimeEnvironment.getApplication();
		Player player = new Player();
		player.open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), -1);
		return player;
	}

	/** The preferences of a player who has run the app before, for a test to change before launch. */
	static SharedPreferences.Editor returningPlayer() {
		// clear() drops any value left by an earlier test before the defaults are written.
		return RuntimeEnvironment.getApplication().getSharedPreferences(GameBase.PERSISTENT_DATA, 0).edit().clear()
				.putInt("PairsNum", 8).putInt("GameSteps", 20).putInt("CardFgId", 0).putInt("CardBgId", 0)
				.putBoolean("SoundEnabledId", true).putBoolean("VibrationEnabledId", true)
				.putBoolean("HasResumed", false).putInt("ResumedGameType", 0)
				.putString("HighScoreList", "0 0 0 false#".repeat(10));
	}

	/** A game saved as the given type (1 Pair find, 2 Time rush), for Continue to bring back. */
	static SharedPreferences.Editor savedGame(int type, String file) {
		// This file is committed here. The caller must commit the editor returned for the saved
		// game.
		returningPlayer().putBoolean("HasResumed", true).putInt("ResumedGameType", type).commit();
		return RuntimeEnvironment.getApplication().getSharedPreferences(file, 0).edit().clear();
	}

	/** Card ids i % ids, all face down, but the one at position, which is in the given state. */
	static String cards(int count, int ids, int position, int state) {
		StringBuilder cards = new StringBuilder();
		// Two characters per card: id, then state.
		for (int i = 0; i < count; i++) cards.append((char) (i % ids)).append((char) (i == position ? state : 0));
		return cards.toString();
	}

	static int number(String text) {
		// Keeps every digit, so "Steps 12" gives 12. Digits from two numbers in one text would run
		// together.
		return Integer.parseInt(text.replaceAll("\\D", ""));
	}

	Activity top() {
		return screens.peek().get();
	}

	private void open(Intent intent, int requestCode) {
		// As in Android, the old top pauses before the new screen is created and stops only after
		// it is up.
		if (!screens.isEmpty()) screens.peek().pause();
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			screens.push(Robolectric.buildActivity(type, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// -1 marks a screen that returns no result.
		requests.push(requestCode);
		if (screens.size() > 1) {
			ActivityController<? extends Activity> below = screens.pop();
			screens.peek().stop();
			screens.push(below);
		}
	}

	private void close() {
		ActivityController<? extends Activity> done = screens.pop();
		int requestCode = requests.pop();
		done.pause();
		ActivityController<? extends Activity> back = screens.peek();
		// Android's order: restart, then onActivityResult, then resume.
		back.restart();
		if (requestCode >= 0) {
			shadowOf(back.get()).callOnActivityResult(requestCode, shadowOf(done.get()).getResultCode(),
					shadowOf(done.get()).getResultIntent());
		}
		back.resume();
		done.stop().destroy();
	}

	/** Runs what is due now, then opens what the screen started and closes what it finished. */
	void settle() {
		ShadowLooper.idleMainLooper();
		IntentForResult next;
		// Runs until nothing more is started and the top screen is not finishing, since each step
		// can start or finish another.
		while ((next = shadowOf(top()).getNextStartedActivityForResult()) != null || top().isFinishing()) {
			if (next == null) close();
			else if (next.intent.getComponent() == null) outside.add(next.intent);
			else open(next.intent, next.requestCode);
			ShadowLooper.idleMainLooper();
		}
	}

	void wait(int millis) {
		// Moves the clock on by millis, running each task that falls due.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		settle();
	}

	/** Another window covers part of the screen, then goes: the screen pauses and resumes. */
	void partlyCover() {
		screens.peek().pause().resume();
		settle();
	}

	/** The player goes to another app for a while and comes back: the screen stops and starts again. */
	void leaveAndReturn(int millis) {
		screens.peek().pause().stop();
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		screens.peek().restart().resume();
		settle();
	}

	/** The player turns the device on its side. */
	void turnTheScreen() {
		RuntimeEnvironment.setQualifiers("+land");
		screens.peek().configurationChange();
		settle();
	}

	void click(int id) {
		top().findViewById(id).performClick();
		settle();
	}

	void back() {
		top().finish();
		settle();
	}

	static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The cast assumes the newest dialog is an AlertDialog. Returns null once it is gone.
		return (dialog != null && dialog.isShowing()) ? (AlertDialog) dialog : null;
	}

	/** The newest dialog on screen that holds the view id. */
	static Dialog dialogWith(int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches newest first, so a dialog on top wins over an older one with the same view.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i);
		}
		return null;
	}

	void answer(int button) {
		// An AlertDialog must be showing, or dialog() is null here.
		dialog().getButton(button).performClick();
		settle();
	}

	boolean enabled(int id) {
		return top().findViewById(id).isEnabled();
	}

	String string(int resId) {
		return top().getString(resId);
	}

	/** A row of the leaderboard's list, as its adapter binds it. */
	View row(int position) {
		ListView list = (ListView) top().findViewById(R.id.list_view);
		// Binds a fresh row with no convertView, so the result does not depend on what the list
		// laid out.
		return list.getAdapter().getView(position, null, list);
	}

	String text(int id) {
		return ((TextView) top().findViewById(id)).getText().toString();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps a card of a grid; a card shows its picture as the level of its image. */
	void tap(int grid, int position) {
		AdapterView<?> cards = (AdapterView<?>) top().findViewById(grid);
		// The position doubles as the item id.
		cards.performItemClick(cards.getChildAt(position), position, position);
		settle();
	}

	int picture(int grid, int position) {
		AdapterView<?> cards = (AdapterView<?>) top().findViewById(grid);
		return ((ImageView) cards.getChildAt(position).findViewById(R.id.card_view)).getDrawable().getLevel();
	}

	/** Leaves the app: every screen is closed, top first, so the next test starts it anew. */
	void quit() {
		// Only the top screen is resumed, so only it needs pausing.
		if (!screens.isEmpty()) screens.peek().pause();
		while (!screens.isEmpty()) screens.pop().stop().destroy();
		requests.clear();
	}
}
