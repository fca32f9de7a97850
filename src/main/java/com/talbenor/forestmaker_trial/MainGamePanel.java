/*
 * Runs one level of a tile puzzle on a SurfaceView: a walker moves across a grid, leaving a tree
 * on each cell it vacates, and must reach the exit with at least the level's tree count. loadLevel
 * reads the level from string resources and hands them to the inner MapBuilder, which yields the
 * floor, grid and level Cell lists, the boulders, the walker and the on-screen Keys. Each frame,
 * update() advances animations, the walker's sliding offset and auto-scroll, and render() draws
 * the scaled scene and then the unscaled buttons, message box and score. Touches go to
 * onTouchEvent, which routes button hits to peonAction. afterEffects then settles each finished
 * action (tree planting, pickups, portals, win, stuck or fail), and the explodeTNT Runnable
 * resolves lit charges on a Handler. Grid lookups index level_cells as y * level_dim[0] + x, where
 * level_dim counts the one-cell border that MapBuilder adds.
 */
package com.talbenor.forestmaker_trial;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.FloatMath;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talbenor.forestmaker_trial.MainGamePanel.MapBuilder.Cell;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Registered as its own SurfaceHolder callback, so the holder's lifecycle drives start() and the
 * pausing of the game thread; the thread object is created once and reused across pauses.
 */
