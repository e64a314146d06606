/*
 * Each test starts with a Player launched at the app's launcher screen, and quit closes every
 * screen afterwards so the next test starts anew. Most tests first accept the first-run dialog,
 * then click, tap and let the clock run through Player and check what the screens show. Score
 * tests add scores straight through AddNewScore on the top screen, then open the leaderboard and
 * check both lists.
 */
package com.ixvaria.christmas_memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start page, the new-game page and the leaderboard, driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * JUnit makes a new instance for each test, so the app is launched once per test.
	 */
	private Player player = Player.launch();

	@After
	public void quit() {
		player.quit();
	}

	/**
	 * The logo's drawable level tells which face it shows.
	 */
	private int logo() {
		return ((ImageView) player.top().findViewById(R.id.game_logo)).getDrawable().getLevel();
	}

	/** The README's start command: the manifest's launcher, as a first run shows it. */
	@Test
	public void startsWithTheWelcomeAndFlipsItsLogo() {
		assertTrue(player.top() instanceof StartPage);
		assertNotNull(Player.dialogWith(R.id.dialogue_first_run_root));
		player.answer(AlertDialog.BUTTON_POSITIVE);
		// A first run has no saved game, so Continue is off.
		assertFalse(player.enabled(R.id.button_continue));

		// The logo flips between 2.9 and 3.4 s, stays up past 4.9 s and is back down by 5.4 s.
		player.wait(2900);
		assertEquals(0, logo());
		player.wait(500);
		assertEquals(1, logo());
		player.wait(1500);
		assertEquals(1, logo());
		player.wait(500);
		assertEquals(0, logo());
	}

	@Test
	public void theLogoAsksForThePublishersMarketPage() {
		player.answer(AlertDialog.BUTTON_POSITIVE);
		player.click(R.id.game_logo);
		// Player keeps in outside the intents that have no component, which are the ones leaving
		// the app.
		Intent market = player.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pub:\"Sample Publisher\"", market.getDataString());
	}

	@Test
	public void newGameOpensThePageWhoseButtonsStartTheGames() {
		player.answer(AlertDialog.BUTTON_POSITIVE);
		player.click(R.id.button_newgame);
		assertTrue(player.top() instanceof NewGamePage);
		player.click(R.id.button_pairfind);
		assertTrue(player.top() instanceof VisualTest);
		player.back();
		player.click(R.id.button_timerush);
		assertTrue(player.top() instanceof VisualReactionTest);
		player.back();
		player.click(R.id.button_back);
		assertTrue(player.top() instanceof StartPage);
	}

	@Test
	public void aHighScoreShowsInBothListsAndCanBePosted() {
		player.answer(AlertDialog.BUTTON_POSITIVE);
		// Level 1 makes the row read as time rush, and true means the score entered the table.
		assertTrue(((GameBase) player.top()).AddNewScore(250, 1, 0));
		player.click(R.id.button_highscore);
		assertTrue(player.top() instanceof LeaderboardPage);
		// Checks the list shown first, then the tab's other list, against the same expectations.
		for (int list = 0; list < 2; list++) {
			View row = player.row(0);
			assertEquals("#1", Player.text(row, R.id.text0));
			assertEquals("250 " + player.string(R.string.points), Player.text(row, R.id.text2));
			assertEquals(player.string(R.string.time_rush), Player.text(row, R.id.text3));
			player.click(R.id.tabview);
		}

		// After two tab clicks the first list is back. A tap opens the dialog only on the global
		// list, so the leaderboard opens on the global one.
		player.tap(R.id.list_view, 0);
		Dialog community = Player.dialogWith(R.id.dialogue_community_root);
		CheckBox twitter = (CheckBox) community.findViewById(R.id.twitter_checkbox);
		twitter.performClick();
		player.settle();
		assertTrue(twitter.isChecked());
		community.findViewById(R.id.ok_button).performClick();
		player.settle();
		assertFalse(community.isShowing());
		assertEquals(player.string(R.string.sl_post_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theButtonsPageTheGlobalListAndHideWithTheLocalOne() {
		player.answer(AlertDialog.BUTTON_POSITIVE);
		player.click(R.id.button_highscore);
		// With no high score, the observer disables the me button.
		assertFalse(player.enabled(R.id.button_me));
		player.click(R.id.tabview);
		assertEquals(player.string(R.string.sl_no_results_found), player.text(R.id.heading));
		assertEquals(View.GONE, player.top().findViewById(R.id.navigate_buttons).getVisibility());
		player.back();

		// Twelve scores, 1 to 12, give the global board more than one range.
		for (int score = 1; score <= 12; score++) {
			((GameBase) player.top()).AddNewScore(score, 0, 0);
			player.settle();
		}
		player.click(R.id.button_highscore);
		assertFalse(player.enabled(R.id.button_top));
		assertFalse(player.enabled(R.id.button_prev));
		assertTrue(player.enabled(R.id.button_me));
		// The first range holds scores 12 down to 3, so the second starts at rank 11 with score 2.
		player.click(R.id.button_next);
		assertEquals("#11", Player.text(player.row(0), R.id.text0));
		assertEquals("2 " + player.string(R.string.points), Player.text(player.row(0), R.id.text2));
		assertTrue(player.enabled(R.id.button_prev));
		assertFalse(player.enabled(R.id.button_next));
		player.click(R.id.button_me);
		assertEquals("12 " + player.string(R.string.points), Player.text(player.row(0), R.id.text2));
	}

	@Test
	public void theTableKeepsTheTenBestWithATieBelowAndIsReadBackOnTheNextStart() {
		player.answer(AlertDialog.BUTTON_POSITIVE);
		GameBase game = (GameBase) player.top();
		assertFalse(game.AddNewScore(0, 0, 0));
		// Each pair is a score and the 0-based position it must take. The second 40 goes below the
		// first, at position 2, and only 30 is played at level 1.
		int[][] scores = { { 50, 0 }, { 30, 1 }, { 40, 1 }, { 40, 2 }, { 60, 0 } };
		for (int[] score : scores) {
			assertTrue(game.AddNewScore(score[0], score[0] == 30 ? 1 : 0, 0));
			assertEquals(score[1], GameBase.score_position);
			player.settle();
		}
		// Six more scores make eleven, so the lowest, 30, drops out.
		for (int score = 100; score < 106; score++) {
			game.AddNewScore(score, 0, 0);
			player.settle();
		}
		// The table's lowest score is now 40, so 30 no longer enters.
		assertFalse(game.AddNewScore(30, 0, 0));
		player.quit();

		// A new launch must read the table back from storage; the tab click then moves to the
		// local list.
		player = Player.launch();
		player.click(R.id.button_highscore);
		player.click(R.id.tabview);
		String[] shown = { "105", "104", "103", "102", "101", "100", "60", "50", "40", "40" };
		for (int rank = 0; rank < 10; rank++) {
			assertEquals(shown[rank] + " " + player.string(R.string.points), Player.text(player.row(rank), R.id.text2));
		}
	}
}
