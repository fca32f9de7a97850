/*
 * Drives each menu screen of Activity_Menus the way a player would. AppHost launches it past the
 * splash; the tests then click views, send keys or set the screen directly. They read back the
 * App's screen constant, view visibility and texts, the stored preferences and the level table.
 * Preferences that the launch must read are written before the launch. Activities the menus start,
 * for the browser or the game, are read from the activity's shadow instead of being run.
 */
package com.talbenor.forestmaker_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu screens, each from the launch on, through the views as the player uses them. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {


	@Test
	public void launchShowsSplashThenMenuWithLevelsOptionsAndAnimation() {
		// music 0 and max_level 4 are stored before the launch, so the music icon starts off and
		// the start button offers a restart at level 4. Sound, left unset, is on.
		AppHost.prefs().edit().putString("music", "0").putString("max_level", "4").commit();
		AppHost host = new AppHost();
		assertTrue(host.shown(R.id.main));
		assertFalse(host.shown(R.id.splash));
		assertEquals(App.MAIN_MENU, host.app.getScreen());
		assertEquals(15, host.app.getTable().allLevels().length);
		assertEquals(15, host.app.getNbLevel());
		assertFalse(host.app.getMusic());
		assertTrue(host.app.getSound());
		assertEquals(R.drawable.music_off, shadowOf(((ImageView) host.menus.findViewById(R.id.options_music_1)).getDrawable()).getCreatedFromResId());
		assertEquals("Restart\nL.4", host.text(R.id.start_button));
		// The animation counts as present when mainFrame has any child view.
		assertTrue(((ViewGroup) host.menus.findViewById(R.id.mainFrame)).getChildCount() > 0);
		assertEquals(1, ((ViewGroup) host.menus.findViewById(R.id.upperFrame)).getChildCount());
		assertTrue(host.shown(R.id.trial));
	}

	@Test
	public void splashStaysForTwoSeconds() {
		Start.giveMediaInfo();
		// Built without AppHost, so the main looper never idles and the splash is still up;
		// AppHost idles 2100 ms to get past it.
		Activity_Menus menus = org.robolectric.Robolectric.buildActivity(Activity_Menus.class).setup().get();
		assertTrue(menus.findViewById(R.id.splash).isShown());
		assertEquals(App.SPLASH, ((App) menus.getApplication()).getScreen());
	}

	@Test
	public void chaptersListEveryChapterWithProgressAndOpenOne() {
		AppHost host = new AppHost();
		// 3725 s = 3600 + 120 + 5, shown as 1h 2min 5sec. It appears as both the completed time
		// and the time spent, since level 2 belongs to chapter 0.
		host.app.getTable().updatePassed(2, 3725);
		host.click(R.id.levels_button);
		assertEquals(App.CHAPTER_SELECT, host.app.getScreen());
		LinearLayout rows = (LinearLayout) host.menus.findViewById(R.id.ChaptersScrollLayout);
		// One row for each chapter, 0 to 4; clicking row 2 opens chapter 2's level list.
		assertEquals(5, rows.getChildCount());
		TextView name = rows.getChildAt(0).findViewById(R.id.chapter_name);
		assertEquals(host.menus.getString(host.menus.getStringIdentifier("chapter_0")), name.getText().toString());
		TextView desc = rows.getChildAt(0).findViewById(R.id.chapter_desc);
		assertEquals("1 of 3 levels completed in: 1h 2min 5sec.\nTime spent on this chapter: 1h 2min 5sec.", desc.getText().toString());
		rows.getChildAt(2).performClick();
		assertEquals(App.LEVEL_SELECT, host.app.getScreen());
		assertEquals(2, host.app.getChapter());
		assertTrue(host.shown(R.id.levels));
	}

	@Test
	public void levelsOfAChapterAboveZeroPlayOnlyTheFirstTwoInTheTrial() {
		AppHost host = new AppHost();
		// One recorded failure of level 4 gives the first row its failed text and icon.
		host.app.getTable().updateFailed(4, 10);
		host.app.setChapter(1);
		host.menus.setScreen(App.LEVEL_SELECT);
		LinearLayout rows = (LinearLayout) host.menus.findViewById(R.id.LevelsScrollLayout);
		assertEquals(3, rows.getChildCount());
		TextView title = (TextView) ((ViewGroup) host.menus.findViewById(R.id.levels)).getChildAt(0);
		assertEquals(host.menus.getString(host.menus.getStringIdentifier("chapter_1")), title.getText().toString());
		assertEquals("4.", ((TextView) rows.getChildAt(0).findViewById(R.id.level_id)).getText().toString());
		assertEquals("6x4 - 1 attempt, unsuccessful.", ((TextView) rows.getChildAt(0).findViewById(R.id.level_desc)).getText().toString());
		assertTrue(rows.getChildAt(0).findViewById(R.id.level_icon_f).isShown());
		assertEquals("6x4 - Not attempted yet.", ((TextView) rows.getChildAt(1).findViewById(R.id.level_desc)).getText().toString());
		// The third level of a chapter above 0 is locked: its row shows the lock icon, and its
		// click is not handled (performClick is false), so the screen stays as it is.
		assertEquals("6x4 - Not available in this trial version", ((TextView) rows.getChildAt(2).findViewById(R.id.level_desc)).getText().toString());
		assertTrue(rows.getChildAt(2).findViewById(R.id.level_icon_l).isShown());
		assertFalse(rows.getChildAt(2).performClick());
		assertEquals(App.LEVEL_SELECT, host.app.getScreen());

		// A playable row sets the level and starts the game activity for a result.
		rows.getChildAt(1).performClick();
		assertEquals(5, host.app.getLevel());
		Intent game = shadowOf(host.menus).getNextStartedActivityForResult().intent;
		assertEquals(Activity_Game.class.getName(), game.getComponent().getClassName());
	}

	@Test
	public void chapterZeroPlaysEveryLevel() {
		AppHost host = new AppHost();
		host.app.setChapter(0);
		host.menus.setScreen(App.LEVEL_SELECT);
		LinearLayout rows = (LinearLayout) host.menus.findViewById(R.id.LevelsScrollLayout);
		assertEquals(3, rows.getChildCount());
		// In chapter 0 the third row is playable, unlike in later chapters.
		assertTrue(rows.getChildAt(2).performClick());
		assertEquals(3, host.app.getLevel());
	}

	@Test
	public void scoresShowPassedLevelsTimeDateAndName() {
		AppHost host = new AppHost();
		host.app.getTable().updatePassed(1, 65);
		host.app.getTable().updatePassed(3, 10);
		host.app.WR_rank = "7";
		host.app.WR_name = "ann";
		host.click(R.id.scores_button);
		assertEquals(App.HIGH_SCORES, host.app.getScreen());
		// Two of 15 levels are passed, with the world rank appended. 65 + 10 = 75 s shows as 0h
		// 1min 15sec.
		assertEquals("2 / 15 - WR #7", host.text(R.id.maxlevel));
		assertEquals("in 0h 1min 15sec", host.text(R.id.totaltime));
		assertEquals("Registered as: ann", host.text(R.id.registeredAs));
		// Both passes were just recorded, so the shown date is today's, in this format.
		assertEquals(new java.text.SimpleDateFormat("dd MMM yyyy").format(new java.util.Date()), host.text(R.id.datemaxlevel));
		assertEquals("Reset", host.text(R.id.reset));
	}

	@Test
	public void resetAfterConfirmBlanksLevelsAndProgress() {
		AppHost host = new AppHost();
		host.app.getTable().updatePassed(1, 65);
		// Stored progress that the reset must overwrite.
		AppHost.prefs().edit().putString("max_level", "2").putString("rank", "5").commit();
		host.click(R.id.scores_button);
		host.click(R.id.reset);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle(50);
		for (LevelInfo level : host.app.getTable().allLevels()) {
			assertFalse(level.passed);
			assertEquals(0, level.nbAttemptsTotal);
		}
		assertEquals(15, host.app.getTable().allLevels().length);
		// After the confirmed reset, max_level goes back to 1 and rank to 0, and the button reads
		// Done.
		assertEquals("1", AppHost.prefs().getString("max_level", ""));
		assertEquals("0", AppHost.prefs().getString("rank", ""));
		assertEquals("Done", host.text(R.id.reset));
		// Only the leading "0 / 15" is compared, so whatever follows it is not checked.
		assertEquals("0 / 15", host.text(R.id.maxlevel).substring(0, 6));
	}

	@Test
	public void resetDeclinedKeepsProgress() {
		AppHost host = new AppHost();
		host.app.getTable().updatePassed(1, 65);
		host.click(R.id.scores_button);
		host.click(R.id.reset);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button leaves the rows and the button text as they were.
		assertTrue(host.app.getTable().levelPassed(1).passed);
		assertEquals("Reset", host.text(R.id.reset));
	}

	@Test
	public void optionsPanelTogglesAndStoresEachOption() {
		AppHost host = new AppHost();
		// The menu key opens the options panel; each option turned off is stored as "0".
		host.key(KeyEvent.KEYCODE_MENU);
		assertTrue(host.shown(R.id.optionsFrame));
		// options_music_2 turns the music off, and the icon on options_music_1 follows.
		host.click(R.id.options_music_2);
		assertFalse(host.app.getMusic());
		assertEquals("0", AppHost.prefs().getString("music", ""));
		assertEquals(R.drawable.music_off, shadowOf(((ImageView) host.menus.findViewById(R.id.options_music_1)).getDrawable()).getCreatedFromResId());
		host.click(R.id.options_haptic_1);
		host.click(R.id.options_sound_3);
		host.click(R.id.options_anim_1);
		assertEquals("0", AppHost.prefs().getString("haptic", ""));
		assertEquals("0", AppHost.prefs().getString("sound", ""));
		assertEquals("0", AppHost.prefs().getString("anim", ""));
		assertFalse(host.app.getAnim());
		// A second click on options_anim_1 turns animation back on, and its icon follows.
		host.click(R.id.options_anim_1);
		assertTrue(host.app.getAnim());
		assertEquals(R.drawable.anim_on, shadowOf(((ImageView) host.menus.findViewById(R.id.options_anim_1)).getDrawable()).getCreatedFromResId());
		// While the panel is open the menu buttons do nothing; Back closes it
		host.click(R.id.scores_button);
		assertEquals(App.MAIN_MENU, host.app.getScreen());
		host.key(KeyEvent.KEYCODE_BACK);
		assertFalse(host.shown(R.id.optionsFrame));
		// Back only closes the panel here; on the bare main menu it opens the exit prompt instead,
		// as the exit test shows.
		assertEquals(App.MAIN_MENU, host.app.getScreen());
		// menu_options reopens the panel, as the menu key does.
		host.click(R.id.menu_options);
		assertTrue(host.shown(R.id.optionsFrame));
	}

	@Test
	public void creditsScrollAndLinkToTheMusicSite() {
		AppHost host = new AppHost();
		host.click(R.id.credits_button);
		assertEquals(App.CREDITS, host.app.getScreen());
		assertTrue(host.shown(R.id.credits));
		assertTrue(host.text(R.id.copyright).endsWith("1.0_Trial"));
		// The credits music is playing once the screen is shown.
		assertTrue(AppHost.<MediaPlayer>field(host.app, "_mpC").isPlaying());
		host.idle(1000);
		// After one second of looper time the credits have scrolled by themselves.
		assertTrue(((ScrollView) host.menus.findViewById(R.id.CreditsScrollView)).getScrollY() > 0);
		// The link is read as the next started activity; no browser opens.
		host.click(R.id.pirlink);
		assertEquals("http://www.partnersinrhyme.com", host.nextStarted().getDataString());
	}

	@Test
	public void linksOpenTheBrowserAtTheirAddress() {
		AppHost host = new AppHost();
		host.click(R.id.rankings_button);
		Intent rankings = host.nextStarted();
		assertEquals(Intent.ACTION_VIEW, rankings.getAction());
		assertEquals("http://www.forestgame.example/", rankings.getDataString());
		// With no WR_id the rankings open the bare address; once an id is set, it is passed as the
		// id query parameter.
		host.app.WR_id = "42";
		host.click(R.id.rankings_button);
		assertEquals("http://www.forestgame.example/?id=42", host.nextStarted().getDataString());
		// The upgrade and social buttons each start a view of their own address.
		host.click(R.id.upgrade_button);
		assertEquals("https://market.android.com/details?id=com.talbenor.forestmaker", host.nextStarted().getDataString());
		host.click(R.id.menu_facebook);
		assertTrue(host.nextStarted().getDataString().startsWith("http://www.facebook.com/"));
		// The policy link sits on the user-details screen, so that screen is set first.
		host.menus.setScreen(App.USER_DETAILS);
		host.click(R.id.policy);
		assertEquals("http://www.forestgame.example/?p=policy", host.nextStarted().getDataString());
	}

	@Test
	public void backGoesToEachParentScreen() {
		AppHost host = new AppHost();
		// Each pair holds a screen and the screen Back leads to: user details go back to the
		// scores, the level list to the chapters, and the others to the main menu.
		int[][] parents = {{App.HIGH_SCORES, App.MAIN_MENU}, {App.CREDITS, App.MAIN_MENU}, {App.CONGRATS, App.MAIN_MENU},
			{App.CHAPTER_SELECT, App.MAIN_MENU}, {App.USER_DETAILS, App.HIGH_SCORES}, {App.LEVEL_SELECT, App.CHAPTER_SELECT}};
		for (int[] pair : parents) {
			// setScreen jumps straight to each screen, so no pair depends on the one before it.
			host.menus.setScreen(pair[0]);
			host.key(KeyEvent.KEYCODE_BACK);
			assertEquals("back from " + pair[0], pair[1], host.app.getScreen());
		}
	}

	@Test
	public void exitPromptNoReturnsToMenuYesEndsAndReleasesSound() {
		AppHost host = new AppHost();
		// Back on the main menu asks before leaving.
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(App.REALLY_EXIT, host.app.getScreen());
		assertTrue(host.shown(R.id.exit));
		host.click(R.id.no_button);
		assertEquals(App.MAIN_MENU, host.app.getScreen());
		assertFalse(host.menus.isFinishing());
		host.key(KeyEvent.KEYCODE_BACK);
		// Yes finishes the activity, releases the sounds and the menu music player, and sets
		// firstTime again.
		host.click(R.id.yes_button);
		assertTrue(host.menus.isFinishing());
		assertNull(host.app.getSounds());
		assertNull(AppHost.field(host.app, "_mpM"));
		assertTrue(host.app.firstTime);
	}

	@Test
	public void volumeKeysChangeTheMusicStreamAndDebugIconTogglesDiagnostics() {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Set before the launch so the keys start from 5: up gives 6, and two downs give 4.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		AppHost host = new AppHost();
		host.key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
		host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		assertFalse(host.shown(R.id.dense));
		// A long click on the debug view toggles the diagnostics line on, and a second one hides
		// it.
		host.menus.findViewById(R.id.debug).performLongClick();
		assertTrue(host.shown(R.id.dense));
		// The line begins with the version, the id and the screen size, and ends with the cell
		// field.
		assertTrue(host.text(R.id.dense).startsWith("v.1.0_Trial   id:0   800x480"));
		assertTrue(host.text(R.id.dense).endsWith("cell:40.0"));
		host.menus.findViewById(R.id.debug).performLongClick();
		assertFalse(host.shown(R.id.dense));
	}
}
