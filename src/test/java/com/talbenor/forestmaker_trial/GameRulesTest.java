package com.talbenor.forestmaker_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of MainGamePanel on the shipped levels, stepped without the loop. Coordinates here
 * are the level's own (0-based, without the border that the panel adds).
 */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
	private static final int LEFT = 1, UP = 2, RIGHT = 3, DOWN = 4;
	private AppHost host;
	private MainGamePanel panel;

	private void open(int level) {
		host = new AppHost();
		panel = host.openLevel(level, false);
	}

	private boolean ok(int x, int y, int dir) {
		return panel.checkMoveOk(x + 1, y + 1, dir);
	}

	private MainGamePanel.MapBuilder.Cell cell(int x, int y) {
		List<MainGamePanel.MapBuilder.Cell> cells = AppHost.field(panel, "level_cells");
		return cells.get((y + 1) * panel.level_dim[0] + x + 1);
	}

	private String peonAt() {
		MainGamePanel.MapBuilder.Cell peon = AppHost.field(panel, "peon");
		return (peon.getPosX() - 1) + "," + (peon.getPosY() - 1);
	}


	@Test
	public void arrowsLetThePeonThroughOneWayOnceAndTheExitOnlyTakesThePeon() {
		open(2);
		assertTrue(ok(0, 0, DOWN));       // into the down arrow at 0,1
		assertTrue(ok(3, 2, LEFT));       // into the left arrow at 2,2 moving left
		assertFalse(ok(2, 1, DOWN));      // into the left arrow moving down
		assertTrue(ok(5, 3, UP));         // up arrow at 5,2
		assertFalse(ok(5, 1, DOWN));
		assertTrue(ok(1, 4, RIGHT));      // right arrow at 2,4
		assertFalse(ok(3, 4, LEFT));
		assertFalse(ok(0, 0, UP));        // border
		assertFalse(ok(5, 0, RIGHT));     // the exit, asked for a cell the peon is not on (a boulder)
		host.step("RRRRR");
		assertTrue(ok(5, 0, RIGHT));      // the exit, from the peon's cell

		open(2);
		host.step("DD");
		assertEquals(1, cell(0, 1).getItem()); // the arrow left behind is a tree
		assertFalse(ok(0, 2, UP));
	}

	@Test
	public void treesSheepAndFencesBlock() {
		open(4);
		assertFalse(ok(1, 0, RIGHT)); // sheep
		host.step("RR");
		assertEquals("1,0", peonAt());
		assertEquals(1, cell(0, 0).getItem());
		assertFalse(ok(0, 1, UP));    // the tree the peon left
		open(3);
		assertFalse(ok(2, 0, RIGHT)); // fence
	}

	@Test
	public void boulderRowsArePushedTogetherUntilSomethingStopsThem() {
		open(5);
		assertTrue(ok(3, 0, DOWN));  // boulder 3,1 onto the empty 3,2
		assertTrue(ok(3, 2, LEFT));  // boulders 2,2 and 1,2 onto the empty 0,2
		host.step("RRRDDL");
		assertEquals("2,2", peonAt());
		List<MainGamePanel.MapBuilder.Cell> boulders = AppHost.field(panel, "boulders");
		StringBuilder at = new StringBuilder();
		for (MainGamePanel.MapBuilder.Cell boulder : boulders) {
			at.append(boulder.getPosX() - 1).append(',').append(boulder.getPosY() - 1).append(' ');
		}
		assertEquals("3,3 0,2 1,2 ", at.toString());
		assertEquals(9, cell(0, 2).getItem());
		assertEquals(9, cell(1, 2).getItem());
		assertFalse(ok(2, 2, LEFT)); // the row now rests against the border
	}

	@Test
	public void aPortalSendsThePeonToItsTwinAndStaysAPortal() {
		open(3);
		host.step("RRDDDLLUUR");
		assertEquals("5,2", peonAt());
		assertEquals(12, cell(1, 1).getItem());
		assertEquals(1, cell(0, 1).getItem());
		host.step("U");
		assertEquals("5,1", peonAt());
		assertEquals(12, cell(5, 2).getItem());
		assertEquals(10, panel.curTrees);
	}

	@Test
	public void theAxeIsPickedUpAndCutsTheTreeThePeonFaces() {
		open(7);
		host.step("A");
		assertEquals("No axe!", host.title());
		host.step("R");
		assertEquals(1, panel.nbAxe);
		host.step("A");
		assertEquals("No tree there!", host.title());
		host.step("RR");
		assertEquals("2,0", peonAt());
		int trees = panel.curTrees;
		host.step("A");
		assertEquals(0, cell(3, 0).getItem());
		assertEquals(trees - 1, panel.curTrees);
		assertEquals(0, panel.nbAxe);
		assertTrue(ok(2, 0, RIGHT));
	}

	@Test
	public void litTntClearsTheThreeByThreeAroundItAfterItsFuse() {
		open(10);
		host.step("R");
		assertEquals(1, panel.nbTNT);
		host.step("DDRRT");
		assertEquals(13, cell(3, 2).getItem());
		host.step("UU");
		assertEquals(1, cell(4, 2).getItem());
		host.idle(3000);
		assertEquals(8, cell(3, 2).getItem());
		assertEquals(1, cell(4, 2).getItem());
		host.idle(200);
		for (int y = 1; y <= 3; y++) {
			for (int x = 2; x <= 4; x++) {
				assertEquals(x + "," + y, 8, cell(x, y).getItem());
			}
		}
		assertEquals(1, cell(4, 0).getItem());
		assertNull(AppHost.field(panel, "posTNT"));
		assertFalse(panel.levelComplete);
		assertTrue(ok(3, 1, DOWN));
		assertTrue(ok(3, 2, RIGHT));
	}

	@Test
	public void eachChargeKeepsItsFuseAndARestartCancelsThoseStillLit() {
		open(10);
		host.step("R");
		panel.nbTNT = 2;
		host.step("DDRRTUU");
		host.idle(1000);
		host.step("T");                           // a second charge at 3,0, 1 s after the first
		host.idle(2300);
		assertEquals(8, cell(3, 1).getItem());    // the first one's ring
		assertEquals(13, cell(3, 0).getItem());
		host.idle(900);
		assertEquals(8, cell(3, 0).getItem());
		assertEquals("Boom!", host.title());

		open(10);
		host.step("RDDRRT");
		host.idle(1000);
		panel.loadLevel(true);
		assertNull(AppHost.field(panel, "posTNT"));
		host.step("RDDRRTUU");
		host.idle(2100);
		assertEquals(13, cell(3, 2).getItem());
		host.idle(1100);
		assertEquals(8, cell(3, 2).getItem());
	}

	@Test
	public void thePeonInTheBlastOrItsRingFailsTheLevel() {
		open(10);
		host.step("RT");
		host.idle(3000);
		assertEquals("Boom!", host.title());
		assertTrue(panel.levelComplete);
		assertEquals(1, host.app.getTable().levelPassed(10).nbAttemptsTotal);
		host.idle(200);

		panel.loadLevel(true);
		host.step("RTD");
		host.idle(3000);
		assertFalse(panel.levelComplete);
		host.idle(200);
		assertEquals("Boom!", host.title());
		assertEquals(2, host.app.getTable().levelPassed(10).nbAttemptsTotal);
	}
}
