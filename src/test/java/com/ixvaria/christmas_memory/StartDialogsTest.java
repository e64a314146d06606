/*
 * Drives the start page in Robolectric through the Player helper and checks what its dialogs keep.
 * The options dialog must show accepted choices when it is reopened and after a relaunch, and must
 * drop cancelled ones. Clearing the high scores must leave zeros, and the profile dialog must
 * reject a malformed address and register a valid one. A screen that is partly covered must still
 * open its dialogs, and a high score saved by the first release must be offered once. Tests that
 * relaunch reassign the player field so that quit() closes the newest launch.
 */
package com.ixvaria.christmas_memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start page's options, profile and upgrade dialogs. */
@RunWith(RobolectricTestRunner.class)
public class StartDialogsTest {
	/**
	 * JUnit builds a new instance for each test, so every test starts with its own fresh launch.
	 */
	private Player player = Player.launch();

	@After
	public void quit() {
		player.quit();
	}

	/**
	 * The cast holds only for checkbox or radio ids; any other view type throws
	 * ClassCastException.
	 */
	private static boolean checked(Dialog dialog, int id) {
		return ((CompoundButton) dialog.findViewById(id)).isChecked();
	}

	private Dialog openOptions() {
		player.click(R.id.button_options);
		return Player.dialogWith(R.id.options_layout_root);
	}

	@Test
	public void acceptedOptionsShowWhenTheyOpenAgainAndAfterARestart() {
		// Each test first answers the dialog the launch leaves open with its positive button, so
		// the start page takes clicks.
		player.answer(AlertDialog.BUTTON_POSITIVE);
		Dialog options = openOptions();
		// The defaults before any change are sound on, the first foreground and the first
		// background.
		assertTrue(checked(options, R.id.check_sound) && checked(options, R.id.radio_fg_1) && checked(options, R.id.radio_bg_1));
		// A click toggles a checkbox, so sound and vibration, both on before, end up off when the
		// dialog is reopened.
		for (int id : new int[] { R.id.check_sound, R.id.check_vibration, R.id.radio_fg_2, R.id.radio_bg_3 }) {
			options.findViewById(id).performClick();
		}
		player.answer(AlertDialog.BUTTON_POSITIVE);
		// After the wait, the logo's drawable level is expected to be 1, which the test ties to
		// choosing radio_fg_2.
		player.wait(3400);
		assertEquals(1, ((ImageView) player.top().findViewById(R.id.game_logo)).getDrawable().getLevel());

		// The first pass reopens the dialog in the same run and the second after a relaunch. In
		// both, bg_5 is picked and then cancelled, so bg_3 must still be checked.
		for (int start = 0; start < 2; start++) {
			options = openOptions();
			assertFalse(checked(options, R.id.check_sound) || checked(options, R.id.check_vibration));
			assertTrue(checked(options, R.id.radio_fg_2) && checked(options, R.id.radio_bg_3));
			options.findViewById(R.id.radio_bg_5).performClick();
			player.answer(AlertDialog.BUTTON_NEGATIVE);
			player.quit();
			player = Player.launch();
		}
	}

	@Test
	public void clearingTheHighScoresLeavesATableOfZeros() {
		player.answer(AlertDialog.BUTTON_POSITIVE);
		((GameBase) player.top()).AddNewScore(300, 0, 0);
		player.settle();
		openOptions().findViewById(R.id.check_clear_high_score).performClick();
		player.answer(AlertDialog.BUTTON_POSITIVE);
		// The same check is repeated after a relaunch, so the zeros must outlive the run that
		// cleared them.
		for (GameBase.ScoreItem row : GameBase.high_scores) assertEquals(0, row.score);
		player.quit();
		player = Player.launch();
		for (GameBase.ScoreItem row : GameBase.high_scores) assertEquals(0, row.score);
	}

	@Test
	public void profileRegistersAValidAddressAndSaysAMalformedOneIsInvalid() {
		player.answer(AlertDialog.BUTTON_POSITIVE);
		player.top().findViewById(R.id.button_profile).performClick();
		Dialog profile = Player.dialogWith(R.id.dialogue_profile_root);
		// The heading shows the loading text until settle() delivers the user-load answer, which
		// the score server posts on the main looper rather than inside the call.
		assertEquals(player.string(R.string.wait_loading_user_data), Player.text(profile.getWindow().getDecorView(), R.id.profile_heading));
		player.settle();
		assertEquals(player.string(R.string.register_user), Player.text(profile.getWindow().getDecorView(), R.id.profile_heading));

		((EditText) profile.findViewById(R.id.login_edit)).setText("rudolph");
		((EditText) profile.findViewById(R.id.email_edit)).setText("no-at-sign");
		profile.findViewById(R.id.update_button).performClick();
		player.settle();
		assertEquals(player.string(R.string.email_invalid), Player.text(profile.getWindow().getDecorView(), R.id.profile_heading));

		((EditText) profile.findViewById(R.id.email_edit)).setText("rudolph@north.pole");
		profile.findViewById(R.id.update_button).performClick();
		player.settle();
		assertFalse(profile.isShowing());
		assertEquals(player.string(R.string.sl_profile_updated), ShadowToast.getTextOfLatestToast());

		// The old dialog reference is read again, so reopening reuses that dialog. It now shows
		// update_user and the stored login.
		player.click(R.id.button_profile);
		assertEquals(player.string(R.string.update_user), Player.text(profile.getWindow().getDecorView(), R.id.profile_heading));
		assertEquals("rudolph", Player.text(profile.getWindow().getDecorView(), R.id.login_edit));

		profile.findViewById(R.id.cancel_button).performClick();
		((GameBase) player.top()).showDialogSafe(GameBase.DIALOG_ERROR_NETWORK);
		Player.dialogWith(R.id.message).cancel();
		player.click(R.id.button_profile);
		profile.findViewById(R.id.cancel_button).performClick();
		assertFalse(profile.isShowing());
	}

	@Test
	public void aScreenPartlyCoveredKeepsItsBannerAndOpensItsDialogsAfterwards() {
		player.answer(AlertDialog.BUTTON_POSITIVE);
		player.partlyCover();
		// Even when partly covered, the banner must stay attached to the top screen's layout.
		assertSame(((GameBase) player.top()).layout, GameBase.adWhirlLayout.getParent());
		assertNotNull(openOptions());
	}

	@Test
	public void theFirstReleasesHighScoreIsOfferedOnceAndSubmittedToTheTable() {
		player.quit();
		// Removing HighScoreList while keeping HighScore 150 makes the saved data look like the
		// first release's, which triggers the upgrade dialog.
		Player.returningPlayer().remove("HighScoreList").putInt("HighScore", 150).commit();

		player = Player.launch();
		assertNotNull(Player.dialogWith(R.id.dialogue_upgrade_r1_root));
		player.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(150, GameBase.high_scores[0].score);
		player.quit();
		player = Player.launch();
		// The second launch shows no dialog, so the offer is made once; the 150 stays at the top
		// of the table.
		assertNull(Player.dialog());
		assertEquals(150, GameBase.high_scores[0].score);
	}
}
