/*
 * Checks the level table's bookkeeping as the menus and game use it: one row per level, attempts
 * and times added by passes and failures, the score summary, the choice of next level, and the
 * reset. Chapter 0 holds levels 1 to 3, and each later chapter holds the next three.
 */
package com.talbenor.forestmaker_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the LEVELS table that the menus and the game rest on. */
@RunWith(RobolectricTestRunner.class)
public class DBTableTest {
	private App app;
	private DBTable table;

	@Before
	public void launch() {
		// AppHost launches the menus past the splash, so the rows already exist. Robolectric gives
		// each test a new application, so each test starts from blank rows.
		app = new AppHost().app;
		table = app.getTable();
	}

	@Test
	public void createDBMakesABlankRowPerLevelWithItsChapterOnce() {
		LevelInfo[] levels = table.allLevels();
		assertEquals(15, levels.length);
		assertEquals(1, levels[0].id_level);
		assertEquals(0, levels[2].chapter);
		assertEquals(1, levels[3].chapter);
		assertEquals(4, levels[14].chapter);
		assertFalse(levels[14].passed);
		assertEquals(1, levels[14].season);
		table.updatePassed(1, 30);
		// A second createDB must neither add rows nor blank the recorded pass of level 1.
		table.createDB();
		assertEquals(15, table.countExistinglevels());
		assertTrue(table.levelPassed(1).passed);
		assertEquals(3, table.allLevelsOfChapter(2).length);
	}

	@Test
	public void updatePassedRecordsTheFirstPassThenOnlyImprovements() {
		table.updateFailed(2, 20);
		table.updatePassed(2, 50);
		LevelInfo first = table.levelPassed(2);
		assertTrue(first.passed);
		assertEquals(2, first.nbAttemptsNeeded);
		assertEquals(2, first.nbAttemptsTotal);
		assertEquals(50, first.durationPassed);
		assertEquals(50, first.durationPassedBest);
		// Total time counts failed and passed runs alike: 20 + 50 = 70. A first pass is not an
		// improvement.
		assertEquals(70, first.totalTimeSpent);
		assertEquals(0, first.improved);

		table.updatePassed(2, 60);
		LevelInfo slower = table.levelPassed(2);
		assertEquals(50, slower.durationPassedBest);
		assertEquals(0, slower.improved);
		// Only a faster pass (40 < 50) moves the best time and sets improved. Attempts needed and
		// durationPassed keep the first pass, while the totals reach 4 attempts and 20 + 50 + 60 +
		// 40 = 170.
		table.updatePassed(2, 40);
		LevelInfo faster = table.levelPassed(2);
		assertEquals(2, faster.nbAttemptsNeeded);
		assertEquals(4, faster.nbAttemptsTotal);
		assertEquals(50, faster.durationPassed);
		assertEquals(40, faster.durationPassedBest);
		assertEquals(1, faster.improved);
		assertEquals(170, faster.totalTimeSpent);
	}

	@Test
	public void updateFailedCountsNeededAttemptsOnlyUntilPassed() {
		// Cleared first, so the later check shows that recording a failure sets the flag again.
		app.setUntouched(false);
		table.updateFailed(3, 10);
		table.updateFailed(3, 5);
		LevelInfo failed = table.levelPassed(3);
		assertFalse(failed.passed);
		assertEquals(2, failed.nbAttemptsNeeded);
		assertEquals(2, failed.nbAttemptsTotal);
		assertEquals(15, failed.totalTimeSpent);
		assertTrue(app.getUntouched());
		// Needed attempts stop at the passing third try. The later failure adds only to the total,
		// giving 4, and to the time, giving 10 + 5 + 7 + 3 = 25.
		table.updatePassed(3, 7);
		table.updateFailed(3, 3);
		LevelInfo after = table.levelPassed(3);
		assertEquals(3, after.nbAttemptsNeeded);
		assertEquals(4, after.nbAttemptsTotal);
		assertEquals(25, after.totalTimeSpent);
	}

	@Test
	public void calculateScoreCountsPassedLevelsAndBestTimes() {
		DBTable.ScoreInfo none = table.calculateScore();
		assertEquals(0, none.max_level);
		assertEquals(0, none.total_time);
		assertEquals("", none.date_passed);
		table.updatePassed(5, 30);
		table.updatePassed(5, 20);
		table.updatePassed(1, 100);
		table.updateFailed(2, 999);
		// The best times of the two passed levels, 20 and 100, make 120. The failed level's 999 is
		// left out.
		DBTable.ScoreInfo score = table.calculateScore();
		assertEquals(2, score.max_level);
		assertEquals(120, score.total_time);
		assertEquals(table.levelPassed(5).datePassed, score.date_passed);
	}

	@Test
	public void findNextLevelSkipsPassedAndTrialLockedLevels() {
		app.setLevel(1);
		assertEquals(2, table.findNextLevel());
		app.setLevel(3);
		assertEquals(4, table.findNextLevel());
		app.setLevel(5);
		// Trial-locked level 6 is skipped, so 5 leads to 7; once 7 is passed, 5 leads to 8.
		assertEquals(7, table.findNextLevel());
		table.updatePassed(7, 10);
		assertEquals(8, table.findNextLevel());
		app.setLevel(14);
		// From the last level the search wraps round to 1.
		assertEquals(1, table.findNextLevel());
	}

	@Test
	public void findNextLevelIsMinusOneWhenEveryAvailableLevelIsPassed() {
		// All levels but 6, 9, 12 and 15, the locked third levels of chapters 1 to 4, so the
		// wrapped search from 14 finds none.
		for (int id : new int[] {1, 2, 3, 4, 5, 7, 8, 10, 11, 13, 14}) {
			table.updatePassed(id, 10);
		}
		app.setLevel(14);
		assertEquals(-1, table.findNextLevel());
	}

	@Test
	public void resetScoresBlanksEveryRow() {
		table.updatePassed(1, 10);
		table.updateFailed(9, 10);
		table.resetScores();
		LevelInfo[] levels = table.allLevels();
		assertEquals(15, levels.length);
		for (LevelInfo level : levels) {
			assertFalse(level.passed);
			assertEquals(0, level.nbAttemptsTotal);
			assertNull(level.datePassed);
		}
		assertEquals(4, levels[14].chapter);
	}
}
