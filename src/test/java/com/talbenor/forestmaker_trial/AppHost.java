package com.talbenor.forestmaker_trial;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the menus as the start does, and gives the tests the host's keys and clock. */
class AppHost {
	final ActivityController<Activity_Menus> controller;
	final Activity_Menus menus;
	final App app;

	/** Launches the menu activity and waits out the splash. */
	AppHost() {
		Start.giveMediaInfo();
		controller = Robolectric.buildActivity(Activity_Menus.class).setup();
		menus = controller.get();
		app = (App) menus.getApplication();
		idle(2100);
	}

	/** The preferences the app keeps its options and progress in. */
	static android.content.SharedPreferences prefs() {
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("forestmaker_preferences", 0);
	}

	/** The first line of the game's message, "" when none is shown. */
	String title() {
		return panel.message_text.split("\\|")[0];
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	void click(int id) {
		menus.findViewById(id).performClick();
		idle(50);
	}

	void key(int keyCode) {
		menus.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle(50);
	}

	String text(int id) {
		return ((TextView) menus.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return menus.findViewById(id).getVisibility() == View.VISIBLE;
	}

	Intent nextStarted() {
		return shadowOf(menus).getNextStartedActivity();
	}

	// The host's part for the game activity, which Robolectric does not do by itself

	Activity_Game game;
	MainGamePanel panel;
	private Intent gameIntent;

	/** Starts the game activity that the menus asked for, and its surface, as a device would. */
	MainGamePanel openGame() {
		openGame(true);
		return panel;
	}

	/** The game at a level; without its surface the loop does not run and tests step it. */
	MainGamePanel openLevel(int level, boolean surface) {
		app.setLevel(level);
		menus.setScreen(App.MAIN_GAME);
		openGame(surface);
		return panel;
	}

	private void openGame(boolean surface) {
		gameIntent = shadowOf(menus).getNextStartedActivityForResult().intent;
		controller.pause();
		game = Robolectric.buildActivity(Activity_Game.class, gameIntent).setup().get();
		panel = game.mgp;
		if (surface) {
			panel.surfaceCreated(panel.getHolder());
			for (int i = 0; i < 100 && AppHost.<Long>field(panel, "frameTicker") == 0L; i++) {
				settle();
			}
		}
	}

	/** Hands the finished game's result back to the menus. */
	void closeGame() {
		shadowOf(menus).receiveResult(gameIntent, shadowOf(game).getResultCode(), null);
		controller.resume();
		idle(50);
	}

	/** A finger on the panel at (x, y), as on a touch screen. */
	void touch(int x, int y) {
		long now = android.os.SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		panel.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Lets the game loop finish the peon's step. */
	void settle() {
		try {
			for (int i = 0; i < 100 && (panel.peon_offset_x != 0 || panel.peon_offset_y != 0 || panel.peonBusy); i++) {
				Thread.sleep(20);
			}
			Thread.sleep(80);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		idle(10);
	}

	/** A private field of the game, read as the game holds it. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private MainGamePanel.Key key(String list, int action) {
		for (MainGamePanel.Key key : AppHost.<java.util.List<MainGamePanel.Key>>field(panel, list)) {
			if (key.getAction() == action) {
				return key;
			}
		}
		throw new AssertionError("no key " + action + " in " + list);
	}

	/** Touches a key drawn on the game screen (1 left, 2 up, 3 right, 4 down, 5 zoom, 7 axe, 11 TNT). */
	void press(int action) {
		MainGamePanel.Key key = key("buttons", action);
		touch(key.getX() + 20, key.getY() + 20);
		settle();
	}

	/** Touches a key of the message box (0 close, 1 menu, 2 start, 3 next, 4 restart). */
	void pressMessage(int action) {
		MainGamePanel.Key key = key("message_buttons", action);
		touch(key.getX() + 20, key.getY() + 20);
		settle();
	}

	private static int action(char move) {
		return "LURDZ.A...T".indexOf(move) + 1;
	}

	/** Moves by touch: L U R D, Z zoom, A axe, T TNT. */
	void play(String moves) {
		for (char move : moves.toCharArray()) {
			press(action(move));
		}
	}

	/** Moves without the loop: each step ends at once, as the loop ends it. */
	void step(String moves) {
		for (char move : moves.toCharArray()) {
			panel.peonAction(key("buttons", action(move)));
			panel.peon_offset_x = 0;
			panel.peon_offset_y = 0;
			panel.afterEffects();
		}
	}
}
