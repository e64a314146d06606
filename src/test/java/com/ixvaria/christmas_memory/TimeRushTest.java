/*
 * Plays time rush from the start page the way a player would, watching the big card whose drawable
 * level shows a target once it reaches 5. Before the round starts, start() maps each face-up
 * picture to its grid card so a test can tap the matching card or a wrong one. The tests check the
 * step countdown, the pairs count, the shrinking display window and the score formula. They also
 * check the pause dialog's three buttons, the game state saved under
 * TRANSIENT_DATA_VISUAL_REACTION (GameTime counted in seconds), continuing after leaving, and
 * which saved games the continue button accepts.
 */
package com.ixvaria.christmas_memory;

import static com.ixvaria.christmas_memory.Player.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Time rush, the reaction game, played from the start page as a player would. */
@RunWith(RobolectricTestRunner.class)
public class TimeRushTest {
	private static final int GRID = R.id.gridview2;
	private Player player;
	/** The grid card that shows each picture, as the cards lay face up before the start. */
	private final Map<Integer, Integer> where = new HashMap<>();

	@After
	public void quit() {
		player.quit();
	}

	private void start() {
		Player.returningPlayer().commit();
		player = Player.launch();
		player.click(R.id.button_newgame);
		player.click(R.id.button_timerush);
		// The grid holds 8 cards. If two cards showed the same picture, the later index would
		// replace the earlier one in the map.
		for (int card = 0; card < 8; card++) where.put(player.picture(GRID, card), card);
	}

	private int bigCard() {
		return ((ImageView) player.top().findViewById(R.id.big_card_view)).getDrawable().getLevel();
	}

	/** Waits for the big card to show a target and returns its picture. */
	private int nextTarget() {
		while (bigCard() < 5) player.wait(100);
		return bigCard();
	}

	/** Waits for the big card to turn back, or the game to end, and returns how long that took. */
	private int untilHidden() {
		int millis = 0;
		// The result is a multiple of 100 ms. The loop also stops when a dialog shows, so the last
		// target ends the wait when the result dialog appears.
		for (; bigCard() >= 5 && Player.dialog() == null; millis += 100) player.wait(100);
		return millis;
	}

	private String steps(int left) {
		return player.string(R.string.remaining_steps) + " " + left;
	}

	@Test
	public void eachTargetTakesAStepUnderAShrinkingWindowAndThePairsMakeTheScore() {
		start();
		assertEquals(player.string(R.string.click_to_start), player.text(R.id.button_pause2));
		player.click(R.id.button_pause2);
		int pairs = 0, early = 0, late = 0;
		for (int target = 1; target <= 20; target++) {
			int picture = nextTarget();
			assertEquals(steps(21 - target), player.text(R.id.steps2));
			// Targets cycle through three cases. With remainder 1 the match is tapped and counted
			// as a pair, with remainder 2 the next card is tapped (card 7 wraps to 0), and with
			// remainder 0 nothing is tapped. Over 20 targets that gives 7 pairs, from targets 1,
			// 4, 7, 10, 13, 16 and 19.
			if (target % 3 == 1) {
				player.tap(GRID, where.get(picture));
				pairs++;
			} else if (target % 3 == 2) {
				player.tap(GRID, (where.get(picture) + 1) % 8);
			}
			int shown = untilHidden();
			// Targets 3 and 18 both go untapped, so each shows for its full window. The later
			// window must be more than a second shorter.
			if (target == 3) early = shown;
			if (target == 18) late = shown;
			assertEquals(player.string(R.string.found_pairs) + " " + pairs, player.text(R.id.pairs));
		}
		assertTrue(early - late > 1000);

		View result = Player.dialogWith(R.id.high_score_layout_root).getWindow().getDecorView();
		// Integer division: with 7 pairs and a time of 35, the score is 3000 * 7 / 35 = 600.
		int score = 3000 * pairs / number(Player.text(result, R.id.time_value2));
		assertEquals(String.valueOf(score), Player.text(result, R.id.new_high_score_value));
		assertEquals("#1", Player.text(result, R.id.score_rank_value));
		assertEquals(String.valueOf(pairs), Player.text(result, R.id.pairs_value2));
		assertEquals("20", Player.text(result, R.id.steps_value2));
		// The neutral button leads to the high score list. Its top row is checked, then the tab is
		// switched and the other list is checked the same way.
		player.answer(AlertDialog.BUTTON_NEUTRAL);
		for (int list = 0; list < 2; list++) {
			assertEquals(score + " " + player.string(R.string.points), Player.text(player.row(0), R.id.text2));
			assertEquals(player.string(R.string.time_rush), Player.text(player.row(0), R.id.text3));
			player.click(R.id.tabview);
		}
	}

