/*
 * Plays pair find through Player as a player with a perfect memory. Each card turned is recorded
 * with its picture, and known pairs are turned first, so a pair is matched as soon as both its
 * cards have been seen. start writes a high-score table to the saved preferences before launching
 * and opening the game. Other tests plant a saved game and use Continue instead.
 */
package com.ixvaria.christmas_memory;

import static com.ixvaria.christmas_memory.Player.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Pair find, the memory game, played from the start page as a player with a good memory would. */
@RunWith(RobolectricTestRunner.class)
public class PairFindTest {
	private static final int GRID = R.id.gridview;
	/**
	 * Ten table rows, each with score 0, so a finished game ranks #1.
	 */
	private static final String EMPTY_TABLE = "0 0 0 false#".repeat(10);
	/**
	 * Set by start or by the test itself, since preferences must be written before launch.
	 */
	private Player player;
	/** The picture each card showed when it was last turned. */
	private final Map<Integer, Integer> seen = new HashMap<>();
	/**
	 * Holds the cards already matched; a game of 16 cards is over when all of them are here.
	 */
	private final Set<Integer> paired = new HashSet<>();

	@After
	public void quit() {
		player.quit();
	}

	private void start(String table) {
		Player.returningPlayer().putString("HighScoreList", table).commit();
		player = Player.launch();
		player.click(R.id.button_newgame);
		player.click(R.id.button_pairfind);
	}

	private boolean faceUp(int card) {
		return player.picture(GRID, card) >= 5;
	}

	/**
	 * The 400 ms wait lets the turned card show its picture before it is recorded.
	 */
	private void show(int card) {
		player.tap(GRID, card);
		player.wait(400);
		seen.put(card, player.picture(GRID, card));
	}

	private int unseen() {
		int card = 0;
		while (seen.containsKey(card)) card++;
		return card;
	}

	/**
	 * Returns another unpaired card with the same picture, or -1 if none is known.
	 */
	private int partner(int card) {
		for (int other : seen.keySet()) {
			if (other != card && !paired.contains(other) && seen.get(other).equals(seen.get(card))) return other;
		}
		return -1;
	}

	/** Turns two cards: a pair it knows, or a new card and its partner if known, else another new one. */
	private int[] turn() {
		int a = -1, b = -1;
		// Takes the last card, in the map's order, whose partner is known.
		for (int card : seen.keySet()) {
			if (!paired.contains(card) && partner(card) >= 0) a = card;
		}
		if (a >= 0) {
			b = partner(a);
			show(a);
		} else {
			show(a = unseen());
			// A new card whose partner was seen before makes a sure pair. Otherwise a second new
			// card is turned, which may match by chance.
			b = partner(a) >= 0 ? partner(a) : unseen();
		}
		show(b);
		if (seen.get(a).equals(seen.get(b))) {
			paired.add(a);
			paired.add(b);
		}
		return new int[] { a, b };
	}

	private void playToTheEnd() {
		seen.clear();
		paired.clear();
		while (paired.size() < 16) {
			// After a miss the two cards turn back after two seconds, so the next turn waits 2.1
			// s.
			if (!paired.contains(turn()[0])) player.wait(2100);
		}
	}

	@Test
	public void aPairStaysUpTwoOtherCardsTurnBackAfterTwoSecondsAndTheScreenCounts() {
		start(EMPTY_TABLE);
		assertEquals(player.string(R.string.steps) + " 0", player.text(R.id.steps));
		// Turns cards until at least one pair and one miss have been checked.
		boolean pair = false, miss = false;
		for (int turns = 1; !(pair && miss); turns++) {
			int[] cards = turn();
			assertEquals(player.string(R.string.steps) + " " + 2 * turns, player.text(R.id.steps));
			// At 1.5 s both cards are still up; at 2.3 s a pair stays up and a miss is face down.
			player.wait(1500);
			assertTrue(faceUp(cards[0]) && faceUp(cards[1]));
			player.wait(800);
			boolean matched = paired.contains(cards[0]);
			assertEquals(matched, faceUp(cards[0]));
			assertEquals(matched, faceUp(cards[1]));
			pair |= matched;
			miss |= !matched;
		}
		int seconds = number(player.text(R.id.seconds));
		player.wait(1000);
		assertEquals(player.string(R.string.elapsed_time) + " " + (seconds + 1) + " s", player.text(R.id.seconds));

		GridView grid = (GridView) player.top().findViewById(GRID);
		// Given child 0 to reuse for position 1, the adapter still returns the view it shows at
		// position 1, so each card keeps its own view.
		assertSame(grid.getChildAt(1), grid.getAdapter().getView(1, grid.getChildAt(0), grid));
	}