public class MainGamePanel extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = MainGamePanel.class.getSimpleName();
	/**
	 * At 30, framePeriod becomes 1000 / 30 = 33 ms, so update() runs its frame work only when more
	 * than 33 ms have passed since frameTicker.
	 */
	private static int FPS = 30; // fixed FPS
	private int framePeriod; // milliseconds
	/**
	 * Starts at 0, so the first update() call always passes the frame gate.
	 */
	private long frameTicker; // the time of the last frame update
	private MainGameThread thread;

	// Shared preferences
	protected static final String SHARED_PREFS_NAME = "forestmaker_preferences";
	protected static final String MAX_LEVEL_SHARED_PREF = "max_level";

	// CONSTANTS 
	protected float SCALE_FACTOR = 1f;
	/**
	 * Ratio of the enlarged cell size to CELL_SIZE, set once in the constructor; it also scales
	 * the buttons, the menu sprite and all overlay text.
	 */
	protected float SCALE_RESIZED = 1f;
	/**
	 * Largest scale at which the whole level plus a margin fits beside the menu column, capped at
	 * SCALE_RESIZED; loadLevel computes it.
	 */
	protected float SCALE_FIT = 1f;
	/**
	 * Replaced in the constructor by the app's base cell size times density; every grid-to-pixel
	 * conversion multiplies by it.
	 */
	protected float  CELL_SIZE = 32;
	/**
	 * Width before density scaling that is kept free on the right for the button column; the fit
	 * scale, both scroll clamps and auto-scroll subtract MENU_RIGHT * density from the screen
	 * width.
	 */
	protected float MENU_RIGHT = 116;
	protected float MENU_BOTTOM = 58;
	/**
	 * Both sizes are multiplied by density in the constructor and then act as tags: setMessage and
	 * displayMessage use the small sprite only when the size equals MESSAGE_SMALL, and any other
	 * value gets the large one.
	 */
	protected int MESSAGE_SMALL = 59;
	protected int MESSAGE_LARGE = 133;
	protected int SPEED = 6;
	/**
	 * Pixels the walker's offset shrinks by each frame. With CELL_SIZE 32 and SPEED 6, (int) 32 /
	 * 6 = 5, so a move runs 32, 27, 22, 17, 12, 7, 2, 0 over seven frames. The constructor,
	 * loadLevel and the zoom key all recompute it.
	 */
	protected int STEP_SIZE = (int) CELL_SIZE / SPEED;
	/**
	 * When not empty, displayScore shows this text in place of the timer.
	 */
	protected String debug = "";

	// OBJECTS
	protected App app = null;
	/**
	 * The hosting activity; it supplies string resources and preferences, and its cleanup call
	 * leaves the game screen.
	 */
	protected Activity_Game act = null;

	// GAME PARAMETERS
	protected boolean fitToPage = true;

	// SCROLLING
	protected int scroll_x = 0;
	/**
	 * Together with scroll_x above, this is the scene's screen-pixel translation: render maps a
	 * scene point p to SCALE_FACTOR * p + scroll. The drag clamps and auto-scroll clamps keep both
	 * values at or below 0.
	 */
	protected int scroll_y = 0;
	/**
	 * Time of the current press in ms, or 0 when no finger is down. A non-zero value stops a
	 * repeated ACTION_DOWN from re-running the hit tests and pauses auto-scroll in update().
	 */
	protected long isTouched = 0;
	protected int isTouched_x = 0;
	protected int isTouched_y = 0;
	/**
	 * Pixel distance the sprite still has to slide. peonAction sets it to plus or minus CELL_SIZE
	 * on a move, and update() walks it to 0. While either offset is non-zero the walker is
	 * mid-move, and afterEffects returns at once.
	 */
	protected int peon_offset_x = 0;
	protected int peon_offset_y = 0;
	/**
	 * Cell the walker stood on before the last action. afterEffects plants a tree there, and
	 * render draws the walker with that cell during some slides. Callers set it to the current
	 * cell when the walker did not move, so the tree and portal steps are skipped.
	 */
	protected int peon_previous_x = 0;
	protected int peon_previous_y = 0;
	/**
	 * True from the start of an action until afterEffects has fully settled it; a key press while
	 * it is true forces the pending move to finish first.
	 */
	protected boolean peonBusy = false;

	// MESSAGES
	protected String message_text = "";
	/**
	 * message_text above holds the box as pipe-separated lines (title, info lines, stats). An
	 * empty value means no box is open, which is the test both onTouchEvent and render branch on.
	 */
	protected String message_keys = "";
	protected int message_size = MESSAGE_SMALL;
	/**
	 * Set when a touch on the message box misses a key. displayMessage draws nothing while it is
	 * set and ACTION_UP clears it, so a finger held off the keys hides the box.
	 */
	protected boolean message_trans = false;
	/**
	 * Sprite of the message box being shown; setMessage reads its height to place the keys.
	 */
	protected Bitmap message = null;
	/**
	 * Keys of the open message box, rebuilt by each setMessage call that has text; only these
	 * receive touches while a box is shown.
	 */
	private ArrayList<Key> message_buttons = null;

	// ANIMATED CLOUDS
	private Bitmap bitmapClouds = null;
	/**
	 * Index 0 is the uptime in ms at which setCloud next replaces the cloud, with 0 meaning no
	 * cloud is active. Indices 1 and 2 grow by the speeds in 3 and 4 on every update() call.
	 */
	private double[] animatedCloudData = new double[] { 0, 0, 0, 0, 0 }; // time, x, y, speed_x, speed_y
	/**
	 * Slot 0 holds the current cloud bitmap, which is drawn only while animation is on.
	 */
	private Object[] animatedClouds = new Object[2]; // bmp

	// GAME COMPLETE BASED ON TREES
	protected int curTrees = 0;

	// SCORE
	protected long finalDuration = 0;

	// TEXT
	protected int nbAxe = 0;
	protected int nbTNT = 0;
	/**
	 * Slots are x, y and Paint for the counter text. MapBuilder stores Float coordinates only for
	 * levels that contain axes (TNT likewise). render casts them only when the count is above 0,
	 * which needs an item that was on the map at build time.
	 */
	Object[] text_nbAxe = new Object[] { 0, 0, null };
	Object[] text_nbTNT = new Object[] { 0, 0, null };

	// TNT
	private ArrayList<int[]> posTNT = null;
	// Every fuse is timed on this one handler, so loadLevel can cancel those still pending.
	private Handler tntHandler = new Handler();

	// LEVELS
	protected int id_level = 0;
	protected int nbTrees = 0;
	/**
	 * Level width and height read from resources. MapBuilder adds 2 to each for the border, so
	 * from then on they count border cells too and give the row stride of level_cells.
	 */
	protected int[] level_dim = new int[2];
	/**
	 * Number of cells needed to cover the screen at SCALE_FIT, used for the water and grass floor.
	 */
	protected int[] floor_dim = new int[2];
	/**
	 * Distance between the first two fingers at the last ACTION_POINTER_DOWN.
	 */
	protected float fingerDistance = 0;
	
	// Display density
	protected float density = 1f;

	// game loop
	private boolean mGameIsRunning; // Bool to avoid multiple starts of the game loop
	/**
	 * Touch mode: ACTION_DOWN sets DRAG, a second finger more than 10 px away sets ZOOM, and
	 * lifting a finger resets it to NONE. Only DRAG lets ACTION_MOVE scroll the view.
	 */
	int mode = 0;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int TAP = 3;

	// Cells for the grid (brushes)
	private ArrayList<Cell> floor_cells = null;
	private ArrayList<Cell> grid_cells = null;
	/**
	 * Row-major level cells including the border. Lookups by y * level_dim[0] + x need exactly one
	 * entry per position; MapBuilder adds one for every position that received a sprite.
	 */
	private ArrayList<Cell> level_cells = null;

	// Game objects
	private ArrayList<Key> buttons = null;
	/**
	 * The walker: a Cell outside level_cells whose posX/posY are grid coordinates and whose column
	 * selects its facing and its action animation.
	 */
	private Cell peon = null;
	/**
	 * Boulders are kept apart from level_cells. The level cell under a boulder holds 9, the
	 * boulder keeps the covered code in its spare slot, and its own item is a flag that is 1 while
	 * it is being pushed in the current move.
	 */
	private ArrayList<Cell> boulders = null;

	// Drawing parameters
	protected int colorBack = Color.rgb(0, 0, 0);

	// Level complete variables
	protected boolean gameComplete = false;
	/**
	 * Set when a level ends by a win or a failure. peonAction ignores keys until loadLevel clears
	 * it, and the TNT callback skips afterEffects once it is set.
	 */
	protected boolean levelComplete = false;

	/**
	 * Builds the panel for the current level. Sizes come from the screen and density, and the
	 * thread is created but not started (surfaceCreated does that). loadLevel runs at once, so the
	 * welcome message is ready for the first frame.
	 */
	public MainGamePanel(Activity_Game context) {
		super(context);

		getHolder().addCallback(this);

		// These objects are used anywhere
		app = (App) context.getApplicationContext();
		act = context;
		
		density = app.getDensity();

		// define sizes
		CELL_SIZE = app.CELL_SIZE * app.getDensity();
		// A larger cell is used when the screen height split into NB_CELLS_IN_HEIGHT rows is
		// bigger than the base size. Example at density 1 with base 32, a 720 px height and 15
		// rows: 48 > 32, so the cell becomes 48 and SCALE_RESIZED is 1.5.
		float newCellSize = app.getHeight() / app.NB_CELLS_IN_HEIGHT > app.CELL_SIZE * app.getDensity() ?
			(float) Math.floor(app.getHeight() / app.NB_CELLS_IN_HEIGHT) : app.CELL_SIZE * app.getDensity();
		SCALE_RESIZED = newCellSize / CELL_SIZE;
		// Same formula as the field initialiser, now based on the density-scaled CELL_SIZE.
		STEP_SIZE = (int) CELL_SIZE / SPEED;
		Log.e("log_tag","STEP_SIZE1:"+STEP_SIZE);
		
		MESSAGE_LARGE = (int) (MESSAGE_LARGE * density);
		MESSAGE_SMALL = (int) (MESSAGE_SMALL * density);

		// Resize messages
		if (app.firstTime) {
			app.getSprites().message_l = app.getSprites().scale(app.getSprites().message_l,
				(int) (app.getSprites().message_l.getWidth() * SCALE_RESIZED),
				(int) (app.getSprites().message_l.getHeight() * SCALE_RESIZED));
			app.getSprites().message_s = app.getSprites().scale(app.getSprites().message_s,
				(int) (app.getSprites().message_s.getWidth() * SCALE_RESIZED),
				(int) (app.getSprites().message_s.getHeight() * SCALE_RESIZED));
		}
		app.firstTime = false;

		// Sheet with two clouds stacked vertically; setCloud crops one half.
		bitmapClouds = BitmapFactory.decodeResource(getResources(), R.drawable.clouds);

		// Instatiate game objects
		framePeriod = 1000 / FPS;
		frameTicker = 0l;
		// The level to show comes from the app, which the next-level key also updates.
		id_level = app.getLevel();
		thread = new MainGameThread(getHolder(), this);
		setFocusable(true);

		// Load the current level, with initial message intro
		loadLevel(false);
	}

	double roundUp(double x, double f) {
		return Math.ceil(x / f) * f;
	}

	public void loadLevel(boolean restart) {

		// Each level is a set of string resources named by a prefix plus the level id, such as
		// level_tree_5 for level 5. A tree count that is not a number makes parseInt throw
		// NumberFormatException.
		nbTrees = Integer.parseInt(act.getString(act.getStringIdentifier("level_tree_" + id_level)));
		
		String level_name = act.getString(act.getStringIdentifier("level_name_" + id_level));
		String level_info = act.getString(act.getStringIdentifier("level_info_" + id_level));

		// Size is 'width,height' in cells without the border, for example '10,8'.
		String[] level_dim_temp = act.getString(act.getStringIdentifier("level_size_" + id_level)).split(",");

		level_dim[0] = Integer.parseInt(level_dim_temp[0]);
		level_dim[1] = Integer.parseInt(level_dim_temp[1]);

		// calculate scale factor
		SCALE_FACTOR = SCALE_RESIZED;
		float scale_x = (app.getWidth() - (MENU_RIGHT * density)) / ((level_dim[0] + 3) * CELL_SIZE);
		float scale_y = app.getHeight() / ((level_dim[1] + 3) * CELL_SIZE);
		SCALE_FIT = Math.min(scale_x, scale_y);
		if (SCALE_FIT > SCALE_RESIZED) {
			SCALE_FIT = SCALE_RESIZED;
		}
		SCALE_FACTOR = SCALE_FIT;

		// Pitch the playing space on the whole display
		floor_dim[0] = (int) Math.ceil(app.getWidth() / CELL_SIZE / SCALE_FIT);
		floor_dim[1] = (int) Math.ceil(app.getHeight() / CELL_SIZE / SCALE_FIT);
		int[] floor_map = new int[floor_dim[0] * floor_dim[1]];
		for (int y = 0; y < floor_dim[1]; y++) {
			for (int x = 0; x < floor_dim[0]; x++) {
				if (x > 0 && y > 0 && x < level_dim[0] && y < level_dim[1]) {
					floor_map[y * floor_dim[0] + x] = 0;
				} else {
					floor_map[y * floor_dim[0] + x] = -1;
				}
			}
		}
		
		// peon Layer
		String[] peon_pos = act.getString(act.getStringIdentifier("level_peon_" + id_level)).split(",");

		// Parse level data
		String[] level_map = act.getString(act.getStringIdentifier("level_maps_" + id_level)).split(",");
		// level_map is a comma list of cell codes in row-major order without the border. exit_pos
		// is 'x,y', zero-based like the walker start read above. MapBuilder shifts both by one
		// cell for the border.
		String[] exit_pos = act.getString(act.getStringIdentifier("level_exit_" + id_level)).split(",");

		// Create all cells
		MapBuilder map = new MapBuilder(floor_map, level_map, peon_pos, exit_pos);
		// MapBuilder, built above, reads floor_dim, level_dim and SCALE_FIT from this panel and
		// ends by adding 2 to level_dim, so everything below sees border-inclusive dimensions.
		floor_cells = map.getFloorCells();
		grid_cells = map.getGridCells();
		level_cells = map.getMapCells();
		boulders = map.getBoulders();
		buttons = map.getButtons();
		peon = map.getPeon();
		// A new list is used rather than clear(). loadLevel can run from inside onTouchEvent's
		// loop over message_buttons, and the welcome setMessage below adds keys to this field;
		// with a cleared list it would modify the list being iterated.
		message_buttons = new ArrayList<Key>();

		// initialize scrolling
		fitToPage = true;
		// Step size at the fit scale. Example: cell 32, SPEED 6, SCALE_FIT 0.5 and SCALE_RESIZED 1
		// give (int) 10.67 = 10, so a move lasts four frames instead of seven.
		STEP_SIZE = (int) (CELL_SIZE / SPEED / SCALE_FIT * SCALE_RESIZED);
		Log.e("log_tag","STEP_SIZE2:"+STEP_SIZE);
		scroll_x = 0;
		scroll_y = 0;

		// Init game objects data
		nbAxe = 0;
		nbTNT = 0;
		curTrees = 0;

		// Trees already placed on the map count towards the target.
		for (Cell cell : level_cells) {
			if (cell.getItem() == 1) {
				curTrees++;
			}
		}

		// Game stats for message
		String msg = "";
		// Stats for this level as they stand before the attempt. A date that fails to parse leaves
		// its text empty instead of aborting.
		LevelInfo info = app.getTable().levelPassed(id_level);
		String dateL = "";
		String dateP = "";
		DateFormat formatterIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DateFormat formatterOut = new SimpleDateFormat("dd MMM yyyy");
		try {
			dateL = formatterOut.format(formatterIn.parse(info.dateLastAttempt));
		} catch (Exception e) {
		}
		try {
			dateP = formatterOut.format(formatterIn.parse(info.datePassed));
		} catch (Exception e) {
		}
		// nbAttemptsNeeded 0 means no attempt has been recorded; 1 or more is split on whether the
		// level has been passed.
		switch (info.nbAttemptsNeeded) {
		case 0:
			msg += "This is your first attempt at this level.";
			break;
		case 1:
			if (info.passed) {
				msg += "Passed on " + dateP + " on first attempt.";
			} else {
				msg += "Level attempted once, on " + dateL + ".";
			}
			break;
		default:
			if (info.passed) {
				msg += "Passed on " + dateP + " after " + info.nbAttemptsNeeded + " attempts.";
			} else {
				msg += "Attempted " + info.nbAttemptsNeeded + " times, last attempt on " + dateL + ".";
			}
			break;
		}

		// welcome message
		setMessage("" + id_level + ". " + level_name + "|" + level_info,
				nbTrees + " trees needed." + 
					(info.durationPassedBest > 0 ? " Time to beat: "+String.format("%dh %dmin %dsec",
						info.durationPassedBest/3600, (info.durationPassedBest % 3600) / 60, (info.durationPassedBest %60)) + "." : "" ) +
					"|" + msg, "start", MESSAGE_LARGE);
		
		// initialize character and sounds
		app.setDuration(0);
		peonBusy = false;
		finalDuration = 0;
		levelComplete = false;
		app.getSounds().play("seagulls", false);
		// While untouched, leaving or restarting does not count as a failed attempt; peonAction
		// clears the flag on any game key.
		app.setUntouched(true);
		// Explosions still pending from the previous level are cancelled.
		tntHandler.removeCallbacks(explodeTNT);
		// The queue is drained and dropped so it is null, which the stuck check and explodeTNT
		// treat as nothing lit.
		if (posTNT != null) {
			while (!posTNT.isEmpty()) {
				posTNT.remove(0);
			}
			posTNT = null;
		}

		// Save to shared preferences
		SharedPreferences settings = act.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MAX_LEVEL_SHARED_PREF, "" + id_level);
		editor.commit();

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		start();
	}

	/**
	 * thread.start() may run only once per Thread object, so the first call starts the thread and
	 * later calls, from onResume or a recreated surface, resume it. setRunning(true) comes first
	 * in both cases.
	 */
	public void start() {
		// Called from onResume and surfaceCreated
		thread.setRunning(true);
		if (!mGameIsRunning) {
			thread.start();
			mGameIsRunning = true;
		} else {
			thread.onResume();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The thread is paused rather than ended, so start() can resume the same object when the
		// surface returns.
		app.pauseMusic();
		thread.setRunning(false);
		thread.onPause();
	}

	/**
	 * Stops the loop and waits for the thread to finish before releasing what it draws;
	 * interruptions of the join are ignored. Afterwards the panel cannot be used, since cell
	 * sprite names and several arrays are null.
	 */
	public void cleanup() {
		thread.setRunning(false);
		try {
			thread.join();
		} catch (Exception e) {
		}

		// Cleanup cloud and levels cells
		animatedCloudData[0] = 0;
		if (app.getAnim()) {
			((Bitmap) animatedClouds[0]).recycle();
		}
		animatedClouds[0] = null;

		// Cell.recycle only drops sprite and portal names; the bitmaps themselves stay in the
		// app's sprite store.
		if (floor_cells != null) {
			for (Cell cell : floor_cells) {
				cell.recycle();
			}
		}
		if (grid_cells != null) {
			for (Cell cell : grid_cells) {
				cell.recycle();
			}
		}
		if (buttons != null) {
			for (Key key : buttons) {
				key.recycle();
			}
		}
		if (level_cells != null) {
			for (Cell cell : level_cells) {
				cell.recycle();
			}
		}

		// Variables
		text_nbAxe = null;
		text_nbTNT = null;
		posTNT = null;
		level_dim = null;
		floor_dim = null;

	}

	/**
	 * Answers whether the walker, or a boulder being pushed, can step from (x, y) in dir 1 left, 2
	 * up, 3 right or 4 down, judged by the item code of the target. Boulder cells defer to the
	 * cell beyond them, recursively. Coordinates are border-inclusive, and border cells carry -1,
	 * which the default case blocks.
	 */
	public boolean checkMoveOk(int x, int y, int dir) {
		// Returns whether moving in a
		// specific direction (left, up, right, down)
		// from a specific cell (x,y) is possible or not
		boolean result = true;
		int newX = x;
		int newY = y;

		// direction modifier
		switch (dir) {
		case 1:
			newX--;
			break; // left
		case 2:
			newY--;
			break; // up
		case 3:
			newX++;
			break; // right
		case 4:
			newY++;
			break; // down
		}

		// Check if cell is empty, or if object is clear
		if (newX < 0) {
			result = false;
		} else if (newY < 0) {
			result = false;
		} else if (newX >= level_dim[0]) {
			result = false;
		} else if (newY >= level_dim[1]) {
			result = false;
		} else {
			int pos = newY * level_dim[0] + newX;
			switch (level_cells.get(pos).getItem()) {
			case 0:
				result = true; // empty
				break;
			// Codes 2 to 5 are one-way tiles that can only be entered in their own direction; for
			// example, code 4 accepts only a move to the right.
			case 2:
				result = dir == 1; // arrow, only passable moving left
				break;
			case 3:
				result = dir == 2; // arrow, only passable moving up
				break;
			case 4:
				result = dir == 3; // arrow, only passable moving right
				break;
			case 5:
				result = dir == 4; // arrow, only passable moving down
				break;
			case 7:
				result = true; // axe
				break;
			case 8:
				result = true; // explosion
				break;
			// A boulder moves only if the cell past it accepts the same move, so a row of boulders
			// needs a free cell at its far end. Example moving right from (2,3): (3,3) is 9, so
			// (4,3) is tested from (3,3), and if it holds 0 the push is allowed.
			case 9:
				if (dir == 1) {
					result = checkMoveOk(newX, newY, dir);
				} else {
					if (dir == 2) {
						result = checkMoveOk(newX, newY, dir);
					} else {
						if (dir == 3) {
							result = checkMoveOk(newX, newY, dir);
						} else {
							if (dir == 4) {
								result = checkMoveOk(newX, newY, dir);
							} else {
								result = false;
							}
						}
					}
				}
				break; // boulder
			case 11:
				result = true; // TNT
				break;
			case 12:
				result = true; // Magic portal
				break;
			case 13:
				result = true; // lit TNT
				break;
			// The exit accepts only a move that starts on the walker's own cell. A pushed
			// boulder's recursive test starts from the boulder's cell, so a boulder can never land
			// on the exit.
			case 99:
				result = true; // goal
				if (x != peon.getPosX() || y != peon.getPosY()) {
					result = false;
				}
				break;
			// Blocking codes include 1 (tree), 10 (sheep), -1 (border) and the fence codes 120 to
			// 135.
			default:
				result = false; // Any other object blocks the way
				break;
			}
		}
		return result;
	}

	/**
	 * Applies one key: actions 1 to 4 move, 5 toggles zoom, 7 chops the faced tree, and 11 lights
	 * TNT under the walker. The walker's grid cell changes at once; the visible slide and the
	 * consequences follow through update() and afterEffects.
	 */
	public void peonAction(Key key) {
		
		app.setUntouched(false);
		
		// Peon is busy moving
		if (peonBusy) {
			peon_offset_x = 0;
			peon_offset_y = 0;
			afterEffects();
			peonBusy = false;
		}

		// Peon is not busy moving
		if (!peonBusy && !levelComplete) {

			// Stored before any move so afterEffects can plant a tree on the vacated cell; for
			// actions that are not moves it equals the current cell.
			peon_previous_x = peon.getPosX();
			peon_previous_y = peon.getPosY();
			int pos = 0; // Temporary position variable

			// Face the direction of the move
			if (key.getAction() >= 1 && key.getAction() <= 4) {
				peon.setCurColumn(key.getAction());
			}

			switch (key.getAction()) {
			case 1:
				// move left
				if (checkMoveOk(peon.getPosX(), peon.getPosY(), key.getAction())) {
					peon.setPosX(peon.getPosX() - 1);
					peon_offset_x = (int) CELL_SIZE;
					peon.setAnim(1, 1, 7, key.getAction(), 15, 7, 1, 1);
					placeBoulder(peon.getPosX(), peon.getPosY(), key.getAction());
					peonBusy = true;
					app.getSounds().play("steps", true);
				} else {
					// A blocked move into a sheep (code 10) plays its sound; any exception from
					// the neighbour lookup is ignored.
					try {
						switch (level_cells.get(peon.getPosY() * level_dim[0] + peon.getPosX() - 1).getItem()) {
						case 10:
							app.getSounds().play("sheep", false);
							break;
						}
					} catch (Exception e) {
					}
				}
				break;
			case 2:
				// move up
				if (checkMoveOk(peon.getPosX(), peon.getPosY(), key.getAction())) {
					peon.setPosY(peon.getPosY() - 1);
					peon_offset_y = (int) CELL_SIZE;
					peon.setAnim(1, 1, 7, key.getAction(), 15, 7, 1, 1);
					placeBoulder(peon.getPosX(), peon.getPosY(), key.getAction());
					peonBusy = true;
					app.getSounds().play("steps", true);
				} else {
					try {
						switch (level_cells.get((peon.getPosY() - 1) * level_dim[0] + peon.getPosX()).getItem()) {
						case 10:
							app.getSounds().play("sheep", false);
							break;
						}
					} catch (Exception e) {
					}
				}
				break;
			case 3:
				// move right
				if (checkMoveOk(peon.getPosX(), peon.getPosY(), key.getAction())) {
					peon.setPosX(peon.getPosX() + 1);
					peon_offset_x = (int) -CELL_SIZE;
					peon.setAnim(1, 1, 7, key.getAction(), 15, 7, 1, 1);
					placeBoulder(peon.getPosX(), peon.getPosY(), key.getAction());
					peonBusy = true;
					app.getSounds().play("steps", true);
				} else {
					try {
						switch (level_cells.get(peon.getPosY() * level_dim[0] + peon.getPosX() + 1).getItem()) {
						case 10:
							app.getSounds().play("sheep", false);
							break;
						}
					} catch (Exception e) {
					}
				}
				break;
			case 4:
				// move down
				if (checkMoveOk(peon.getPosX(), peon.getPosY(), key.getAction())) {
					peon.setPosY(peon.getPosY() + 1);
					peon_offset_y = (int) -CELL_SIZE;
					peon.setAnim(1, 1, 7, key.getAction(), 15, 7, 1, 1);
					placeBoulder(peon.getPosX(), peon.getPosY(), key.getAction());
					peonBusy = true;
					app.getSounds().play("steps", true);
				} else {
					try {
						switch (level_cells.get((peon.getPosY() + 1) * level_dim[0] + peon.getPosX()).getItem()) {
						case 10:
							app.getSounds().play("sheep", false);
							break;
						}
					} catch (Exception e) {
					}
				}
				break;
			case 5:
				// zoom
				if (SCALE_FACTOR != SCALE_FIT) {
					SCALE_FACTOR = SCALE_FIT;
					key.setPos(0, 4, 2, 6);
					STEP_SIZE = (int) (CELL_SIZE / SPEED / SCALE_FIT * SCALE_RESIZED);
				} else {
					SCALE_FACTOR = SCALE_RESIZED;
					key.setPos(1, 4, 2, 6);
					STEP_SIZE = (int) (CELL_SIZE / SPEED * SCALE_FACTOR);
				}
				app.getSounds().play("zoom", false);
				Log.e("Step","STEP_SIZE3:"+STEP_SIZE);
				scroll_x = 0;
				scroll_y = 0;
				break;
			case 7:
				// use axe
				int target_x = 0;
				int target_y = 0;
				// The target is the neighbour in the facing direction. A column outside 1 to 4
				// leaves (0, 0), the top-left border cell, which is never a tree.
				switch (peon.getCurColumn()) {
				case 1:
					// left
					target_x = peon.getPosX() - 1;
					target_y = peon.getPosY();
					break;
				case 2:
					// up
					target_x = peon.getPosX();
					target_y = peon.getPosY() - 1;
					break;
				case 3:
					// right
					target_x = peon.getPosX() + 1;
					target_y = peon.getPosY();
					break;
				case 4:
					// down
					target_x = peon.getPosX();
					target_y = peon.getPosY() + 1;
					break;
				}

				pos = target_y * level_dim[0] + target_x;
				if (nbAxe > 0) {
					// has axe
					if (level_cells.get(pos).getItem() == 1) {
						// target is tree
						peon.setAnim(1, 1, 7, peon.getCurColumn() + 4, 15, 7, 1, 1);
						level_cells.get(pos).setItem(0);
						level_cells.get(pos).setRes("tree");
						level_cells.get(pos).setAnim(1, 1, 8, 2, 2, 8, 1, 1);
						app.getSounds().play("chop", false);
						peonBusy = true;
						nbAxe--;
						// With no axes left, the button switches to its other tile column.
						if (nbAxe <= 0) {
							// no more axes left
							key.setPos(1, 2, 2, 6);
						}
						// Previous and current cells are equal here, so afterEffects only recounts
						// trees and re-runs the stuck and exit checks.
						afterEffects();
					} else {
						// target is not tree
						setMessage(act.getString(R.string.no_tree_text),
								act.getString(R.string.no_tree_keys), MESSAGE_SMALL);
					}
				} else {
					setMessage(act.getString(R.string.no_axe_text),
							act.getString(R.string.no_axe_keys), MESSAGE_SMALL);
				}
				break;
			case 11:
				// The walker's own cell becomes 13 (lit TNT). checkMoveOk still lets the walker
				// leave and re-enter it, and afterEffects will not turn it into a tree.
				if (nbTNT > 0) {
					peon.setAnim(1, 1, 4, peon.getCurColumn() + 4, 15, 7, 1, 1);
					pos = peon.getPosY() * level_dim[0] + peon.getPosX();
					level_cells.get(pos).setItem(13);
					level_cells.get(pos).setRes("tnt");
					level_cells.get(pos).setAnim(2, 2, 3, 1, 1, 3, 0, 1);
					peonBusy = true;
					nbTNT--;
					if (nbTNT <= 0) {
						// no more TNT left
						key.setPos(1, 3, 2, 6);
					}
					afterEffects();

					// if no TNT is prepared, prepare one
					if (posTNT == null) {
						posTNT = new ArrayList<int[]>();
					}
					// The entry is {x, y, 1, fuse sound id}; the looping fuse's id is kept so the
					// explosion can stop it. Each queued entry gets one postDelayed, so the number
					// of callbacks matches the queue length.
					int[] tnt_data = { peon.getPosX(), peon.getPosY(), 1, app.getSounds().play("fuse", true) };
					posTNT.add(tnt_data);

					// explode in 3seconds
					tntHandler.postDelayed(explodeTNT, 3000);

				} else {
					// no TNT left
					setMessage(act.getString(R.string.no_tnt_text),
							act.getString(R.string.no_tnt_keys), MESSAGE_SMALL);
				}
				break;
			}
		}
	}

	// Callback for lit TNT
	private Runnable explodeTNT = new Runnable() {
		// Each run handles the head of posTNT and then removes it, so entries fire in the order
		// they were queued. Entries are {x, y, isMain, fuseSoundId}. Only the main charge (isMain
		// 1) stops its fuse and spawns the ring of eight, so neighbours never chain further. The
		// ring is queued right behind its main charge, ahead of any charge lit later, as it fires
		// first.
		public void run() {
			// loadLevel cancels the callbacks of the previous level and clears posTNT.
			if (posTNT != null && !posTNT.isEmpty()) {

				int main_x = posTNT.get(0)[0];
				int main_y = posTNT.get(0)[1];
				// Cell of the head entry; ring entries can name border cells, which the check
				// below leaves alone.
				int pos = main_y * level_dim[0] + main_x;
				int tbd = 0;

				// If TNT is not on the goal or outside the playing area, explosion
				if (level_cells.get(pos).getItem() != 99 && level_cells.get(pos).getItem() != -1) {
					level_cells.get(pos).setItem(8);
					level_cells.get(pos).setRes("explode");
					level_cells.get(pos).setAnim(1, 1, 6, 1, 1, 6, 1, 1);
					
					// Destroy the boulders on that spot
					ArrayList<Integer> boulders_tbd = new ArrayList<Integer>();
					tbd = 0;
					for (Cell bcell : boulders) {
						if (bcell.getPosX() == main_x && bcell.getPosY() == main_y) {
							boulders_tbd.add(tbd);
						}
						tbd++;
					}

					// The game thread walks the boulders while it holds the holder.
					synchronized (getHolder()) {
						for (int tbd2 : boulders_tbd) {
							boulders.remove(tbd2);
						}
					}

					// Stop main TNT fuse sound, and play explode sound
					if (posTNT.get(0)[2] == 1) {
						app.getSounds().stop(posTNT.get(0)[3]);
						app.getSounds().play("tnt", false);
					}

					// If peon is on the exploding cell, the game is lost
					if (main_x == peon.getPosX() && main_y == peon.getPosY()) {
						finalDuration = (System.currentTimeMillis() - app.getDuration()) / 1000;
						app.getTable().updateFailed(id_level, finalDuration);
						String msg = "";
						LevelInfo info = app.getTable().levelPassed(id_level);
						app.updateRanking(id_level);
						// nbAttemptsTotal is read after updateFailed, so a value of 1 means this
						// failed attempt was the first.
						switch (info.nbAttemptsTotal) {
						case 1:
							msg += "This was your first attempt at this level.|";
							msg += "Attempt #" + info.nbAttemptsTotal + " failed.";
							break;
						default:
							String dateP = "";
							DateFormat formatterIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							DateFormat formatterOut = new SimpleDateFormat("dd MMM yyyy");
							try {
								dateP = formatterOut.format(formatterIn.parse(info.datePassed));
							} catch (Exception e) {
							}
							if (info.passed) {
								msg += "You passed this level on " + dateP + " after " + info.nbAttemptsNeeded
										+ " attempts.";
							} else {
								msg += "You have yet to successfully complete this level.";
							}
							msg += "|Attempt #" + info.nbAttemptsTotal + " failed.";
							break;
						}

						app.getSounds().play("fail", false);
						levelComplete = true;
						setMessage(act.getString(R.string.dead_text), msg,
								act.getString(R.string.dead_keys), MESSAGE_LARGE);
						peon.setAnim(1, 1, 7, 14, 15, 7, 1, 1);
					}
				}

				// Create 8 new explosions around (only for the main TNT, not for chained explosions)
				if (posTNT.get(0)[2] == 1) {
					int nb_explosions = 8;
					int[][] tnt_data = new int[nb_explosions][3];
					int tntid = 0;

					for (tntid = 0; tntid < nb_explosions; tntid++) {
						tnt_data[tntid][2] = 0;
					}

					tntid = 0;
					tnt_data[tntid][0] = main_x - 1;
					tnt_data[tntid][1] = main_y - 1;
					posTNT.add(tntid + 1, tnt_data[tntid]);
					tntHandler.postDelayed(explodeTNT, 150);
					tntid++;
					tnt_data[tntid][0] = main_x;
					tnt_data[tntid][1] = main_y - 1;
					posTNT.add(tntid + 1, tnt_data[tntid]);
					tntHandler.postDelayed(explodeTNT, 150);
					tntid++;
					tnt_data[tntid][0] = main_x + 1;
					tnt_data[tntid][1] = main_y - 1;
					posTNT.add(tntid + 1, tnt_data[tntid]);
					tntHandler.postDelayed(explodeTNT, 150);
					tntid++;
					tnt_data[tntid][0] = main_x - 1;
					tnt_data[tntid][1] = main_y;
					posTNT.add(tntid + 1, tnt_data[tntid]);
					tntHandler.postDelayed(explodeTNT, 150);
					tntid++;
					tnt_data[tntid][0] = main_x + 1;
					tnt_data[tntid][1] = main_y;
					posTNT.add(tntid + 1, tnt_data[tntid]);
					tntHandler.postDelayed(explodeTNT, 150);
					tntid++;
					tnt_data[tntid][0] = main_x - 1;
					tnt_data[tntid][1] = main_y + 1;
					posTNT.add(tntid + 1, tnt_data[tntid]);
					tntHandler.postDelayed(explodeTNT, 150);
					tntid++;
					tnt_data[tntid][0] = main_x;
					tnt_data[tntid][1] = main_y + 1;
					posTNT.add(tntid + 1, tnt_data[tntid]);
					tntHandler.postDelayed(explodeTNT, 150);
					tntid++;
					tnt_data[tntid][0] = main_x + 1;
					tnt_data[tntid][1] = main_y + 1;
					posTNT.add(tntid + 1, tnt_data[tntid]);
					tntHandler.postDelayed(explodeTNT, 150);
				}

				// End TNT since it is finished exploding
				posTNT.remove(0);
				// When the queue drains it goes back to null, and afterEffects runs with previous
				// set to the current cell. No tree is planted, but trees, stuck and exit are
				// judged again after the blast.
				if (posTNT.isEmpty()) {
					posTNT = null;
					
					// Start after effects (blowing trees on spot or goal completion), unless the
					// level has already ended
					peon_previous_x = peon.getPosX();
					peon_previous_y = peon.getPosY();
					if (!levelComplete) afterEffects();
				}
			}
		}
	};

	/**
	 * Pushes the boulder at (x, y), if there is one, one cell in dir, after first pushing any
	 * boulder beyond it the same way; checkMoveOk has already confirmed the chain can move. Each
	 * moved boulder restores the code it covered to its old cell, saves the code of its new cell
	 * in its spare slot and marks that cell 9.
	 */
	private void placeBoulder(int x, int y, int dir) {
		// Look for Boulder at x,y
		for (Cell bcell : boulders) {
			// Boulders whose animation column differs from this direction lose the pushed flag, so
			// only boulders moving this way slide with the walker.
			if (dir != bcell.getCurColumn()) {
				bcell.setItem(0);
			}
			if (bcell.getPosX() == x && bcell.getPosY() == y) {
				// Flag 1 makes update() offset this boulder by the walker's offset, and the walker
				// plays its push animation in column dir + 8.
				bcell.setItem(1);
				bcell.setAnim(1, 1, 8, dir, 4, 8, 1, 1);
				app.getSounds().play("boulder", false);
				peon.setAnim(1, 1, 7, dir + 8, 15, 7, 1, 1);
				level_cells.get(bcell.getPosY() * level_dim[0] + bcell.getPosX()).setItem(bcell.getSpare());

				// The recursion runs before this boulder's own move, so the chain moves from the
				// far end back. Example: boulders at (3,3) and (4,3) pushed right: the one at
				// (4,3) moves to (5,3) first, then the one at (3,3) moves to (4,3).
				switch (dir) {
				case 1:
					placeBoulder(bcell.getPosX() - 1, bcell.getPosY(), dir);
					bcell.setPosX(bcell.getPosX() - 1);
					break;
				case 2:
					placeBoulder(bcell.getPosX(), bcell.getPosY() - 1, dir);
					bcell.setPosY(bcell.getPosY() - 1);
					break;
				case 3:
					placeBoulder(bcell.getPosX() + 1, bcell.getPosY(), dir);
					bcell.setPosX(bcell.getPosX() + 1);
					break;
				case 4:
					placeBoulder(bcell.getPosX(), bcell.getPosY() + 1, dir);
					bcell.setPosY(bcell.getPosY() + 1);
					break;
				}

				bcell.setSpare(level_cells.get(bcell.getPosY() * level_dim[0] + bcell.getPosX()).getItem());
				level_cells.get(bcell.getPosY() * level_dim[0] + bcell.getPosX()).setItem(9);
			}
		}
	}

	/**
	 * Settles a finished action in a fixed order: plant a tree on the vacated cell, recount trees,
	 * pick up an axe or TNT, follow a portal, then test for stuck and for the exit. update() calls
	 * it on each frame of a slide, and peonAction and the TNT callback call it too; it does
	 * nothing until both offsets are 0.
	 */
	public void afterEffects() {

		// Char is moving
		if (peon_offset_y != 0 || peon_offset_x != 0) {
			return;
		}

		// Get peon's position
		boolean canMove = false;
		int pos = 0;
		String msg = "";
		LevelInfo info;
		pos = peon_previous_y * level_dim[0] + peon_previous_x;

		// Create tree at previous character position (unless on portal, lit TNT, explosion or tree)
		if (peon_previous_x != peon.getPosX() || peon_previous_y != peon.getPosY()) {			
			if (level_cells.get(pos).getItem() != 12 && level_cells.get(pos).getItem() != 13
					&& level_cells.get(pos).getItem() != 8 && level_cells.get(pos).getItem() != 1) {
				level_cells.get(pos).setItem(1);
				level_cells.get(pos).setRes("tree");
				level_cells.get(pos).setAnim(1, 1, 8, 1, 2, 8, 1, 1);
			}
		}

		// Evaluate if game is won by counting the trees
		curTrees = 0;
		for (Cell cell : level_cells) {
			if (cell.getItem() == 1) {
				curTrees++;
			}
		}

		// Pick up axe (if at peon's position)
		pos = peon.getPosY() * level_dim[0] + peon.getPosX();
		// Picking an item up sets the cell to 0 and shows the active tile of the matching action
		// button.
		if (level_cells.get(pos).getItem() == 7) {
			nbAxe++;
			app.getSounds().play("pickup", false);
			for (Key key : buttons) {
				if (key.getAction() == 7) {
					key.setPos(0, 2, 2, 6);
				}
			}
			level_cells.get(pos).setItem(0);
			level_cells.get(pos).setRes("empty");
		}

		// Pick up TNT (if at peon's position)
		pos = peon.getPosY() * level_dim[0] + peon.getPosX();
		if (level_cells.get(pos).getItem() == 11) {
			nbTNT++;
			app.getSounds().play("pickup", false);
			for (Key key : buttons) {
				if (key.getAction() == 11) {
					key.setPos(0, 3, 2, 6);
				}
			}
			level_cells.get(pos).setItem(0);
			level_cells.get(pos).setRes("empty");
		}
		
		// MAGIC PORTAL TP
		if (peon_previous_x != peon.getPosX() || peon_previous_y != peon.getPosY()) {
			pos = peon.getPosY() * level_dim[0] + peon.getPosX();
			if (level_cells.get(pos).getItem() == 12) {
				for (Cell cell : level_cells) {
					if (cell.getPortal().equals(level_cells.get(pos).getPortal())) {
						if (cell.getPosX() != level_cells.get(pos).getPosX()
								|| cell.getPosY() != level_cells.get(pos).getPosY()) {
							peon.setPosX(cell.getPosX());
							peon.setPosY(cell.getPosY());
							app.getSounds().play("portal", false);
						}
					}
				}

			}
		} 

		// Check if character can move or is stuck
		pos = peon.getPosY() * level_dim[0] + peon.getPosX();
		// Stuck counts only when no direction is open, the walker is not on the exit, it holds no
		// axe or TNT and no charge is pending, since any of these could still open a path.
		canMove = checkMoveOk(peon.getPosX(), peon.getPosY(), 1);
		canMove = canMove || checkMoveOk(peon.getPosX(), peon.getPosY(), 2);
		canMove = canMove || checkMoveOk(peon.getPosX(), peon.getPosY(), 3);
		canMove = canMove || checkMoveOk(peon.getPosX(), peon.getPosY(), 4);
		if (!canMove && level_cells.get(pos).getItem() != 99) {
			if (nbAxe == 0 && nbTNT == 0) {
				if (posTNT == null) {
					// Peon is stuck
					finalDuration = (System.currentTimeMillis() - app.getDuration()) / 1000;
					app.getTable().updateFailed(id_level, finalDuration);
					msg = "";
					info = app.getTable().levelPassed(id_level);
					app.updateRanking(id_level);
					switch (info.nbAttemptsTotal) {
					case 1:
						msg += "This was your first attempt at this level.|";
						msg += "Attempt #" + info.nbAttemptsTotal + " failed.";
						break;
					default:
						String dateP = "";
						DateFormat formatterIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						DateFormat formatterOut = new SimpleDateFormat("dd MMM yyyy");
						try {
							dateP = formatterOut.format(formatterIn.parse(info.datePassed));
						} catch (Exception e) {
						}

						if (info.passed) {
							msg += "You passed this level on " + dateP + " after " + info.nbAttemptsNeeded
									+ " attempts.";
						} else {
							msg += "You have yet to successfully complete this level.";
						}

						msg += "|Attempt #" + info.nbAttemptsTotal + " failed.";
						break;
					}

					app.getSounds().play("fail", false);
					levelComplete = true;
					setMessage(act.getString(R.string.stuck_text), msg,
							act.getString(R.string.stuck_keys), MESSAGE_LARGE);
					peon.setAnim(1, 1, 7, 15, 15, 7, 0, 1);
				}
			}
		}

		// Check if peon is in front of goal
		pos = peon.getPosY() * level_dim[0] + peon.getPosX();
		if (level_cells.get(pos).getItem() == 99) {
			// Check if number of trees is satisfied
			if (curTrees >= nbTrees) {
				
				// Calculate duration and check best time
				int previousBest = app.getTable().levelPassed(id_level).durationPassedBest;
				finalDuration = (System.currentTimeMillis() - app.getDuration()) / 1000;
				app.getTable().updatePassed(id_level, finalDuration);
				
				// Get stats update
				msg = "";
				info = app.getTable().levelPassed(id_level);
				app.updateRanking(id_level);
				switch (info.nbAttemptsTotal) {
				case 1:
					msg += "This was your first attempt at this level.|";
					msg += "Very well Done!";
					break;
				default:
					String dateP = "";
					DateFormat formatterIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					DateFormat formatterOut = new SimpleDateFormat("dd MMM yyyy");
					try {
						dateP = formatterOut.format(formatterIn.parse(info.datePassed));
					} catch (Exception e) {
					}
					// Equal counts mean this run is the first successful attempt.
					if (info.nbAttemptsNeeded != info.nbAttemptsTotal) {
						msg += "You first passed this level on " + dateP + " after " + info.nbAttemptsNeeded
								+ " attempt" + (info.nbAttemptsNeeded == 1 ? "" : "s") + ".";
					} else {
						msg += "You passed this level on attempt #" + info.nbAttemptsNeeded + ".";
					}

					msg += "|Well done!";
					break;
				}
				
				// Format text
				String text = act.getString(R.string.complete_text);
				// Seconds are split into h, min and sec, so 125 gives ' 0h 2min 5sec' with a
				// leading space.
				text = text.replace("#TIME#", " "+String.format("%dh %dmin %dsec", 
					   finalDuration/3600, (finalDuration % 3600) / 60, (finalDuration %60)));
				text = text.replace("#TOTALTIME#", " "+String.format("%dh %dmin %dsec", 
						   info.totalTimeSpent/3600, (info.totalTimeSpent % 3600) / 60, (info.totalTimeSpent %60)));
				if (finalDuration < previousBest || previousBest == 0) {
					text = text.replace("#NEWBEST#", "NEW BEST!");
				} else {
					text = text.replace("#NEWBEST#", "");
				}
				
				// Show completion message
				setMessage(text, msg,
					act.getString(R.string.complete_keys), MESSAGE_LARGE);
				peon.setAnim(1, 1, 7, 13, 15, 7, 3, 1);
				levelComplete = true;
				app.getSounds().play("clap", false);
				app.getTable().calculateScore();
				
				// Check if next level exists, or if game is complete
				if (app.getTable().findNextLevel() != -1) {
					gameComplete = false;
				} else {
					gameComplete = true;
				}

				// Back to untouched, so leaving or restarting after a win is not recorded as a
				// failed attempt.
				app.setUntouched(true);
			} else {
					
				// level attempt failed
				finalDuration = (System.currentTimeMillis() - app.getDuration()) / 1000;
				app.getTable().updateFailed(id_level, finalDuration);
				msg = "";
				info = app.getTable().levelPassed(id_level);
				app.updateRanking(id_level);
				switch (info.nbAttemptsTotal) {
				case 1:
					msg += "This was your first attempt at this level.|";
					msg += "Attempt failed.";
					break;
				default:
					String dateP = "";
					DateFormat formatterIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					DateFormat formatterOut = new SimpleDateFormat("dd MMM yyyy");
					try {
						dateP = formatterOut.format(formatterIn.parse(info.datePassed));
					} catch (Exception e) {
					}
					if (info.passed) {
						msg += "You passed this level on " + dateP + " after " + info.nbAttemptsNeeded + " attempts.";
					} else {
						msg += "You have yet to successfully complete this level.";
					}
					msg += "|Attempt #" + info.nbAttemptsTotal + " failed.";
					break;
				}
				
				// inform player
				app.getSounds().play("fail", false);
				levelComplete = true;
				setMessage(act.getString(R.string.not_enough_text).replace("#TREES#", ""+nbTrees).replace("#MISSING#",""+(nbTrees-curTrees)),
						msg,
						act.getString(R.string.not_enough_keys), MESSAGE_LARGE);
				peon.setAnim(1, 1, 7, 15, 15, 7, 0, 1);
			}
		}

		// Reached on every path except the early return, so peonBusy stays true only while a slide
		// is still under way.
		peonBusy = false;
		return;
	}

	private void bzzt() {
		// Vibrates as a virtual key press, only when the app's haptic setting is on.
		if (app.getHaptic()) {
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (message_text.equals("")) {
			// No message box
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (isTouched != 0) {
					Log.d(TAG, "TAP ! Coords: x=" + event.getX() + ",y=" + event.getY());
				}

				mode = NONE;
				isTouched = 0;
				isTouched_x = 0;
				isTouched_y = 0;
				Log.d(TAG, "mode=" + "NONE");
				break;
			case MotionEvent.ACTION_DOWN:
				mode = DRAG;
				// Only the first down event of a press is handled; isTouched blocks repeats until
				// an up event.
				if (isTouched == 0) {
					isTouched = System.currentTimeMillis();
					isTouched_x = (int) event.getX();
					isTouched_y = (int) event.getY();
					for (Key key : buttons) {
						// The hit box is a square of one sheet tile at SCALE_RESIZED, found by
						// scaling the sheet width and dividing by maxPosX; for example, 128 px at
						// 1.5 gives 192 / 2 = 96 px from the key's top-left corner.
						Bitmap bt = Bitmap.createScaledBitmap(key.getBmp(), (int) (key.getBmp().getWidth() * SCALE_RESIZED),
								(int) (key.getBmp().getHeight() * SCALE_RESIZED), true);
						int keysize = bt.getWidth() / key.getMaxPosX();
						if (isTouched_x >= key.getX() && isTouched_x < key.getX() + keysize) {
							if (isTouched_y >= key.getY() && isTouched_y < key.getY() + keysize) {
								bzzt();
								// Zeroing isTouched and mode keeps this press from also dragging
								// the view.
								isTouched = 0;
								mode = NONE;
								peonAction(key);
								Log.d(TAG, "TOUCH ! " + "BUTTON action=" + key.getAction());
							}
						}
					}
					// check menu
					Bitmap bt = Bitmap.createScaledBitmap(app.getSprites().menu_top,
							(int) (app.getSprites().menu_top.getWidth() * SCALE_RESIZED),
							(int) (app.getSprites().menu_top.getHeight() * SCALE_RESIZED), true);
					// The area of the top-right menu sprite, at SCALE_RESIZED, opens the menu
					// message.
					if (isTouched_x >= this.getWidth() - bt.getWidth() && isTouched_y < bt.getHeight()) {
						bzzt();
						isTouched = 0;
						mode = NONE;

						// Draw stats & menu message
						setMessage(act.getString(R.string.menu_text),
								act.getString(R.string.menu_keys), MESSAGE_SMALL);
					}

					Log.d(TAG, "TOUCH ! " + "Coords: x=" + event.getX() + ",y=" + event.getY());
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Dragging moves the view by the finger's change since the last event, then clamps
				// it; at the fit scale the scroll is forced back to 0. Example at density 1 with
				// an 800 px width, MENU_RIGHT 116 and 30 border-inclusive columns of 32 px: 960 >
				// 684, so scroll_x stays between -276 and 0. A level narrower than the free space
				// stays at 0.
				if (mode == DRAG) {
					fitToPage = false;
					scroll_x += (int) event.getX() - isTouched_x;
					scroll_y += (int) event.getY() - isTouched_y;
					isTouched_x = (int) event.getX();
					isTouched_y = (int) event.getY();
					if (SCALE_FACTOR != SCALE_RESIZED) {
						scroll_x = 0;
						scroll_y = 0;
					} else {
						if ((level_dim[0] * CELL_SIZE) > (app.getWidth() - MENU_RIGHT * density)) {
							if (scroll_x < app.getWidth() - MENU_RIGHT * density - level_dim[0] * CELL_SIZE) {
								scroll_x = (int) (app.getWidth() - MENU_RIGHT * density - level_dim[0] * CELL_SIZE);
							}
							if (scroll_x > 0) {
								scroll_x = 0;
							}
						} else {
							scroll_x = 0;
						}
						if ((level_dim[1] * CELL_SIZE) > app.getHeight()) {
							if (scroll_y < app.getHeight() - level_dim[1] * CELL_SIZE) {
								scroll_y = (int) (app.getHeight() - level_dim[1] * CELL_SIZE);
							}
							if (scroll_y > 0) {
								scroll_y = 0;
							}
						} else {
							scroll_y = 0;
						}

					}
					Log.d(TAG, "DRAG ! " + "Coords: x=" + event.getX() + ",y=" + event.getY() + "SCROLL = ("
							+ scroll_x + "," + scroll_y + ")");
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				fingerDistance = distance(event);
				Log.d(TAG, "POINTER_DOWN ! " + "Coords: x=" + event.getX() + ",y=" + event.getY() + "SCROLL = ("
						+ scroll_x + "," + scroll_y + ")");
				// Fingers closer than 10 px are ignored; ZOOM only keeps ACTION_MOVE from
				// dragging.
				if (fingerDistance > 10f) {
					mode = ZOOM;
					Log.d(TAG, "mode=" + "ZOOM");
				}
				break;
			}
		} else {
			// message box
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (isTouched == 0) {
					isTouched = System.currentTimeMillis();
					isTouched_x = (int) event.getX();
					isTouched_y = (int) event.getY();
					boolean clearMessage = false;
					// Set if any key is the close key; only then does a tap on the top-right
					// corner dismiss the box.
					boolean menuHasCloseAction = false;

					for (Key key : message_buttons) {
						Bitmap bt = Bitmap.createScaledBitmap(key.getBmp(), (int) (key.getBmp().getWidth() * SCALE_RESIZED),
								(int) (key.getBmp().getHeight() * SCALE_RESIZED), true);
						int keysize = bt.getWidth() / key.getMaxPosX();
						
						if (key.getAction() == 0) {
							menuHasCloseAction = true;
						}

						if (isTouched_x >= key.getX() && isTouched_x < key.getX() + keysize
								&& isTouched_y >= key.getY() && isTouched_y < key.getY() + keysize) {
							bzzt();
							isTouched = 0;
							// Action codes follow setMessage: 0 close, 1 menu, 2 start, 3 next, 4
							// restart.
							switch (key.getAction()) {
							// Exist menu and resume local game
							case 0:
								clearMessage = true;
								break;

							// Back to menu
							case 1:
								// Once a key has been pressed in this level, quitting records a
								// failed attempt with the elapsed seconds.
								if (app.getUntouched() == false) {
									// player is quitting game so level attempt is considered a fail
									long finalDuration = (System.currentTimeMillis() - app.getDuration()) / 1000;
									app.getTable().updateFailed(app.getLevel(), finalDuration);
									app.getTable().levelPassed(app.getLevel());
									app.updateRanking(app.getLevel());
								}
								// Returns to the level list if the player came from there,
								// otherwise to the main menu.
								if (app.getPrevScreen() > 0) {
									act.cleanup(App.LEVEL_SELECT);
								} else {
									act.cleanup(App.MAIN_MENU);
								}
								break;

							// Close - Start - well done - ok - Resume
							case 2:
								clearMessage = true;
								// The timer starts at this timestamp; displayScore and every
								// recorded result use the current time minus this value.
								app.setDuration(System.currentTimeMillis());
								break;

							// Load next level or go to ending scene
							case 3:
								if (gameComplete) {
									act.cleanup(App.CONGRATS);
								} else {
									// loadLevel replaces message_buttons, so this loop carries on
									// over the old list while the new welcome box fills the new
									// one.
									id_level = app.getTable().findNextLevel();
									app.setLevel(id_level);
									loadLevel(false);
								}
								break;

							// Restart
							case 4:
								if (app.getUntouched() == false) {
									// player is quitting game so level attempt is considered a fail
									long finalDuration = (System.currentTimeMillis() - app.getDuration()) / 1000;
									app.getTable().updateFailed(app.getLevel(), finalDuration);
									app.getTable().levelPassed(app.getLevel());
									app.updateRanking(app.getLevel());
								}
								loadLevel(true);
								break;
							}

							Log.d(TAG, "MSG TOUCH ! " + "BUTTON action=" + key.getAction());
						} else {
							// Every key the touch misses sets message_trans, which hides the box
							// until ACTION_UP.
							Log.d(TAG, "MSG TOUCH ! " + "NO BUTTON TARGETTED");
							message_trans = true;
						}
					}

					// check menu
					Bitmap bt = Bitmap.createScaledBitmap(app.getSprites().menu_top,
							(int) (app.getSprites().menu_top.getWidth() * SCALE_FACTOR),
							(int) (app.getSprites().menu_top.getHeight() * SCALE_FACTOR), true);
					if (isTouched_x >= this.getWidth() - bt.getWidth() && isTouched_y < bt.getHeight() && menuHasCloseAction) {
						bzzt();
						clearMessage = true;
					}
					// Clearing sets message_text to empty, which returns touches and drawing to
					// game mode.
					if (clearMessage) {
						setMessage("", "", MESSAGE_SMALL);
					}

					Log.d(TAG, "MSG TOUCH ! " + "Coords: x=" + event.getX() + ",y=" + event.getY());

				}
			} else {
				// Any up event ends the press and shows the box again if it was hidden.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (isTouched != 0) {

						isTouched = 0;
						isTouched_x = 0;
						isTouched_y = 0;
						Log.d(TAG, "UNTOUCH ! " + "Coords: x=" + event.getX() + ",y=" + event.getY());
					}
					message_trans = false;
				}
			}
		}
		return true;
	}

	/** Determine the space between the first two fingers */
	private float distance(MotionEvent event) {
		// Needs two pointers, which ACTION_POINTER_DOWN guarantees; fingers at (0,0) and (30,40)
		// give 50.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Draws one frame in three layers: the sky, then the scene under SCALE_FACTOR and scroll, then
	 * unscaled overlays (menu, buttons or message box, and score). A null canvas draws nothing.
	 */
	public void render(Canvas canvas) {
		if (canvas != null) {

			// Draw the sky
			canvas.drawARGB(255, 66, 113, 170);

			// Draw the entire game scene at a specified scale
			canvas.save();
			// Scaling about (scroll_x, scroll_y) and then translating by the same amount maps a
			// scene point p to SCALE_FACTOR * p + scroll, so scroll is in screen pixels. At scale
			// 0.5 with scroll_x -100, a cell at 320 lands at 60.
			canvas.scale(SCALE_FACTOR, SCALE_FACTOR, scroll_x, scroll_y);
			canvas.translate(scroll_x, scroll_y);

			// Draw layers of the final level
			for (Cell cell : floor_cells) {
				// Floor sprites use one CELL_SIZE-wide column and one row whose height is the
				// bitmap height divided by the row count. The destination keeps that row height,
				// so tall rows extend above the cell where update() placed them.
				Rect src = new Rect(
						(int) ((cell.getCurColumn() - 1) * CELL_SIZE),
						(cell.getCurFrame() - 1) * (cell.getBmp().getHeight() / cell.getNbRows()),
						(int) ((cell.getCurColumn()) * CELL_SIZE),
						cell.getCurFrame() * (cell.getBmp().getHeight() / cell.getNbRows()));
				// offset
				Rect dst = new Rect(cell.getX(), cell.getY(), (int) (cell.getX() + CELL_SIZE), cell.getY()
						+ cell.getBmp().getHeight() / cell.getNbRows());
				canvas.drawBitmap(cell.getBmp(), src, dst, null);
			}
			for (Cell cell : grid_cells) {
				canvas.drawBitmap(cell.getBmp(), cell.getX(), cell.getY(), null);
			}
			// Level cells are drawn in row-major order, with the walker and boulders drawn right
			// after their cell, so later rows draw over sprites that stick up from earlier ones.
			for (Cell cell : level_cells) {
				Rect src = new Rect(
						(cell.getCurColumn() - 1) * (cell.getBmp().getWidth() / cell.getNbColumns()),
						(cell.getCurFrame() - 1) * (cell.getBmp().getHeight() / cell.getNbRows()),
						(cell.getCurColumn()) * (cell.getBmp().getWidth() / cell.getNbColumns()), cell.getCurFrame()
								* (cell.getBmp().getHeight() / cell.getNbRows()));
				Rect dst = new Rect(cell.getX(), cell.getY(), cell.getX() + cell.getBmp().getWidth()
						/ cell.getNbColumns(), cell.getY() + cell.getBmp().getHeight() / cell.getNbRows());

				// Draw with offset
				canvas.drawBitmap(cell.getBmp(), src, dst, null);
				
				// Look for peon
				int peon_now_x = 0;
				int peon_now_y = 0;
				// Columns 1, 2, 9 and 10 mean moving or pushing left or up. During such a slide
				// the walker is drawn with the cell it left, which comes later in row-major order
				// than its target; for right and down the target itself comes later. Either way
				// the walker is drawn after both cells it overlaps.
				if (peon.getCurColumn() == 1 || peon.getCurColumn() == 2 || peon.getCurColumn() == 9
						|| peon.getCurColumn() == 10) {
					if (peon_offset_y != 0 || peon_offset_x != 0) {
						peon_now_x = peon_previous_x;
						peon_now_y = peon_previous_y;
					} else {
						peon_now_x = peon.getPosX();
						peon_now_y = peon.getPosY();
					}
				} else {
					peon_now_x = peon.getPosX();
					peon_now_y = peon.getPosY();
				}
				if (cell.getPosX() == peon_now_x && cell.getPosY() == peon_now_y) {
					// The position comes from the walker's pixel coordinates, which include the
					// slide offset, not from the cell being drawn.
					Rect srccharacter = new Rect((int) ((peon.getCurColumn() - 1) * CELL_SIZE), (int) ((peon
							.getCurFrame() - 1) * CELL_SIZE), (int) (peon.getCurColumn() * CELL_SIZE),
							(int) (peon.getCurFrame() * CELL_SIZE));
					Rect dstcharacter = new Rect(peon.getX(), peon.getY(), peon.getX() + (int) CELL_SIZE,
							peon.getY() + (int) CELL_SIZE);
					canvas.drawBitmap(peon.getBmp(), srccharacter, dstcharacter, null);
				}

				// Look for Boulders
				for (Cell bcell : boulders) {
					if (bcell.getPosX() == cell.getPosX() && bcell.getPosY() == cell.getPosY()) {
						Rect srcboulder = new Rect((int) ((bcell.getCurColumn() - 1) * CELL_SIZE), (int) ((bcell
								.getCurFrame() - 1) * CELL_SIZE), (int) (bcell.getCurColumn() * CELL_SIZE),
								(int) (bcell.getCurFrame() * CELL_SIZE));
						Rect dstboulder = new Rect(bcell.getX(), bcell.getY(), bcell.getX() + (int) CELL_SIZE,
								bcell.getY() + (int) CELL_SIZE);
						canvas.drawBitmap(bcell.getBmp(), srcboulder, dstboulder, null);
					}
				}
			}
			
			// CLOUDS
			if (app.getAnim()) {
				// The cloud starts at the right edge at half height and drifts by
				// animatedCloudData[1] and [2]. It is drawn in scene space, so it follows the
				// scale and scroll.
				canvas.drawBitmap((Bitmap) animatedClouds[0],
						(float) (app.getWidth() - animatedCloudData[1]),
						(float) (app.getHeight() / 2 + animatedCloudData[2]), null);
			}
			
			// Everything after restore is drawn in plain screen pixels.
			canvas.restore();
			
			// Draw menu top-right
			Bitmap bt = Bitmap.createScaledBitmap(app.getSprites().menu_top,
					(int) (app.getSprites().menu_top.getWidth() * SCALE_RESIZED),
					(int) (app.getSprites().menu_top.getHeight() * SCALE_RESIZED), true);
			// The menu sprite is rescaled from the original every frame and drawn flush with the
			// top-right corner.
			canvas.drawBitmap(bt, getWidth() - app.getSprites().menu_top.getWidth() * SCALE_RESIZED, 0, null);

			if (message_text.equals("")) {
				
				// No message box so show the buttons
				for (Key key : buttons) {
					bt = Bitmap.createScaledBitmap(key.getBmp(), (int) (key.getBmp().getWidth() * SCALE_RESIZED),
							(int) (key.getBmp().getHeight() * SCALE_RESIZED), true);
					int keysize = bt.getWidth() / key.getMaxPosX();
					// The source tile is (posX, posY) in a grid of keysize squares; for example,
					// posX 1 and posY 4 at keysize 96 read from (96,384) to (192,480).
					Rect src = new Rect(key.getPosX() * keysize, key.getPosY() * keysize, (key.getPosX() + 1)
							* keysize, (key.getPosY() + 1) * keysize);
					// offset
					Rect dst = new Rect(key.getX(), key.getY(), key.getX() + keysize, key.getY() + keysize);
					canvas.drawBitmap(bt, src, dst, null);
				}

				// Draw associated text
				if (nbAxe > 0) {
					canvas.drawText("" + nbAxe, (Float) text_nbAxe[0], (Float) text_nbAxe[1], (Paint) text_nbAxe[2]);
				}

				if (nbTNT > 0) {
					canvas.drawText("" + nbTNT, (Float) text_nbTNT[0], (Float) text_nbTNT[1], (Paint) text_nbTNT[2]);
				}
			} else {

				// There is a message, so draw this
				displayMessage(canvas);
			}
			
			// Always draw menu score
			displayScore(canvas);

			return;
		}
	}

	/**
	 * Picks a new cloud and schedules the next one. The spawn comes 60 to 150 s later (1000 * (60
	 * + rand * 90) ms). The x speed is 0.3 to 1.3 and the y speed -0.5 to 0.5 per update() call,
	 * counted from the start point.
	 */
	private void setCloud() {
		animatedCloudData[0] = SystemClock.uptimeMillis() + 1000.0 * (60.0 + Math.random() * 90.0);
		animatedCloudData[1] = 0;
		animatedCloudData[2] = 0;
		animatedCloudData[3] = 0.3 + Math.random();
		animatedCloudData[4] = -0.5 + Math.random();
		// 0 or 1, selecting the top or bottom half of the two-cloud sheet.
		float cloudId = Math.round(Math.random());
		Matrix mtx = new Matrix();
		// Rotated while cropping by a whole number of degrees from -15 to 15.
		mtx.postRotate((int) Math.round(-15 + Math.random() * 30));

		animatedClouds[0] = Bitmap.createBitmap(bitmapClouds, 0, (int) cloudId * (bitmapClouds.getHeight() / 2),
				bitmapClouds.getWidth(), bitmapClouds.getHeight() / 2, mtx, true);

		// The same variable is reused as a size factor from 0.3 to 0.8 for the final scaled copy.
		cloudId = (float) (0.3 + Math.random() / 2);
		animatedClouds[0] = Bitmap.createScaledBitmap((Bitmap) animatedClouds[0],
				(int) (((Bitmap) animatedClouds[0]).getWidth() * cloudId),
				(int) (((Bitmap) animatedClouds[0]).getHeight() * cloudId), false);
	}

	/**
	 * Advances one frame when more than framePeriod has passed. That covers animation frames for
	 * the floor, level cells, walker and boulders, pixel positions derived from grid positions,
	 * the walker's slide and auto-scroll. Cloud drift runs on every call, outside the gate.
	 */
	public void update() {
		long gameTime = System.currentTimeMillis();
		if (gameTime > frameTicker + framePeriod) {
			frameTicker = gameTime;

			// Animate floor cells and place them on screen
			for (Cell cell : floor_cells) {
				// Floor frames advance only while animation is on, but positions are set
				// regardless.
				if (app.getAnim()) {
					// Shared frame rule: advance while curLoop <= nbLoops, or forever when nbLoops
					// is 0. Reaching lastFrame counts a loop, and a step past it wraps to
					// firstFrame. Example with first 1, last 8 and nbLoops 1: frames run up to 8,
					// curLoop becomes 2, and the sprite holds on frame 8.
					if (cell.getCurLoop() <= cell.getNbLoops() || cell.getNbLoops() == 0) {
						int curFrame = cell.getCurFrame();
						curFrame++;
						if (curFrame <= cell.getLastFrame()) {
							cell.setCurFrame(curFrame);
							if (curFrame == cell.getLastFrame()) {
								cell.setCurLoop(cell.getCurLoop() + 1);
							}
						} else {
							cell.setCurFrame(cell.getFirstFrame());
						}
					}
					// Endless animations keep counting loops, so the counter returns to 1 once it
					// passes 100.
					if (cell.getCurLoop() > 100) {
						cell.setCurLoop(1);
					}
				}
				cell.setX((int) (cell.getPosX() * CELL_SIZE));
				// Sprites taller than a cell are raised by the extra height so their bottoms sit
				// on the cell; a 64 px row at cell 32 is drawn 32 px higher.
				cell.setY((int) (cell.getPosY() * CELL_SIZE - (cell.getBmp().getHeight() / cell.getNbRows() - (int) CELL_SIZE)));
			}
			for (Cell cell : grid_cells) {
				// No animation for grid
				cell.setX((int) (cell.getPosX() * CELL_SIZE));
				cell.setY((int) (cell.getPosY() * CELL_SIZE));
			}
			for (Cell cell : level_cells) {
				if (cell.getCurLoop() <= cell.getNbLoops() || cell.getNbLoops() == 0) {
					int curFrame = cell.getCurFrame();
					curFrame++;
					if (curFrame <= cell.getLastFrame()) {
						cell.setCurFrame(curFrame);
						if (curFrame == cell.getLastFrame()) {
							cell.setCurLoop(cell.getCurLoop() + 1);
						}
					} else {
						cell.setCurFrame(cell.getFirstFrame());
					}
				}
				if (cell.getCurLoop() > 100) {
					cell.setCurLoop(1);
				}
				// The bottom exit is shifted left by a quarter cell (8 px at cell 32), and neither
				// exit gets the tall-sprite lift.
				if (cell.getItem() == 99) {
					// is the exit
					if (cell.getRes().equals("exit_b")) {
						// Bottom
						cell.setX((int) (cell.getPosX() * CELL_SIZE - CELL_SIZE / 4.0f));
						cell.setY((int) (cell.getPosY() * CELL_SIZE));
					} else {
						// Right
						cell.setX((int) (cell.getPosX() * CELL_SIZE));
						cell.setY((int) (cell.getPosY() * CELL_SIZE));
					}
				} else {
					cell.setX((int) (cell.getPosX() * CELL_SIZE));
					cell.setY((int) (cell.getPosY() * CELL_SIZE - (cell.getBmp().getHeight() / cell.getNbRows() - (int) CELL_SIZE)));
				}
			}
			
			// Peon's movement
			if (peon.getCurLoop() <= peon.getNbLoops() || peon.getNbLoops() == 0) {
				int curFrame = peon.getCurFrame();
				curFrame++;
				if (curFrame <= peon.getLastFrame()) {
					peon.setCurFrame(curFrame);
					if (curFrame == peon.getLastFrame()) {
						peon.setCurLoop(peon.getCurLoop() + 1);
					}
				} else {
					peon.setCurFrame(peon.getFirstFrame());
				}
			}
			// Each branch moves the offset STEP_SIZE toward 0 without overshooting and calls
			// afterEffects, which acts only on the frame where both offsets are 0.
			if (peon_offset_x > 0) {
				peon_offset_x -= STEP_SIZE;
				if (peon_offset_x < 0) {
					peon_offset_x = 0;
				}
				afterEffects();
			}
			if (peon_offset_x < 0) {
				peon_offset_x += STEP_SIZE;
				if (peon_offset_x > 0) {
					peon_offset_x = 0;
				}
				afterEffects();
			}
			if (peon_offset_y > 0) {
				peon_offset_y -= STEP_SIZE;
				if (peon_offset_y < 0) {
					peon_offset_y = 0;
				}
				afterEffects();
			}
			if (peon_offset_y < 0) {
				peon_offset_y += STEP_SIZE;
				if (peon_offset_y > 0) {
					peon_offset_y = 0;
				}
				afterEffects();
			}
			// The screen position is the target cell plus the remaining offset, so the sprite
			// slides from the old cell to the new one.
			peon.setX((int) (peon.getPosX() * CELL_SIZE + peon_offset_x));
			peon.setY((int) (peon.getPosY() * CELL_SIZE + peon_offset_y));
			
			// Update boulders with previous character offset data
			for (Cell bcell : boulders) {
				// Boulders flagged by placeBoulder move with the walker's offset, and their frame
				// is the walker's current frame plus one.
				if (bcell.getItem() == 1) {
					bcell.setX((int) (bcell.getPosX() * CELL_SIZE + peon_offset_x));
					bcell.setY((int) (bcell.getPosY() * CELL_SIZE + peon_offset_y));
					if (bcell.getCurLoop() <= bcell.getNbLoops() || bcell.getNbLoops() == 0) {
						int curFrame = peon.getCurFrame();
						curFrame++;
						if (curFrame <= bcell.getLastFrame()) {
							bcell.setCurFrame(curFrame);
							if (curFrame == bcell.getLastFrame()) {
								bcell.setCurLoop(bcell.getCurLoop() + 1);
							}
						} else {
							bcell.setCurFrame(bcell.getFirstFrame());
						}
					}
				} else {
					bcell.setX((int) (bcell.getPosX() * CELL_SIZE));
					bcell.setY((int) (bcell.getPosY() * CELL_SIZE));
				}
			}
			// At rest, the looping step sound is stopped and its id cleared, and every boulder
			// returns to its idle frame with the pushed flag off.
			if (peon_offset_x == 0 && peon_offset_y == 0) {
				if (app.getSounds().stepsId != 0) {
					// Stop character sound
					app.getSounds().stop(app.getSounds().stepsId);
					app.getSounds().stepsId = 0;
				}
				// Reset boulders
				for (Cell bcell : boulders) {
					bcell.setItem(0);
					bcell.setAnim(1, 1, 1, 1, 4, 8, 1, 1);
				}
			}			
			
			// CALCULATE viewport offset to make character visible on screen
			try {
				// Auto-scroll runs only when the walker is off the exit, no finger is down and the
				// scale is exactly 1. It nudges the view by STEP_SIZE per frame to keep the walker
				// two cells from the left, top and right edges (the right one measured before the
				// menu column) and three cells from the bottom, clamped to the level's extent.
				// Exceptions are ignored.
				if (level_cells.get(peon.getPosY() * level_dim[0] + peon.getPosX()).getItem() != 99 && isTouched == 0 && SCALE_FACTOR == 1f) {
					if (peon.getX() < Math.abs(scroll_x) + 2 * CELL_SIZE) {
						scroll_x += STEP_SIZE;
						if (scroll_x > 0) {
							scroll_x = 0;
						}
					}
					if (peon.getX() > app.getWidth() - (MENU_RIGHT * density) - 2 * CELL_SIZE - scroll_x) {
						scroll_x -= STEP_SIZE;
						if (scroll_x < app.getWidth() - (MENU_RIGHT * density) - level_dim[0] * CELL_SIZE) {
							scroll_x = (int) (app.getWidth() - (MENU_RIGHT * density) - level_dim[0] * CELL_SIZE);
						}
					}
					if (peon.getY() < Math.abs(scroll_y) + 2 * CELL_SIZE) {
						scroll_y += STEP_SIZE;
						if (scroll_y > 0) {
							scroll_y = 0;
						}
					}
					if (peon.getY() > app.getHeight() - 3 * CELL_SIZE - scroll_y) {
						scroll_y -= STEP_SIZE;
						if (scroll_y < app.getHeight() - level_dim[1] * CELL_SIZE) {
							scroll_y = (int) (app.getHeight() - level_dim[1] * CELL_SIZE);
						}

					}
				}
			} catch (Exception e) {

			}
		}

		// RANDOM CLOUDS
		if (app.getAnim()) {
			// A spawn time in the past, including 0 after animation was switched off, replaces the
			// cloud at once.
			if (SystemClock.uptimeMillis() > animatedCloudData[0]) {
				setCloud();
			}
			if (animatedCloudData[0] > 0) {
				animatedCloudData[1] += animatedCloudData[3];
				animatedCloudData[2] += animatedCloudData[4];
			}
		} else {
			// With animation off, the cloud bitmap is released once and the spawn time is reset to
			// 0.
			if (animatedCloudData[0] > 0) {
				animatedCloudData[0] = 0.0;
				((Bitmap) animatedClouds[0]).recycle();
				animatedClouds[0] = null;
			}
		}
	}
	
	/**
	 * Draws the level id beside the menu sprite's left edge and, right-aligned, the tree
	 * percentage, the tree count and the timer, all sized by density and SCALE_RESIZED.
	 */
	private void displayScore(Canvas canvas) {
		// Display during gameplay
		if (canvas != null) {
			Paint textPaint = new Paint();
			textPaint.setTypeface(app.getFont());
			textPaint.setTextSize(18 * density * SCALE_RESIZED);
			textPaint.setAntiAlias(true);
			textPaint.setARGB(255, 255, 255, 255);

			String msg = "L." + id_level;
			canvas.drawText(msg,
					this.getWidth() - (app.getSprites().menu_top.getWidth() - 12 * density) * SCALE_RESIZED, 
					29 * density * SCALE_RESIZED, textPaint);

			// Integer percentage, e.g. 17 * 100 / 20 = 85; nbTrees must not be 0.
			msg = curTrees * 100 / nbTrees + "%";
			canvas.drawText(msg, this.getWidth() - (12 * density) * SCALE_RESIZED - textPaint.measureText(msg),
					29 * density * SCALE_RESIZED, textPaint);
			
			msg = "" + curTrees + " / " + nbTrees;
			canvas.drawText(msg, this.getWidth() - (12 * density) * SCALE_RESIZED - textPaint.measureText(msg),
					51 * density * SCALE_RESIZED, textPaint);

			// The timer shows 00:00:00 until it is started. Once the level ends, finalDuration
			// freezes it; before that it counts from the start timestamp, so 3725 s gives
			// 01:02:05.
			if (app.getDuration() != 0) {
				long duration = 0;
				if (finalDuration != 0) {
					duration = finalDuration;
					msg = String.format("%02d:%02d:%02d", duration / 3600, (duration % 3600) / 60, (duration % 60));
				} else {
					
					duration = (System.currentTimeMillis() - app.getDuration()) / 1000;
					msg = String.format("%02d:%02d:%02d", duration / 3600, (duration % 3600) / 60, (duration % 60));
				}
			} else {
				msg = "00:00:00";
			}
			
			if (!debug.equals("")) {
				msg = debug;
			}

			canvas.drawText(msg, this.getWidth() - (12 * density) * SCALE_RESIZED - textPaint.measureText(msg),
					73 * density * SCALE_RESIZED, textPaint);

			return;
		}
	}

	public void setMessage(String text, String keys, int size) {
		// Shortcut for a box without a stats part.
		setMessage(text, "", keys, size);
	}

	/**
	 * Opens a box, or closes it when text is empty. text and stats are joined into pipe-separated
	 * lines, and keys is a pipe list of close, menu, start, next and restart that becomes
	 * message_buttons.
	 */
	private void setMessage(String text, String stats, String keys, int size) {
		message_text = "";
		message_trans = false;

		if (!text.equals("")) {

			if (text.split("\\|").length - 1 <= 1) {
				text += "|";
			}
			message_text = text + "|" + stats;
			// Old keys are dropped only when a new box opens; closing with empty text keeps the
			// list, but nothing reads it until the next box.
			message_buttons.clear();

			message_size = size;
			if (message_size == MESSAGE_SMALL) {
				message = app.getSprites().message_s;
			} else {
				message = app.getSprites().message_l;
			}
		}

		if (!keys.equals("")) {
			// create 1 key
			String[] allKeys = keys.split("\\|");
			int ind = 1;
			for (String key : allKeys) {
				// A name that matches none of the five keeps action 0, which acts as close, and
				// the default one-column tile layout.
				Key oKey = new Key("buttons_m", 0);

				if (key.equals("close")) {
					oKey.setPos(0, 0, 2, 3);
					oKey.setAction(0);
				}
				if (key.equals("menu")) {
					oKey.setPos(1, 0, 2, 3);
					oKey.setAction(1);
				}
				if (key.equals("start")) {
					oKey.setPos(0, 1, 2, 3);
					oKey.setAction(2);
				}
				if (key.equals("next")) {
					oKey.setPos(1, 1, 2, 3);
					oKey.setAction(3);
				}
				if (key.equals("restart")) {
					oKey.setPos(0, 2, 2, 3);
					oKey.setAction(4);
				}

				Bitmap bt = Bitmap.createScaledBitmap(oKey.getBmp(), 
						(int) (oKey.getBmp().getWidth() * SCALE_RESIZED),
						(int) (oKey.getBmp().getHeight() * SCALE_RESIZED), true);
				int keysize = bt.getWidth() / oKey.getMaxPosX();
				
				// Keys line up leftward from the right: x = width - ((ind + 1.5) * keysize + 60 *
				// density), with ind counting from 1; width 800, keysize 64 and density 1 give
				// 580, then 516. y puts the key two thirds of its size above the box's bottom
				// edge: a 200 px box on a 480 px screen ends at 340, so y = 340 - 42 = 298.
				oKey.setX((int) (app.getWidth() - ((ind + 1.5) * keysize + 60.0f * density)));
				oKey.setY(message.getHeight() + (app.getHeight() - message.getHeight()) / 2 - keysize * 2 / 3);
				ind++;

				message_buttons.add(oKey);
			}

			return;
		}
	}

	private void displayMessage(Canvas canvas) {
		int[] rgb = {96,62,44};
		int alpha = 0;
		if (canvas != null) {
			if (!message_text.equals("") && !message_trans) {
				Paint textPaint = new Paint();
				textPaint.setAntiAlias(true);
				textPaint.setTypeface(app.getFont());
				alpha = 255;

				if (message_size == MESSAGE_SMALL) {
					message = app.getSprites().message_s;
				} else {
					message = app.getSprites().message_l;
				}

				// Display message
				canvas.drawBitmap(message, (app.getWidth() - message.getWidth()) / 2,
						(app.getHeight() - message.getHeight()) / 2, null);

				if (!message_text.equals("")) {
					int ind = 0;
					for (String txt : message_text.split("\\|")) {
						switch (ind) {
						case 0:
							textPaint.setTextSize(20 * density * SCALE_RESIZED);
							textPaint.setARGB(alpha, 255, 255, 255);
							canvas.drawText(txt, (app.getWidth() - message.getWidth()) / 2 + 60 * density * SCALE_RESIZED,
									(app.getHeight() - message.getHeight()) / 2 + 35 * density * SCALE_RESIZED, textPaint);
							break;
						case 1:
						case 2:
							textPaint.setTextSize(16 * density * SCALE_RESIZED);
							textPaint.setARGB(alpha, rgb[0], rgb[1], rgb[2]);
							canvas.drawText(txt, (app.getWidth() - message.getWidth()) / 2 + 60 * density * SCALE_RESIZED,
									(app.getHeight() - message.getHeight()) / 2 + 37 * density * SCALE_RESIZED + 20 * density *ind * SCALE_RESIZED,
									textPaint);
							break;
						default:
							textPaint.setTextSize(16 * density * SCALE_RESIZED);
							textPaint.setARGB(127, rgb[0], rgb[1], rgb[2]);
							canvas.drawText(txt, (app.getWidth() - message.getWidth()) / 2 + 60 * density * SCALE_RESIZED,
									(app.getHeight() - message.getHeight()) / 2 + 42 * density * SCALE_RESIZED + 20 * density * ind * SCALE_RESIZED,
									textPaint);
							break;
						}
						ind++;
					}
				}
				if (!message_trans) {
					// Any exception while drawing the keys is ignored.
					try {
						for (Key key : message_buttons) {
							Bitmap bt = Bitmap.createScaledBitmap(key.getBmp(),
									(int) (key.getBmp().getWidth() * SCALE_RESIZED),
									(int) (key.getBmp().getHeight() * SCALE_RESIZED), true);

							int keysize = bt.getWidth() / key.getMaxPosX();
							Rect src = new Rect(key.getPosX() * keysize, key.getPosY() * keysize,
									(key.getPosX() + 1) * keysize, (key.getPosY() + 1) * keysize);

							// offset
							Rect dst = new Rect(key.getX(), key.getY(), key.getX() + keysize, key.getY()
									+ keysize);
							canvas.drawBitmap(bt, src, dst, null);
						}
					} catch (Exception e) {
					}
				}

				return;
			}
		}
	}

	/**
	 * An on-screen button: one tile (posX, posY) of a sprite sheet split into maxPosX columns,
	 * drawn at screen position (x, y). It carries an action code that peonAction or the message
	 * handler switches on. The bitmap is looked up by name on every getBmp call.
	 */
	public class Key {
		// These are the buttons moving character's action
		private String _res = "";
		private int _posX = 0;
		private int _posY = 0;
		private int _maxPosX = 1;
		private int _maxPosY = 1;
		private int _x = 0;
		private int _y = 0;
		private int _action = 0;

		public Key(String res, int a) {

			_res = res;
			_action = a;
		}

		public void setX(int x) {
			_x = x;
		}

		public void setY(int y) {
			_y = y;
		}

		public void setAction(int a) {
			_action = a;
		}

		public void setRes(String res) {
			_res = res;
		}

		/**
		 * Drops only the sprite name; getBmp then passes null to the sprite lookup.
		 */
		public void recycle() {
			_res = null;
		}

		/**
		 * The tile size is the sheet width divided by maxX, and tiles are square, so the same size
		 * serves as the row height.
		 */
		public void setPos(int x, int y, int maxX, int maxY) {
			_posX = x;
			_posY = y;
			_maxPosX = maxX;
			_maxPosY = maxY;
		}

		public int getX() {
			return _x;
		}

		public int getY() {
			return _y;
		}

		public int getPosX() {
			return _posX;
		}

		public int getPosY() {
			return _posY;
		}

		public int getMaxPosX() {
			return _maxPosX;
		}

		public int getMaxPosY() {
			return _maxPosY;
		}

		public int getAction() {
			return _action;
		}

		public String getRes() {
			return _res;
		}

		public Bitmap getBmp() {
			return app.getSprites().get(_res);
		}
	}

	/**
	 * Turns parsed level data into drawable objects in a single constructor run: floor, grid and
	 * level cells, boulders, the walker and the control buttons. It reads floor_dim, level_dim and
	 * the scales from the panel, and it ends by widening level_dim by the two border cells, which
	 * every later index computation relies on.
	 */
	class MapBuilder {
		// Contain the entire map
		private ArrayList<Cell> map = new ArrayList<Cell>();
		private ArrayList<Cell> gridmap = new ArrayList<Cell>();
		private ArrayList<Cell> floormap = new ArrayList<Cell>();
		private ArrayList<Key> buttons = new ArrayList<Key>();
		private ArrayList<Cell> boulders = new ArrayList<Cell>();
		private Cell peon = new Cell();

		public MapBuilder(int[] floor_map, String[] level_map, String[] peon_pos, String[] exit_pos) {

			Cell floorcell;
			Cell gridcell;
			Cell mapcell;
			Cell boulder;

			boolean levelHasAxes = false;
			boolean levelHasTNT = false;

			int id_cell = -1;
			int grass_x = 0;

			int pos = 0;

			int h = 0;
			int w = 0;

			// The floor spans the screen. Positions 1 to level_dim, the inner level cells, are
			// grass with a random fixed tile (frame 1 or 2, column 1 or 2); the rest is water
			// cycling its 32 frames forever.
			for (h = 0; h < floor_dim[1]; h++) {
				for (w = 0; w < floor_dim[0]; w++) {
					floorcell = new Cell();
					floorcell.setPosX(w);
					floorcell.setPosY(h);
					if (h > 0 && w > 0 && h <= level_dim[1] && w <= level_dim[0]) {
						floorcell.setRes("grass");
						grass_x = (int) (Math.round(Math.random())) + 1;
						floorcell.setAnim(grass_x, grass_x, grass_x, (int) (Math.round(Math.random())) + 1, 2, 2, 1, 1);
					} else {
						floorcell.setRes("water");
						floorcell.setAnim(1, 1, 32, 1, 1, 32, 0, 1);
					}
					floormap.add(floorcell);
				}
			}

			// The grid overlay covers only the inner level cells.
			for (h = 1; h <= level_dim[1]; h++) {
				for (w = 1; w <= level_dim[0]; w++) {
					gridcell = new Cell();
					gridcell.setPosX(w);
					gridcell.setPosY(h);
					gridcell.setItem(0);
					gridcell.setRes("grid");
					gridmap.add(gridcell);
				}
			}

			// Level cells cover the inner grid plus a one-cell border. Border pieces come from a 3
			// x 3 sheet, where the frame picks the top, middle or bottom row and the column picks
			// left, middle or right. Inner positions start as id 0 and are filled from level_map.
			for (h = 0; h <= level_dim[1] + 1; h++) {
				for (w = 0; w <= level_dim[0] + 1; w++) {
					mapcell = new Cell();
					mapcell.setPosX(w);
					mapcell.setPosY(h);
					id_cell = -1;
					if (h == 0) {
						if (w == 0) {
							// top-left corner
							mapcell.setRes("borders");
							mapcell.setAnim(1, 1, 1, 1, 3, 3, 1, 1);
						} else if (w <= level_dim[0]) {
							// top side
							mapcell.setRes("borders");
							mapcell.setAnim(1, 1, 1, 2, 3, 3, 1, 1);
						} else if (w == level_dim[0] + 1) {
							// top-right corner
							mapcell.setRes("borders");
							mapcell.setAnim(1, 1, 1, 3, 3, 3, 1, 1);
						}
					} else if (h <= level_dim[1]) {
						if (w == 0) {
							// left side
							mapcell.setRes("borders");
							mapcell.setAnim(2, 2, 2, 1, 3, 3, 1, 1);
						} else if (w <= level_dim[0]) {
							// level map
							id_cell = 0;
						} else if (w == level_dim[0] + 1) {
							// right side
							mapcell.setRes("borders");
							mapcell.setAnim(2, 2, 2, 3, 3, 3, 1, 1);
						}
					} else if (h == level_dim[1] + 1) {
						if (w == 0) {
							// bottom-left corner
							mapcell.setRes("borders");
							mapcell.setAnim(3, 3, 3, 1, 3, 3, 1, 1);
						} else if (w <= level_dim[0]) {
							// bottom side
							mapcell.setRes("borders");
							mapcell.setAnim(3, 3, 3, 2, 3, 3, 1, 1);
						} else if (w == level_dim[0] + 1) {
							// bottom-right corner
							mapcell.setRes("borders");
							mapcell.setAnim(3, 3, 3, 3, 3, 3, 1, 1);
						}
					}
					// Exit position
					if (w == Integer.parseInt(exit_pos[0]) + 1 && h == Integer.parseInt(exit_pos[1]) + 1) {
						if (w == level_dim[0] + 1) {
							mapcell.setRes("exit_r");
						} else {
							mapcell.setRes("exit_b");
						}
						id_cell = 99;
						mapcell.setAnim(1, 1, 1, 1, 1, 1, 1, 1);
					}
					// Define bitmap for levels
					if (id_cell == 0) {
						// Inner cell (w, h) reads entry (h - 1) * width + (w - 1) of level_map; on
						// a 10-wide level, (1, 2) reads entry 10.
						pos = (h - 1) * level_dim[0] + (w - 1);
						try {
							// An entry that is not a number becomes a portal whose text is its
							// pairing key.
							id_cell = Integer.parseInt(level_map[pos]);
						} catch (Exception e) {
							// Portal must set parameter and assigns a different code
							mapcell.setPortal(level_map[pos]);
							// Magic portal
							id_cell = 12;
						}
						switch (id_cell) {
						case -1:
							break; // none
						case 0:
							// empty
							mapcell.setRes("empty");
							break;
						case 1:
							// tree
							mapcell.setRes("tree");
							mapcell.setAnim(0, 1, 8, 1, 2, 8, 1, 1);
							break;
						case 2:
							// arrow
							mapcell.setRes("arrows");
							mapcell.setAnim(0, 1, 8, 1, 4, 8, 0, 1);
							break;
						case 3:
							// arrow
							mapcell.setRes("arrows");
							mapcell.setAnim(0, 1, 8, 2, 4, 8, 0, 1);
							break;
						case 4:
							// arrow
							mapcell.setRes("arrows");
							mapcell.setAnim(0, 1, 8, 3, 4, 8, 0, 1);
							break;
						case 5:
							// arrow
							mapcell.setRes("arrows");
							mapcell.setAnim(0, 1, 8, 4, 4, 8, 0, 1);
							break;
						case 7:
							// axe
							mapcell.setRes("axe");
							levelHasAxes = true;
							break;
						case 8:
							// explosion
							mapcell.setRes("borders");
							mapcell.setAnim(2, 2, 2, 2, 3, 3, 1, 1);
							break;
						case 9:
							// boulder
							mapcell.setRes("empty");
							boulder = new Cell();
							boulder.setRes("boulder");
							boulder.setPosX(w);
							boulder.setPosY(h);
							boulder.setAnim(1, 1, 1, 1, 4, 8, 1, 1);
							boulder.setItem(0);
							boulders.add(boulder);
							break;
						case 10:
							// sheep
							mapcell.setRes("sheep");
							// Math.round(rand * 2) gives 0 below 0.25, 2 from 0.75 upward and 1 in
							// between, so the middle start is twice as likely as either other.
							switch ((int) (Math.round(Math.random() * 2))) {
							case 0:
								mapcell.setAnim(0, 1, 14, 1, 1, 14, 0, 1);
								break;
							case 1:
								mapcell.setAnim(0, 1, 1, 1, 1, 14, 0, 1);
								break;
							case 2:
								mapcell.setAnim(0, 7, 12, 1, 1, 14, 0, 1);
								break;
							}
							break;
						case 11:
							// tnt
							mapcell.setRes("tnt");
							levelHasTNT = true;
							mapcell.setAnim(1, 1, 1, 1, 1, 3, 1, 1);
							break;
						case 12:
							// magic portal
							mapcell.setRes("portal");
							mapcell.setAnim(0, 1, 8, 1, 1, 8, 0, 1);
							break;
						case 99:
							// exit
							mapcell.setRes("exit_b");
							break;
						case 120:
							// fence
							mapcell.setRes("fence");
							mapcell.setAnim(4, 4, 4, 1, 2, 8, 1, 1);
							break;
						case 121:
							mapcell.setRes("fence");
							mapcell.setAnim(4, 4, 4, 2, 2, 8, 1, 1);
							break;
						case 122:
							mapcell.setRes("fence");
							mapcell.setAnim(5, 5, 5, 2, 2, 8, 1, 1);
							break;
						case 123:
							mapcell.setRes("fence");
							mapcell.setAnim(5, 5, 5, 1, 2, 8, 1, 1);
							break;
						case 124:
							mapcell.setRes("fence");
							mapcell.setAnim(1, 1, 1, 1, 2, 8, 1, 1);
							break;
						case 125:
							mapcell.setRes("fence");
							mapcell.setAnim(1, 1, 1, 2, 2, 8, 1, 1);
							break;
						case 126:
							mapcell.setRes("fence");
							mapcell.setAnim(3, 3, 3, 1, 2, 8, 1, 1);
							break;
						case 127:
							mapcell.setRes("fence");
							mapcell.setAnim(2, 2, 2, 2, 2, 8, 1, 1);
							break;
						case 128:
							mapcell.setRes("fence");
							mapcell.setAnim(2, 2, 2, 1, 2, 8, 1, 1);
							break;
						case 129:
							mapcell.setRes("fence");
							mapcell.setAnim(3, 3, 3, 2, 2, 8, 1, 1);
							break;
						case 130:
							mapcell.setRes("fence");
							mapcell.setAnim(7, 7, 7, 1, 2, 8, 1, 1);
							break;
						case 131:
							mapcell.setRes("fence");
							mapcell.setAnim(6, 6, 6, 1, 2, 8, 1, 1);
							break;
						case 132:
							mapcell.setRes("fence");
							mapcell.setAnim(6, 6, 6, 2, 2, 8, 1, 1);
							break;
						case 133:
							mapcell.setRes("fence");
							mapcell.setAnim(7, 7, 7, 2, 2, 8, 1, 1);
							break;
						case 134:
							mapcell.setRes("fence");
							mapcell.setAnim(8, 8, 8, 2, 2, 8, 1, 1);
							break;
						case 135:
							mapcell.setRes("fence");
							mapcell.setAnim(8, 8, 8, 1, 2, 8, 1, 1);
							break;
						// Unrecognised codes are drawn as empty ground but keep their code as the
						// item, and checkMoveOk's default case then blocks them.
						default:
							// unknown code
							mapcell.setRes("empty");
							break;
						}
					}
					mapcell.setItem(id_cell);
					// Only cells that were given a sprite are kept; code -1 inside the level sets
					// none, so that position gets no entry.
					if (!mapcell.getRes().equals("")) {
						map.add(mapcell);
					}
				}
			}

			// Meet character
			peon.setRes("peon");
			// The start position gets + 1 for the border, and the walker initially shows column 4,
			// the down-facing one.
			peon.setPosX(Integer.parseInt(peon_pos[0]) + 1);
			peon.setPosY(Integer.parseInt(peon_pos[1]) + 1);
			peon.setAnim(0, 1, 1, 4, 15, 7, 1, 1);

			// Buttons (default buttons, always available)
			Key key_left = new Key("buttons_g", 1);
			Bitmap bt = Bitmap.createScaledBitmap(key_left.getBmp(), 
					(int) (key_left.getBmp().getWidth() * SCALE_RESIZED),
					(int) (key_left.getBmp().getHeight() * SCALE_RESIZED), true);
			key_left.setPos(0, 0, 2, 6);
			int keysize = bt.getWidth() / key_left.getMaxPosX();

			key_left.setX(app.getWidth() - (keysize * 3 + 0 * keysize));
			key_left.setY(app.getHeight() - (keysize * 1 + 0 * keysize));

			Key key_up = new Key("buttons_g", 2);
			key_up.setPos(1, 0, 2, 6);
			key_up.setX(app.getWidth() - (keysize * 2 + 0 * keysize));
			key_up.setY(app.getHeight() - (keysize * 2 + 0 * keysize));

			Key key_right = new Key("buttons_g", 3);
			key_right.setPos(1, 1, 2, 6);
			key_right.setX(app.getWidth() - (keysize * 1 + 0 * keysize));
			key_right.setY(app.getHeight() - (keysize * 1 + 0 * keysize));

			Key key_down = new Key("buttons_g", 4);
			key_down.setPos(0, 1, 2, 6);
			key_down.setX(app.getWidth() - (keysize * 2 + 0 * keysize));
			key_down.setY(app.getHeight() - (keysize * 1 + 0 * keysize));

			buttons.add(key_left);
			buttons.add(key_up);
			buttons.add(key_right);
			buttons.add(key_down);

			// Special keys in case game is zoomable
			if (SCALE_FIT != SCALE_RESIZED) {
				Key key_zoom = new Key("buttons_g", 5);
				key_zoom.setPos(0, 4, 2, 6);
				key_zoom.setX(app.getWidth() - (keysize * 1 + 0 * keysize));
				key_zoom.setY(app.getHeight() - (keysize * 2 + 0 * keysize));

				buttons.add(key_zoom);
			}

			// Paint for the axe and TNT counters
			Paint textPaint = new Paint();
			textPaint.setTextSize(14 * density * SCALE_RESIZED);
			textPaint.setAntiAlias(true);
			textPaint.setARGB(255, 255, 255, 255);

			// If axes are found in the level
			if (levelHasAxes) {
				Key key_axe = new Key("buttons_g", 7);
				key_axe.setPos(1, 2, 2, 6);
				key_axe.setX(app.getWidth() - (keysize * 1 + 0 * keysize));
				key_axe.setY(app.getHeight() - (keysize * 3 + 0 * keysize));

				buttons.add(key_axe);

				text_nbAxe[0] = app.getWidth() - (keysize * 0.8f + 0 * keysize);
				text_nbAxe[1] = app.getHeight() - (keysize * 2.6f + 0 * keysize);
				text_nbAxe[2] = textPaint;
			}

			// If TNT are found in the level
			if (levelHasTNT) {
				Key key_tnt = new Key("buttons_g", 11);
				key_tnt.setPos(1, 3, 2, 6);
				key_tnt.setX(app.getWidth() - (keysize * 1 + 0 * keysize));
				key_tnt.setY(app.getHeight() - (keysize * 4 + 0 * keysize));

				buttons.add(key_tnt);

				text_nbTNT[0] = app.getWidth() - (keysize * 0.8f + 0 * keysize);
				text_nbTNT[1] = app.getHeight() - (keysize * 3.6f + 0 * keysize);
				text_nbTNT[2] = textPaint;
			}

			// From here on level_dim includes the border, so a 10 x 8 level becomes 12 x 10.
			level_dim[0] += 2;
			level_dim[1] += 2;
		}

		public ArrayList<Cell> getMapCells() {
			return map;
		}

		public ArrayList<Cell> getGridCells() {
			return gridmap;
		}

		public ArrayList<Cell> getFloorCells() {
			return floormap;
		}

		public ArrayList<Key> getButtons() {
			return buttons;
		}

		public Cell getPeon() {
			return peon;
		}

		public ArrayList<Cell> getBoulders() {
			return boulders;
		}

		/**
		 * One drawable map unit. It holds a sprite name, the item code used by the game rules, a
		 * grid position, a pixel position set by update() and animation state. Two extra slots
		 * hold the portal key and, for boulders, the code of the cell they cover.
		 */
		public class Cell {
			// Basic map units (entire cells)
			private String _res = "";
			private int _item = 0;

			// Cell position on the map
			private int _posX = 0;
			private int _posY = 0;

			// Cell position on the screen
			private int _x = 0;
			private int _y = 0;

			// Cell animation info
			private int _curFrame = 0;
			private int _firstFrame = 1;
			private int _lastFrame = 1;
			private int _curColumn = 1;
			private int _nbColumns = 1;
			private int _nbRows = 1;
			private int _nbLoops = 0;
			private int _curLoop = 1;

			// data specific to portals
			private String _portal = "";
			private int _spare = 0;

			/**
			 * Frames select sprite-sheet rows and columns select sprite-sheet columns, both
			 * counted from 1, and nbLoops 0 means repeat forever. A current frame of 0 is advanced
			 * to 1 by the first update() pass.
			 */
			public void setAnim(int curFrame, int firstFrame, int lastFrame, int curColumn, int nbCol, int nbRow,
					int nbLoops, int curLoop) {
				_curFrame = curFrame;
				_firstFrame = firstFrame;
				_lastFrame = lastFrame;
				_curColumn = curColumn;
				_nbColumns = nbCol;
				_nbRows = nbRow;
				_nbLoops = nbLoops;
				_curLoop = curLoop;
			}

			public int getCurFrame() {
				return _curFrame;
			}

			public int getFirstFrame() {
				return _firstFrame;
			}

			public int getLastFrame() {
				return _lastFrame;
			}

			public int getNbColumns() {
				return _nbColumns;
			}

			public int getNbRows() {
				return _nbRows;
			}

			public int getCurColumn() {
				return _curColumn;
			}

			public int getNbLoops() {
				return _nbLoops;
			}

			public int getCurLoop() {
				return _curLoop;
			}

			public void setCurFrame(int cur) {
				_curFrame = cur;
			}

			public void setCurColumn(int cur) {
				_curColumn = cur;
			}

			public void setCurLoop(int cur) {
				_curLoop = cur;
			}

			public void setSpare(int spare) {
				_spare = spare;
			}

			public void setItem(int item) {
				_item = item;
			}

			public void setPosX(int pos) {
				_posX = pos;
			}

			public void setPosY(int pos) {
				_posY = pos;
			}

			public void setPortal(String p) {
				_portal = p;
			}

			public void setX(int x) {
				_x = x;
			}

			public void setY(int y) {
				_y = y;
			}

			public void setRes(String res) {
				_res = res;
			}

			/**
			 * Drops the sprite and portal names only.
			 */
			public void recycle() {
				_res = null;
				_portal = null;
			}

			public int getSpare() {
				return _spare;
			}

			public int getItem() {
				return _item;
			}

			public int getPosX() {
				return _posX;
			}

			public int getPosY() {
				return _posY;
			}

			public String getPortal() {
				return _portal;
			}

			public int getX() {
				return _x;
			}

			public int getY() {
				return _y;
			}

			public String getRes() {
				return _res;
			}

			public Bitmap getBmp() {
				return app.getSprites().get(_res);
			}
		}
	}
}