	@Test
	public void pauseStopsTheRoundAndItsDialogResumesRestartsOrExits() {
		start();
		player.click(R.id.button_pause2);
		int target = nextTarget();
		player.click(R.id.button_pause2);
		// While paused, ten seconds pass without the target changing or a step being used.
		player.wait(10000);
		assertEquals(target, bigCard());
		assertEquals(steps(20), player.text(R.id.steps2));
		player.answer(AlertDialog.BUTTON_POSITIVE);
		untilHidden();
		nextTarget();
		assertEquals(steps(19), player.text(R.id.steps2));

		View playing = player.top().findViewById(GRID);
		player.click(R.id.button_pause2);
		player.answer(AlertDialog.BUTTON_NEUTRAL);
		// Restarting builds a new grid view and returns the button to click_to_start.
		assertNotSame(playing, player.top().findViewById(GRID));
		assertEquals(player.string(R.string.click_to_start), player.text(R.id.button_pause2));
		player.click(R.id.button_pause2);
		nextTarget();
		player.click(R.id.button_pause2);
		player.answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(player.top() instanceof NewGamePage);
		player.back();
		// Exiting through the negative button leaves nothing to continue.
		assertFalse(player.enabled(R.id.button_continue));
	}

	@Test
	public void aGameLeftHalfPlayedIsContinuedWithTheSameStepsPairsAndTime() {
		start();
		player.click(R.id.button_pause2);
		for (int target = 0; target < 3; target++) {
			player.tap(GRID, where.get(nextTarget()));
			untilHidden();
		}
		nextTarget();
		String steps = player.text(R.id.steps2), pairs = player.text(R.id.pairs);
		player.back();
		// Preferences opened by name with mode 0 are shared across the app, so any screen reads
		// the same saved game.
		SharedPreferences saved = player.top().getSharedPreferences(GameBase.TRANSIENT_DATA_VISUAL_REACTION, 0);
		long time = saved.getLong("GameTime", 0);
		assertNotEquals(0, time);
		player.back();
		assertTrue(player.enabled(R.id.button_continue));
		player.click(R.id.button_continue);
		assertTrue(player.top() instanceof VisualReactionTest);
		assertEquals(steps, player.text(R.id.steps2));
		assertEquals(pairs, player.text(R.id.pairs));
		player.partlyCover();
		player.wait(3000);
		player.back();
		// Three seconds spent partly covered add exactly 3 to GameTime, so the clock keeps running
		// then.
		assertEquals(time + 3, saved.getLong("GameTime", 0));
	}

	@Test
	public void aGameLeftForAnotherAppGoesOnWhereItWasAfterTheReturn() {
		start();
		player.click(R.id.button_pause2);
		for (int target = 0; target < 2; target++) {
			player.tap(GRID, where.get(nextTarget()));
			untilHidden();
		}
		int target = nextTarget();
		// Ten seconds in another app change neither the steps, the pairs nor the shown target.
		player.leaveAndReturn(10000);
		assertEquals(steps(18), player.text(R.id.steps2));
		assertEquals(player.string(R.string.found_pairs) + " 2", player.text(R.id.pairs));
		assertEquals(target, bigCard());
		player.turnTheScreen();
		assertEquals(steps(18), player.text(R.id.steps2));
		untilHidden();
		target = nextTarget();
		assertEquals(steps(17), player.text(R.id.steps2));

		player.click(R.id.button_pause2);
		// A game paused before leaving is still paused after the return and ten further seconds.
		player.leaveAndReturn(5000);
		player.wait(10000);
		assertEquals(target, bigCard());
		assertEquals(steps(17), player.text(R.id.steps2));
		player.answer(AlertDialog.BUTTON_POSITIVE);
		untilHidden();
		nextTarget();
		assertEquals(steps(16), player.text(R.id.steps2));
	}

	@Test
	public void aPauseInTheFirstSecondLeavesTheClockRunningAfterResume() {
		start();
		player.click(R.id.button_pause2);
		player.click(R.id.button_pause2);
		player.answer(AlertDialog.BUTTON_POSITIVE);
		player.wait(5000);
		player.back();
		SharedPreferences saved = player.top().getSharedPreferences(GameBase.TRANSIENT_DATA_VISUAL_REACTION, 0);
		// The first second, interrupted by the pause, still counts as 1, and the five seconds
		// after resuming add 5.
		assertEquals(1 + 5, saved.getLong("GameTime", 0));
	}

	@Test
	public void onlyASaveOfARunningGameIsContinued() {
		String cards = Player.cards(8, 8, -1, 0);
		// Only the first save continues: a truncated card string, a different card layout and
		// GameState 0 or 9 are refused. A refused save starts fresh, with 20 steps, 0 pairs and
		// click_to_start.
		Object[][] saves = { { cards, 1, true }, { cards.substring(2), 1, false },
				{ Player.cards(8, 8, 2, 6), 1, false }, { cards, 0, false }, { cards, 9, false } };
		for (Object[] save : saves) {
			Player.savedGame(2, GameBase.TRANSIENT_DATA_VISUAL_REACTION).putInt("PairsNum", 8)
					.putString("CardStateArray", (String) save[0]).putInt("GameState", (Integer) save[1])
					.putInt("GameSteps", 20).putInt("RemainingSteps", 12).putInt("PairsFound", 5).putLong("GameTime", 30).commit();
			player = Player.launch();
			player.click(R.id.button_continue);
			boolean continued = (Boolean) save[2];
			assertEquals(steps(continued ? 12 : 20), player.text(R.id.steps2));
			assertEquals(player.string(R.string.found_pairs) + " " + (continued ? 5 : 0), player.text(R.id.pairs));
			assertEquals(player.string(continued ? R.string.pause : R.string.click_to_start), player.text(R.id.button_pause2));
			player.quit();
		}
		// Each pass quits its own launch, so this last launch gives the @After method a player to
		// quit.
		player = Player.launch();
	}
}