	@Test
	public void aGameLeftForAnotherAppGoesOnWhereItWasAndItsClockRestsMeanwhile() {
		start(EMPTY_TABLE);
		for (int turns = 0; turns < 3; turns++) {
			if (!paired.contains(turn()[0])) player.wait(2100);
		}
		String steps = player.text(R.id.steps);
		int seconds = number(player.text(R.id.seconds));
		// Ten seconds away change neither the steps nor the time, and each card comes back as it
		// was.
		player.leaveAndReturn(10000);
		assertEquals(steps, player.text(R.id.steps));
		assertEquals(seconds, number(player.text(R.id.seconds)));
		for (int card = 0; card < 16; card++) assertEquals(paired.contains(card), faceUp(card));
		player.wait(1000);
		player.turnTheScreen();
		assertEquals(steps, player.text(R.id.steps));
		assertEquals(seconds + 1, number(player.text(R.id.seconds)));

		player.click(R.id.button_pause);
		// Paused and away for 8 s in all, the clock gains one second; after the positive answer it
		// runs again, and three seconds add three more.
		player.leaveAndReturn(5000);
		player.wait(3000);
		assertEquals(seconds + 2, number(player.text(R.id.seconds)));
		player.answer(AlertDialog.BUTTON_POSITIVE);
		player.wait(3000);
		assertEquals(seconds + 5, number(player.text(R.id.seconds)));
	}

	@Test
	public void aGameFinishedInFewerSecondsThanCardsIsScoredByItsTime() {
		StringBuilder cards = new StringBuilder();
		// Each card has id i % 8, and every card except 0 and 8, the one id-0 pair, is in state 5,
		// so turning those two finishes the game.
		for (int i = 0; i < 16; i++) cards.append((char) (i % 8)).append((char) (i % 8 == 0 ? 0 : 5));
		// Fourteen steps and 5 s are saved, and the last two cards bring the steps to 16.
		Player.savedGame(1, GameBase.TRANSIENT_DATA_VISUAL).putInt("PairsNum", 8).putString("CardStateArray", cards.toString())
				.putInt("GameState", 1).putInt("Steps", 14).putLong("GameTime", 5).commit();
		player = Player.launch();
		player.click(R.id.button_continue);
		show(0);
		show(8);
		View result = Player.dialogWith(R.id.high_score_layout_root).getWindow().getDecorView();
		int seconds = number(Player.text(result, R.id.time_value2));
		// The score is 1000 × 16 × 16 / (steps × seconds), so 16 steps and 5 s give 256000 / 80 =
		// 3200.
		assertEquals(String.valueOf(1000 * 16 * 16 / (16 * seconds)), Player.text(result, R.id.new_high_score_value));
	}

	@Test
	public void allPairsEndTheGameWithItsScoreOnTheHighScoreDialogAndBothLists() {
		start(EMPTY_TABLE);
		playToTheEnd();
		View result = Player.dialogWith(R.id.high_score_layout_root).getWindow().getDecorView();
		int steps = number(Player.text(result, R.id.steps_value2));
		int seconds = number(Player.text(result, R.id.time_value2));
		assertEquals(number(player.text(R.id.steps)), steps);
		assertEquals(number(player.text(R.id.seconds)), seconds);
		// For example, 24 steps and 20 s give 256000 / 480 = 533, since integer division drops the
		// remainder.
		int score = 1000 * 16 * 16 / (steps * seconds);
		assertEquals(String.valueOf(score), Player.text(result, R.id.new_high_score_value));
		assertEquals("#1", Player.text(result, R.id.score_rank_value));
		assertEquals("8", Player.text(result, R.id.pairs_value2));

		// The neutral button opens the leaderboard, and both lists show the new score as a normal
		// game.
		player.answer(AlertDialog.BUTTON_NEUTRAL);
		for (int list = 0; list < 2; list++) {
			assertEquals(score + " " + player.string(R.string.points), Player.text(player.row(0), R.id.text2));
			assertEquals(player.string(R.string.normal_game), Player.text(player.row(0), R.id.text3));
			player.click(R.id.tabview);
		}
		player.back();
		assertTrue(player.top() instanceof VisualTest);
		assertEquals(player.string(R.string.steps) + " 0", player.text(R.id.steps));
	}

