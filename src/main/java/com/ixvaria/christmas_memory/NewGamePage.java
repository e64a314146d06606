/*
 * Lets the player pick one of two games and starts it for a result under its own request code.
 * onActivityResult hands that same code back to StartGame, so a restarted game is always the one
 * that ended. Any other result code leaves this page on screen.
 */
package com.ixvaria.christmas_memory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * Lets the player pick one of the two games. A game that ends with INTENT_RES_RESTART is started
 * again, as StartPage does for a continued game.
 */
public class NewGamePage extends GameBase implements View.OnClickListener {
	private static final String TAG = "Memory.NewGamePage";

	private ImageButton button_pairfind, button_timerush, button_back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.v(TAG, "onCreate START");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_new_game);

		layout = (RelativeLayout) findViewById(R.id.page_new_game_layout);

		button_pairfind = (ImageButton) findViewById(R.id.button_pairfind);
		button_pairfind.setOnClickListener(this);
		button_timerush = (ImageButton) findViewById(R.id.button_timerush);
		button_timerush.setOnClickListener(this);
		button_back = (ImageButton) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);

		log.v(TAG, "onCreate END");
	}

	@Override
	public void onClick(View v) {
		PlayAudio(AUDIO_BUTTON_CLICK_ID);

		if (v.equals(button_pairfind)) {
			StartGame(INTENT_REQ_VISUAL_TEST);
		} else if (v.equals(button_timerush)) {
			StartGame(INTENT_REQ_VISUAL_REACTION_TEST);
		} else if (v.equals(button_back)) {
			// Finishing returns to the screen that opened this page.
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		log.v(TAG, "onActivityResult START");
		if (resultCode == INTENT_RES_RESTART) {
			StartGame(requestCode);
		}
		log.v(TAG, "onActivityResult END");
	}

	private void StartGame(int requestCode) {
		// Any code other than the pair-find one starts the time-rush game.
		Class<?> game = (requestCode == INTENT_REQ_VISUAL_TEST) ? VisualTest.class : VisualReactionTest.class;
		startActivityForResult(new Intent(this, game), requestCode);
	}
}
