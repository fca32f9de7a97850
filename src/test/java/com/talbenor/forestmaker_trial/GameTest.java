/*
 * Plays the game end to end. AppHost launches the menus and starts Activity_Game with its surface,
 * so the game loop runs on its own thread. The tests then touch the panel's keys and message
 * buttons, and read the panel's message, the table's attempts and the stored progress. closeGame
 * hands each result back to the menus, so the screen shown after a game can be checked. Touch
 * points assume an 800x480 screen.
 */
package com.talbenor.forestmaker_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The game, from the menus through the game loop, played by touch as on a device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	private AppHost host;

	@After
	public void stopLoop() {
		// Ends the loop thread left running by any test that started a surface; the last test
		// shows that cleanup(0) ends it.
		if (host != null && host.game != null && host.game.mgp != null) {
			host.game.cleanup(0);
		}
	}



	@Test
	public void startOpensTheGameAtTheSavedLevel() {
		// Stored before the launch so the menus read it; the start button then opens level 3.
		AppHost.prefs().edit().putString("max_level", "3").commit();
		host = new AppHost();
		host.click(R.id.start_button);
		host.openGame();
		assertEquals(3, host.panel.id_level);
		assertEquals("3. Portals", host.title());
	}

	@Test
	public void playLevelOneByTouchUntilItIsPassed() throws Exception {
		host = new AppHost();
		host.app.setChapter(0);
		// Chapter 0 lists levels 1 to 3, so its first row opens level 1.
		host.menus.setScreen(App.LEVEL_SELECT);
		((LinearLayout) host.menus.findViewById(R.id.LevelsScrollLayout)).getChildAt(0).performClick();
		host.openGame();
		assertEquals("1. First steps", host.title());
		// Message action 2 starts the level: the message clears and the clock starts, so the
		// duration is no longer 0.
		host.pressMessage(2);
		assertEquals("", host.panel.message_text);
		assertNotEquals(0, host.app.getDuration());
		// Each step leaves a tree on the cell the peon leaves, so one move makes one tree and 19
		// moves make 19.
		host.play("D");
		assertEquals(1, host.panel.curTrees);
		host.play("DDRUUURDDDRUUURDDD");
		assertEquals(19, host.panel.curTrees);
		assertEquals("", host.panel.message_text);

		// Drawn by calling render directly into a bitmap the size of the screen; (60, 60) falls on
		// the cell where the peon started.
		Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		host.panel.render(new Canvas(screen));
		assertEquals(Color.rgb(27, 94, 32), screen.getPixel(60, 60)); // a tree where the peon started

		// The 20th move reaches the exit and passes the level on its first attempt, and max_level
		// is stored as 1.
		host.play("R");
		assertTrue(host.title().startsWith("Level complete! NEW BEST!"));
		LevelInfo level = host.app.getTable().levelPassed(1);
		assertTrue(level.passed);
		assertEquals(1, level.nbAttemptsTotal);
		assertEquals(1, level.nbAttemptsNeeded);
		assertEquals(level.durationPassed, level.durationPassedBest);
		assertTrue(level.durationPassed >= 4);
		assertEquals("1", AppHost.prefs().getString("max_level", ""));
	}

	@Test
	public void tooFewTreesThenStuckEachFailAnAttempt() {
		host = new AppHost();
		host.openLevel(1, true);
		host.pressMessage(2);
		// Eight moves reach the exit with only 8 trees, so 15 - 8 = 7 are reported missing.
		host.play("RRRRDDDR");
		assertEquals("Not enough trees!", host.title());
		assertTrue(host.panel.message_text.contains("15 trees are needed: 7 missing."));
		// Restart (4), then start (2), begins a second try, which gets stuck. Both failed tries
		// count, hence 2 attempts.
		host.pressMessage(4);
		host.pressMessage(2);
		host.play("RRRDRU");
		assertEquals("Stuck!", host.title());
		LevelInfo level = host.app.getTable().levelPassed(1);
		assertFalse(level.passed);
		assertEquals(2, level.nbAttemptsTotal);
		// A move after getting stuck keeps the Stuck! message.
		host.play("L");
		assertEquals("Stuck!", host.title());
	}

	@Test
	public void zoomKeyOnALevelWiderThanTheScreenThenDrag() {
		host = new AppHost();
		host.openLevel(8, true);
		host.pressMessage(2);
		// Level 8 is wider than the screen, so it opens below SCALE_RESIZED; zoom key 5 switches
		// to it.
		assertTrue(host.panel.SCALE_FACTOR < host.panel.SCALE_RESIZED);
		host.press(5);
		assertEquals(host.panel.SCALE_RESIZED, host.panel.SCALE_FACTOR, 0f);
		long now = android.os.SystemClock.uptimeMillis();
		// A 100 px drag to the left is held at 800 - 116 - 22 * 32 = -20.
		host.panel.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 300, 200, 0));
		host.panel.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_MOVE, 200, 200, 0));
		assertEquals(800 - 116 - 22 * 32, host.panel.scroll_x); // as far as the level's right edge
		host.panel.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20, android.view.MotionEvent.ACTION_UP, 200, 200, 0));
		// A second zoom returns to SCALE_FIT and sets the scroll back to 0.
		host.press(5);
		assertEquals(host.panel.SCALE_FIT, host.panel.SCALE_FACTOR, 0f);
		assertEquals(0, host.panel.scroll_x);
	}

	@Test
	public void inGameMenuClosesRestartsAndReturnsToTheScreenItCameFrom() {
		host = new AppHost();
		host.app.setChapter(1);
		host.menus.setScreen(App.LEVEL_SELECT);
		((LinearLayout) host.menus.findViewById(R.id.LevelsScrollLayout)).getChildAt(0).performClick();
		host.openGame();
		host.pressMessage(2);
		// Both the menu key and a touch in the top-right corner open the in-game menu; message
		// action 0 closes it.
		host.game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals("Menu", host.title());
		host.pressMessage(0);
		assertEquals("", host.panel.message_text);
		host.play("R");
		host.touch(790, 10); // the menu in the top-right corner
		assertEquals("Menu", host.title());
		// Restarting after a move counts one attempt on level 4.
		host.pressMessage(4);
		assertEquals("4. Sheep", host.title());
		assertEquals(1, host.app.getTable().levelPassed(4).nbAttemptsTotal);
		host.pressMessage(2);
		host.game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Leave this level?", host.title());
		// While the leave prompt shows, the corner touch closes it instead of opening the menu.
		host.touch(790, 10);
		assertEquals("", host.panel.message_text);
		host.touch(790, 10);
		// Leaving through the menu here adds no attempt, so the count stays at 1.
		host.pressMessage(1);
		assertTrue(host.game.isFinishing());
		assertEquals(1, host.app.getTable().levelPassed(4).nbAttemptsTotal);
		// The menus return to the level list the game was opened from.
		host.closeGame();
		assertEquals(App.LEVEL_SELECT, host.app.getScreen());
		assertTrue(host.shown(R.id.levels));
	}

	@Test
	public void backOnTheIntroLeavesToTheMainMenuAfterAMove() {
		host = new AppHost();
		host.click(R.id.start_button);
		host.openGame();
		host.pressMessage(2);
		host.play("R");
		host.game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The restart counts the attempt made with the move R. Back on the intro message then
		// finishes the game with no prompt, and the menus show the main menu because the game
		// began from the start button.
		host.pressMessage(4);
		host.game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(host.game.isFinishing());
		host.closeGame();
		assertEquals(App.MAIN_MENU, host.app.getScreen());
		assertEquals(1, host.app.getTable().levelPassed(1).nbAttemptsTotal);
	}

	@Test
	public void nextOpensTheNextLevelAndAttemptsCountThere() {
		host = new AppHost();
		host.openLevel(1, true);
		host.pressMessage(2);
		// These 20 moves pass level 1, as in the touch test; message action 3 then opens level 2.
		host.play("DDDRUUURDDDRUUURDDDR");
		host.pressMessage(3);
		assertEquals("2. One way", host.title());
		host.pressMessage(2);
		host.play("R");
		host.touch(790, 10);
		host.pressMessage(4);
		// The restart counts on level 2 only, and reaching level 2 stores it as max_level.
		assertEquals(1, host.app.getTable().levelPassed(2).nbAttemptsTotal);
		assertEquals(1, host.app.getTable().levelPassed(1).nbAttemptsTotal);
		assertEquals("2", AppHost.prefs().getString("max_level", ""));
	}

	@Test
	public void nextAfterTheLastAvailableLevelShowsCongratulations() {
		host = new AppHost();
		// Every available level but 14 is passed, so finishing 14 leaves no next level. Next then
		// ends the game on the congratulations screen.
		for (int id : new int[] {1, 2, 3, 4, 5, 7, 8, 10, 11, 13}) {
			host.app.getTable().updatePassed(id, 10);
		}
		host.openLevel(14, true);
		host.pressMessage(2);
		host.play("DDRRULLUURRDDDR");
		assertTrue(host.title().startsWith("Level complete!"));
		host.pressMessage(3);
		assertTrue(host.game.isFinishing());
		host.closeGame();
		assertEquals(App.CONGRATS, host.app.getScreen());
		assertTrue(host.shown(R.id.congrats));
	}

	@Test
	public void theLoopWaitsWhileTheSurfaceIsGoneAndEndsWithTheGame() throws Exception {
		host = new AppHost();
		host.openLevel(1, true);
		Thread loop = AppHost.field(host.panel, "thread");
		// Losing the surface must stop frames but keep the thread alive. The 150 ms sleep covers a
		// frame in flight, plus the one-frame wait the loop makes after a stop, before the counter
		// is read.
		host.panel.surfaceDestroyed(host.panel.getHolder());
		Thread.sleep(150);
		long frame = AppHost.field(host.panel, "frameTicker");
		Thread.sleep(150);
		assertEquals(frame, (long) AppHost.<Long>field(host.panel, "frameTicker"));
		assertTrue(loop.isAlive());
		// A new surface resumes frames on the same thread.
		host.panel.surfaceCreated(host.panel.getHolder());
		Thread.sleep(150);
		assertNotEquals(frame, (long) AppHost.<Long>field(host.panel, "frameTicker"));
		// isAlive is checked right after this call, so cleanup(0) must not return before the
		// thread has ended.
		host.game.cleanup(0);
		assertFalse(loop.isAlive());
	}
}