	@Test
	public void aScoreBelowTheTableGetsTheWinnerDialogWhosePlayAgainAndExitWork() {
		// Ten rows of 5000 keep these games' scores out of the table, so the winner dialog shows
		// instead.
		start("5000 0 0 true#".repeat(10));
		for (int game = 0; game < 2; game++) {
			View playing = player.top().findViewById(GRID);
			playToTheEnd();
			View result = Player.dialogWith(R.id.winner_layout_root).getWindow().getDecorView();
			int score = 1000 * 16 * 16 / (number(Player.text(result, R.id.steps_value)) * number(Player.text(result, R.id.time_value)));
			assertEquals(String.valueOf(score), Player.text(result, R.id.current_score_value));
			assertEquals("8", Player.text(result, R.id.pairs_value));
			// The positive button deals a new grid for a second game; the negative one leaves for
			// the new-game page.
			player.answer(game == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
			assertNotSame(playing, player.top().findViewById(GRID));
		}
		assertTrue(player.top() instanceof NewGamePage);
	}

	@Test
	public void pauseStopsTheClockAndItsDialogResumesRestartsOrExits() {
		start(EMPTY_TABLE);
		assertFalse(player.enabled(R.id.button_pause));
		turn();
		player.wait(3000);
		int seconds = number(player.text(R.id.seconds));
		player.click(R.id.button_pause);
		// Five paused seconds add only one to the clock, and after resuming each second adds one.
		player.wait(5000);
		assertEquals(seconds + 1, number(player.text(R.id.seconds)));
		player.answer(AlertDialog.BUTTON_POSITIVE);
		player.wait(1000);
		assertEquals(seconds + 2, number(player.text(R.id.seconds)));

		View playing = player.top().findViewById(GRID);
		player.click(R.id.button_pause);
		player.answer(AlertDialog.BUTTON_NEUTRAL);
		// The neutral button deals a new game at 0 steps, so the pictures seen before no longer
		// count.
		assertNotSame(playing, player.top().findViewById(GRID));
		assertEquals(player.string(R.string.steps) + " 0", player.text(R.id.steps));
		seen.clear();
		turn();
		player.click(R.id.button_pause);
		player.answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(player.top() instanceof NewGamePage);
		player.back();
		// Leaving through the pause dialog leaves no game for Continue.
		assertFalse(player.enabled(R.id.button_continue));
	}

	@Test
	public void aGameLeftHalfPlayedIsContinuedWithTheSameCardsStepsAndTime() {
		start(EMPTY_TABLE);
		for (int turns = 0; turns < 5; turns++) {
			if (!paired.contains(turn()[0])) player.wait(2100);
		}
		String steps = player.text(R.id.steps), seconds = player.text(R.id.seconds);
		player.back();
		player.back();
		assertTrue(player.enabled(R.id.button_continue));
		player.click(R.id.button_continue);
		assertTrue(player.top() instanceof VisualTest);
		assertEquals(steps, player.text(R.id.steps));
		assertEquals(seconds, player.text(R.id.seconds));
		for (int card = 0; card < 16; card++) assertEquals(paired.contains(card), faceUp(card));

		Map<Integer, Integer> before = new HashMap<>(seen);
		// Each recorded card that is not paired shows the same picture again, so the card layout
		// was kept.
		for (int card : before.keySet()) {
			if (!paired.contains(card)) {
				show(card);
				assertEquals(before.get(card), seen.get(card));
			}
		}
	}

	@Test
	public void onlyASaveThatHoldsTogetherIsContinued() {
		String none = Player.cards(16, 8, -1, 0);
		String first = Player.cards(16, 8, 0, 1);
		String both = first.substring(0, 3) + (char) 2 + first.substring(4);
		// Each row gives the card string, game state, saved time and whether Continue resumes the
		// game; a row that is not resumed starts a new game at 0 steps.
		Object[][] saves = {
				{ none, 1, 9L, true }, { both, 5, 9L, true }, { none.substring(2), 1, 9L, false },
				{ Player.cards(16, 8, 3, 7), 1, 9L, false }, { first.substring(0, 3) + (char) 1 + first.substring(4), 4, 9L, false },
				{ first, 1, 9L, false }, { Player.cards(16, 8, 1, 2), 6, 9L, false }, { none, 1, 0L, false }, { none, 9, 9L, false } };
		for (Object[] save : saves) {
			Player.savedGame(1, GameBase.TRANSIENT_DATA_VISUAL).putInt("PairsNum", 8).putString("CardStateArray", (String) save[0])
					.putInt("GameState", (Integer) save[1]).putInt("Steps", 6).putLong("GameTime", (Long) save[2]).commit();
			player = Player.launch();
			player.click(R.id.button_continue);
			boolean continued = (Boolean) save[3];
			assertEquals(player.string(R.string.steps) + " " + (continued ? 6 : 0), player.text(R.id.steps));
			// The string is compared by reference, which holds because the row contains that same
			// object.
			assertEquals(continued && save[0] == both, faceUp(1));
			player.wait(2500);
			assertFalse(faceUp(1));
			player.quit();
		}
		// The loop quits its last player, so a new one is launched for the quit after the test.
		player = Player.launch();
	}
}
