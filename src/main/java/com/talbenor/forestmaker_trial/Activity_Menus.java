/*
 * Runs the menu side of the trial game as one Android activity. On launch it loads saved
 * preferences and the display size into the shared App object, counts chapters and levels by
 * probing string resources, preloads media, shows a splash for two seconds and then the main menu.
 * Every menu page is a FrameLayout in one layout: setScreen hides them all and shows one,
 * rebuilding its content and choosing a music track, or it hands off to the game activity, whose
 * result code picks the next page. A self-rescheduling handler task animates drifting clouds, a
 * water border and the scrolling credits while the activity is not paused. onClick routes each
 * button by view id, and the options overlay flag blocks most clicks while the overlay is open.
 */
package com.talbenor.forestmaker_trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

//==== The Forest Maker - Trial Version ====
public class Activity_Menus extends Activity implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * Frame rate for the background loop; raising it also speeds up clouds, water and credits,
	 * because each moves a fixed step per frame rather than per unit of time.
	 */
	private static int FPS = 30;
	
	// accessing globals
	private App app;
	
	// pause
	protected boolean viewing_options = false;
	/**
	 * Set in onPause and cleared in onResume; while true, updateBGAnimation skips all animation,
	 * but the frame loop keeps posting itself.
	 */
	protected boolean gamePaused = false;
	/**
	 * Starts at 1 and is advanced by the probe in onCreate; afterwards it is the highest N for
	 * which chapter_1 to chapter_N all exist, and the chapter list runs from 0 to it inclusive.
	 */
	public int nb_chapters = 1;
	/**
	 * Likewise ends as the count of consecutive level_name_1, level_name_2, ... strings, and is
	 * passed to App as the total shown on the scores page.
	 */
	public int nb_levels = 1;
	/**
	 * Level saved in the "max_level" preference and reread each time the main menu is shown; the
	 * Start button sends the player to it.
	 */
	public int max_level = 1;
	/**
	 * Filled with the ANDROID_ID setting in onCreate and copied to app.id_device.
	 */
	protected String deviceId = "";
	
	// display
	Display display;
	/**
	 * Read in onCreate; onResume prints its density values in the debug line.
	 */
	DisplayMetrics metrics;
	
	// keyguard
	protected KeyguardManager.KeyguardLock kglock;
	
	// BG animations
	private Handler mHandler = new Handler();				
	/**
	 * Index 0 doubles as a flag: 0 means no cloud exists, and any positive value is the uptime in
	 * ms at which the current cloud is replaced. Position and speed are doubles so that fractional
	 * speeds accumulate; they are cast to int only when scrolling.
	 */
	private double[] animatedCloudData = {0,0,0,0,0}; // cloudTimer,cloudx,cloudy,cloudSpeedX,cloudSpeedY
	/**
	 * Slot 0 holds the current cloud bitmap and slot 1 the upperFrame container, so cleanup can
	 * recycle the one and empty the other.
	 */
	private Object[] animatedClouds = new Object[2];  // bitmap, layout
	/**
	 * Every water tile added by addWater; each animation frame sets the same new bitmap on all of
	 * them.
	 */
	private ArrayList<ImageView> animatedWater = new ArrayList<ImageView>();
	/**
	 * Source sheet holding two cloud images stacked vertically; setCloud cuts one half of it at
	 * random.
	 */
	Bitmap bitmapClouds = null;
	/**
	 * Vertical strip of square water frames, each as tall as the sheet is wide.
	 */
	Bitmap bitmapWater = null;
	/**
	 * Index of the water frame shown next, cycling from 0 to 31.
	 */
	private int animatedWaterStep = 0;
	
	
	//===========================================================================
	// ON CREATE ================================================================
	//===========================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, which runs later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Lets the menu show over a non-secure keyguard at launch; the next flag keeps the screen
		// on while this window is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Globals:
		app = (App) this.getApplicationContext();
		// Raw display size in pixels and the density go into App before any UI or sprite setup,
		// because Initialize_Menu_Animation and onResume compute sizes from them.
		display = getWindowManager().getDefaultDisplay();
		app.setHeight(display.getHeight());
		app.setWidth(display.getWidth());
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		app.setDensity(metrics.density);
		
		// Concatenating with "" turns a null result into the text "null" instead of storing a null
		// id.
		deviceId = "" + Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
		app.id_device = deviceId;
		
		// Registration state from earlier sessions: id and rank default to "0", which the scores
		// page and the rankings link treat as not ranked or not registered, and the name defaults
		// to empty.
		SharedPreferences settings = getSharedPreferences("forestmaker_preferences",MODE_PRIVATE);
		app.WR_id = settings.getString("id", "0");				
		app.WR_name = settings.getString("name", "");				
		app.WR_rank = settings.getString("rank", "0");		
		app.version = getString(getStringIdentifier("version_name"))+ "_Trial";		
		
		// Backgrounds
		bitmapClouds = BitmapFactory.decodeResource(getResources(), R.drawable.clouds);
		// Both sheets are decoded once and kept for the activity's life; cloud images and water
		// frames are cut from them again each time they are needed.
		bitmapWater = BitmapFactory.decodeResource(getResources(), R.drawable.water);
		
		// Statics: count chapters and levels until a string resource is missing
		try {
			// getIdentifier returns 0 for a missing name and getString(0) throws, which ends the
			// loop; the catch then steps back by one. Example: with chapter_1 to chapter_4
			// defined, the probe fails at 5 and nb_chapters ends at 4. If chapter_1 is missing it
			// ends at 0.
			while (nb_chapters>0) {
				getString(getStringIdentifier("chapter_"+nb_chapters));
				nb_chapters ++;
			}
		} catch (Exception e) {nb_chapters --;}
		// Same probe for level names; with level_name_1 to level_name_40 present the result is 40.
		try {
			while (nb_levels>0) {
				getString(getStringIdentifier("level_name_"+nb_levels));
				nb_levels ++;
			}
		} catch (Exception e) {nb_levels --;}
		app.setNbLevel(nb_levels);
		
		// Database
		app.createDB(this);
		
		// Options
		app.setHaptic(Integer.parseInt(settings.getString("haptic", "1")) == 1);
		app.setMusic(Integer.parseInt(settings.getString("music", "1")) == 1);
		app.setSound(Integer.parseInt(settings.getString("sound", "1")) == 1);
		app.setAnim(Integer.parseInt(settings.getString("anim", "1")) == 1);
		
		// Media Preloading
		app.createSprites(this);
		// All media is loaded on this thread before setContentView and before the first setScreen
		// call, which is what starts playback.
		app.createFont(this);
		app.createSounds(this);
		app.createMusic();
		
		// UI	
		setContentView(R.layout.main);
		// Needs the layout just set, because it looks up the menu buttons by id; listeners are
		// attached here once for the activity's life.
		Initialize_Menu_UI();

		// Start background animations
		Initialize_Menu_Animation();
		
		// Set loading screen, and start timer to go to menu
		setScreen(App.SPLASH); // Loading screen
		// Removing first keeps a single frame loop running even if this path runs again; the first
		// frame comes 10 ms later, and the task then reposts itself.
		mHandler.removeCallbacks(mUpdateTimeTask); // Cancels prior one if any
		mHandler.postDelayed(mUpdateTimeTask, 10);
		app.updateRanking(0);			
		// The splash stays for a fixed 2 s. All loading above has already run synchronously, so
		// the timer only delays the switch to the main menu.
		new CountDownTimer(2000, 1000) {
		    public void onTick(long millisUntilFinished) {
		    }
		    public void onFinish() {
		    	// Open menu
				setScreen(App.MAIN_MENU);
			}
		}.start();
	}
	
	
	//===========================================================================
	// Application Screens ======================================================
	//===========================================================================
	public void setScreen(int scr) {	
		// The previous screen is recorded before the new one, so the checks below see where the
		// user came from.
		app.setPrevScreen(app.getScreen());
		app.setScreen(scr);
		
		// True only when arriving from the credits or the game. It is passed to playMusic for the
		// menu pages and the congrats page; the credits page always passes true, and the splash
		// plays nothing.
		boolean first_call = false;
		if (app.getPrevScreen()==App.CREDITS) {first_call = true;} // if previous screen was creds
		if (app.getPrevScreen()==App.MAIN_GAME) {first_call = true;} // if previous screen was game
		
		// go to game activity from here
		if (app.getScreen() == App.MAIN_GAME) {
			// Going to the game leaves every menu layout as it was; the menu is redrawn when
			// onActivityResult calls back into setScreen.
			app.fadeMusicOut();
			
			Intent intent = new Intent(Activity_Menus.this, Activity_Game.class);
	    	startActivityForResult(intent,0);
		}
		
		// else setup menu screens and buttons
		else {
			FrameLayout splash_layout = (FrameLayout) findViewById(R.id.splash);			
			FrameLayout main_layout = (FrameLayout) findViewById(R.id.main);	
			FrameLayout chapters_layout = (FrameLayout) findViewById(R.id.chapters);
			FrameLayout levels_layout = (FrameLayout) findViewById(R.id.levels);
			FrameLayout scores_layout = (FrameLayout) findViewById(R.id.scores);
			FrameLayout details_layout = (FrameLayout) findViewById(R.id.detailspage);
			FrameLayout credits_layout = (FrameLayout) findViewById(R.id.credits);
			FrameLayout exit_layout = (FrameLayout) findViewById(R.id.exit);
			FrameLayout congrats_layout = (FrameLayout) findViewById(R.id.congrats);
			
			// All nine pages are hidden first, so exactly one is visible after the switch; a
			// screen value with no case below leaves them all hidden.
			splash_layout.setVisibility(View.GONE);
			main_layout.setVisibility(View.GONE);
			chapters_layout.setVisibility(View.GONE);
			levels_layout.setVisibility(View.GONE);
			scores_layout.setVisibility(View.GONE);
			details_layout.setVisibility(View.GONE);
			credits_layout.setVisibility(View.GONE);
			congrats_layout.setVisibility(View.GONE);
			exit_layout.setVisibility(View.GONE);
			
			switch(scr) {
			case App.MAIN_MENU:
				// Main Menu
				Initialize_StartButton_UI();
				main_layout.setVisibility(View.VISIBLE);
				app.playMusic(app.MENU_MUSIC,first_call);
				break;
			case App.LEVEL_SELECT:
				// Levels
				int chapter = app.getChapter();
				Initialize_Levels_UI(chapter);		
				levels_layout.setVisibility(View.VISIBLE);
				app.playMusic(app.MENU_MUSIC,first_call);
				break;
			case App.HIGH_SCORES:
				// Scores
				Initialize_Score_UI();		
				scores_layout.setVisibility(View.VISIBLE);
				app.playMusic(app.MENU_MUSIC,first_call);
				break;
			case App.REALLY_EXIT:
				// Exit
				exit_layout.setVisibility(View.VISIBLE);
				app.playMusic(app.MENU_MUSIC,first_call);
				break;
			case App.SPLASH:
				// Loading
				splash_layout.setVisibility(View.VISIBLE);
				break;
			case App.CREDITS:
				// Credits
				ScrollView sv_cred = (ScrollView) findViewById(R.id.CreditsScrollView);
				// Credits always restart from the top; updateBGAnimation then scrolls them two
				// pixels per frame.
				sv_cred.scrollTo(0,0);
				credits_layout.setVisibility(View.VISIBLE);
				app.playMusic(app.CREDITS_MUSIC,true);
				break;
			case App.CONGRATS:
				// Congrats
				congrats_layout.setVisibility(View.VISIBLE);
				app.playMusic(app.CREDITS_MUSIC,first_call);
				break;
			case App.CHAPTER_SELECT:
				// Chapters
				Initialize_Chapters_UI();
				chapters_layout.setVisibility(View.VISIBLE);
				app.playMusic(app.MENU_MUSIC,first_call);
				break;
			case App.USER_DETAILS:
				// Enter details
				Initialize_Details_UI();		
				details_layout.setVisibility(View.VISIBLE);
				app.playMusic(app.MENU_MUSIC,first_call);
				break;
			}					
		}
		
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	        // Request code 0 is the game activity started by setScreen(App.MAIN_GAME). Its result
	        // code is taken directly as the next screen number, so RESULT_CANCELED (0) lands on the
	        // main menu.
	        if(requestCode == 0){
	            setScreen(resultCode);
	        }
	}
	
	
	//===========================================================================
	// Options ==================================================================
	//===========================================================================	
	private void toggleOptions() {		
		// Flips the overlay and the viewing_options flag together. onClick ignores most buttons
		// while the flag is true, and Back closes the overlay before any screen change.
		FrameLayout options_layout = (FrameLayout) findViewById(R.id.optionsFrame);
		
		if (viewing_options == false) {		
			viewing_options=true;
			options_layout.setVisibility(View.VISIBLE);
		}
		else {
			viewing_options=false;
			options_layout.setVisibility(View.GONE);		
		}
	}
	
	//===========================================================================
	// ON PAUSE / RESUME ========================================================
	//===========================================================================	
	@Override
	protected void onPause() {
		// stop bg sound
		app.pauseMusic();
		// Freezes the background animation; the handler task still runs, but updateBGAnimation
		// returns at once.
		gamePaused=true;
		// continue
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the frame loop so the handler does not keep posting a task that refers to this
		// destroyed activity.
		mHandler.removeCallbacks(mUpdateTimeTask);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// display cell size information
		float newsize = app.getHeight()/app.NB_CELLS_IN_HEIGHT;
		// Cell size for the debug line: the larger of the height divided into NB_CELLS_IN_HEIGHT
		// rows and CELL_SIZE scaled by density.
		if (newsize>app.CELL_SIZE*app.getDensity()) {
			newsize = (float) Math.floor(app.getHeight()/app.NB_CELLS_IN_HEIGHT);
		} else {newsize = app.CELL_SIZE*app.getDensity();}
		// Odd sizes drop by one. For 81, 81/2 = 40.5 rounds to 41, which differs, so 81 becomes
		// 80; for 80, 80/2 = 40 is kept.
		if (Math.round(newsize/2) != newsize/2) { newsize = newsize-1; } // make sure newsize is even
		// This line stays hidden until a long press on the debug icon toggles it.
		TextView dense_val = (TextView) findViewById(R.id.dense);
		dense_val.setText("v."+app.version+"   id:"+app.WR_id+"   "+display.getWidth()+"x"+display.getHeight()+"   dd:"+metrics.density+"   dp:"+metrics.densityDpi+"   cell:"+newsize);
		
		// resume bg sound
		switch (app.getScreen()) {
		// Resumes the track that matches the page being shown, passing false, unlike the true that
		// setScreen passes for the credits.
		case App.CREDITS: case App.CONGRATS:
			app.playMusic(app.CREDITS_MUSIC,false);
			break;
		default:
			app.playMusic(app.MENU_MUSIC,false);
			break;
		}
		gamePaused=false;

		// continue
		super.onResume();
	}
	
	
	//===========================================================================
	// Handling of "String" and "Drawable" resources ==================================
	//===========================================================================
	public int getStringIdentifier(String input) {
		// Looks up a string resource id by name at run time. It returns 0 when no such string
		// exists, so a following getString throws Resources.NotFoundException; the counting loops
		// in onCreate rely on this.
		return getResources().getIdentifier(input, "string", getPackageName());
	}
	
	/**
	 * Same name-to-id lookup for drawables, also returning 0 when the name is missing.
	 */
	public int getDrawableIdentifier(String input) {
		return getResources().getIdentifier(input, "drawable", getPackageName());
	}
	
	
	//===========================================================================
	// KEY Actions ==============================================================
	//===========================================================================
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handled keys return true so the system does not also act on them; for the volume keys
		// this means App's own volume change applies instead of the default one.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			app.increaseVolume();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			app.decreaseVolume();
			break;
		case KeyEvent.KEYCODE_MENU:
			// The menu key opens or closes the options overlay on any screen.
			toggleOptions();
			break;
		case KeyEvent.KEYCODE_BACK:			
			// Back closes the overlay first. Otherwise it moves one level up the menu tree: the
			// main menu goes to the exit prompt, and the exit prompt quits. On the splash or any
			// other unlisted screen, Back is consumed and nothing happens.
			if (viewing_options == true) {toggleOptions();}
			else {
				switch (app.getScreen()) {
				case App.MAIN_MENU:
					setScreen(App.REALLY_EXIT);
					break;
				case App.HIGH_SCORES:
				case App.CREDITS:
				case App.CONGRATS:
				case App.CHAPTER_SELECT:
					setScreen(App.MAIN_MENU);
					break;
				case App.REALLY_EXIT:
					exitGame();
					break;
				case App.USER_DETAILS:
					setScreen(App.HIGH_SCORES);
					break;
				case App.LEVEL_SELECT:
					setScreen(App.CHAPTER_SELECT);
					break;
				}
			}
			
			break;
		default:
			// Other keys get the default Activity handling.
			return super.onKeyDown(keyCode,event);		
		}
	    return true;
	}

	
	
	//===========================================================================
	// MAIN MENU - BACKGROUND EFFECT (CLOUDS, WATER) ============================
	//===========================================================================
	private void Cleanup_Menu() {
		// clear water & clouds
		if (animatedCloudData[0] > 0) {
			// Tears down what Initialize_Menu_Animation and the list builders added, so they can
			// run again without doubling tiles or rows. A positive timer means a cloud bitmap
			// exists: it is recycled and its container emptied, and the zero timer makes the next
			// animated frame create a fresh cloud.
			animatedCloudData[0] = 0;
			((Bitmap) animatedClouds[0]).recycle();
			animatedClouds[0] = null;
			((FrameLayout) animatedClouds[1]).removeAllViews();
		}
		
		// Removing the tile views is not enough on its own: animatedWater must be cleared too, or
		// the loop would keep updating detached tiles.
		FrameLayout mainFrame = (FrameLayout) findViewById(R.id.mainFrame);
		mainFrame.removeAllViews();
		animatedWater.clear();
		animatedWaterStep = 0;
		
		// List rows are removed as well; they are rebuilt when the chapter or level page is next
		// shown.
		LinearLayout scrollLinear = (LinearLayout) findViewById(R.id.ChaptersScrollLayout);
		scrollLinear.removeAllViews();
		scrollLinear = (LinearLayout) findViewById(R.id.LevelsScrollLayout);
		scrollLinear.removeAllViews();
	}
	
	/**
	 * Builds one row per level of the chapter from the table's records, in the order they are
	 * returned. Each row's view id is its level id plus 1000, the range onClick reads back as a
	 * level choice. Rows outside the trial set get a lock icon and no click listener, so tapping
	 * them does nothing. After layout, the list scrolls so the last played level sits near the
	 * top.
	 */
	private void Initialize_Levels_UI(int chapter) {	
		
		// Check level info
		final LevelInfo[] levels = app.getTable().allLevelsOfChapter(chapter);
		
		// Set Text for ChapterTitle
		FrameLayout layout = (FrameLayout) findViewById(R.id.levels);
		// Every TextView placed directly in the levels frame receives the chapter title.
		for (int i=0; i<layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			if (v instanceof TextView) {
				TextView tmp = (TextView) v;
				tmp.setText(getString(getStringIdentifier("chapter_"+chapter)));
			}
		}
		
		// Set scrollLinear for chapter
		LinearLayout scrollLinear = (LinearLayout) findViewById(R.id.LevelsScrollLayout);
		// Cleared first because this method runs on every visit to the page.
		scrollLinear.removeAllViews();
		
		final ScrollView lScrollView = (ScrollView) findViewById(R.id.LevelsScrollView);
		for (int i=0; i<levels.length; i++) {
			
			// trial: only the first two levels of each chapter are playable, chapter 0 fully
			boolean avail = false;
			// Availability goes by position in the array, not by level id: in chapter 3, the first
			// two entries returned are playable and the rest are locked.
			if (chapter == 0 || i < 2) {avail = true;}
			
			// Read and populate list_levels.xml
			LayoutInflater inflater = getLayoutInflater();
		    View layout2 = inflater.inflate(R.layout.list_levels, null);
		    // Example: level 12 gets view id 1012, which onClick turns back into 12 with % 1000.
		    layout2.setId(levels[i].id_level+1000);
			TextView level_id = (TextView) layout2.findViewById(R.id.level_id);
			String id = levels[i].id_level+".";
			level_id.setText(id);
			TextView level_name = (TextView) layout2.findViewById(R.id.level_name);
			level_name.setText(getString(getStringIdentifier("level_name_"+levels[i].id_level)));
			
			// Size text with commas shown as x, so "8,10" becomes "8x10".
			String desc = getString(getStringIdentifier("level_size_"+levels[i].id_level)).replace(',','x');
			if (avail) {

			    
			    // Status text: 0 attempts needed means never tried; 1 means passed first time or
			    // one failed try; otherwise it shows the passing attempt or the failed count.
			    // Example: passed, 5 attempts in total, 3 needed gives "5 attempts, passed on
			    // attempt #3.".
			    switch (levels[i].nbAttemptsNeeded) {			    
			    case 0:
			    	desc = desc + " - Not attempted yet.";
			    	ImageView niv = (ImageView) layout2.findViewById(R.id.level_icon_i);
					niv.setVisibility(View.VISIBLE);
			    break; case 1:
					if (levels[i].passed) {
						// The total may exceed one after a first-try pass, so the plural is chosen
						// from the total.
						desc = desc+" - "+levels[i].nbAttemptsTotal+" attempt"+(levels[i].nbAttemptsTotal==1?"":"s")+", passed on first attempt.";
						ImageView sniv = (ImageView) layout2.findViewById(R.id.level_icon_s);
						sniv.setVisibility(View.VISIBLE);
					}
					else {
						desc = desc + " - 1 attempt, unsuccessful.";
						ImageView fniv = (ImageView) layout2.findViewById(R.id.level_icon_f);
						fniv.setVisibility(View.VISIBLE);
					}
			    break; default:
					if (levels[i].passed) {
						desc = desc+" - "+levels[i].nbAttemptsTotal+" attempts, passed on attempt #"+levels[i].nbAttemptsNeeded+".";
						ImageView sniv2 = (ImageView) layout2.findViewById(R.id.level_icon_s);
						sniv2.setVisibility(View.VISIBLE);
					}
					else {
						desc = desc + " - "+levels[i].nbAttemptsNeeded + " attempts, unsuccessful.";
						ImageView fniv2 = (ImageView) layout2.findViewById(R.id.level_icon_f);
						fniv2.setVisibility(View.VISIBLE);
					}
			    }
			    // Only playable rows are clickable.
			    layout2.setOnClickListener(this);					
			}
			else {
				desc = desc + " - Not available in this trial version";
				
				ImageView liv2 = (ImageView) layout2.findViewById(R.id.level_icon_l);
				liv2.setVisibility(View.VISIBLE);
			}
			TextView level_desc = (TextView) layout2.findViewById(R.id.level_desc);
			level_desc.setText(desc);
			
			// Add List View
			scrollLinear.addView(layout2);
		}
		// Posted so it runs after the new rows are laid out; before that, the ScrollView has no
		// content height to scroll through.
		lScrollView.post(new Runnable() {
            public void run() {
            	// Assumes 58 dp per row. Example: density 1.5, previous level 7 and first level of
            	// the chapter 5 give 58*1.5*2 = 174 px, bringing level 7 to the top.
            	lScrollView.scrollTo(0, (int)(58*app.getDensity()*(app.getPrevLevel()-levels[0].id_level)));
            }
		});
	}

	
	/**
	 * Builds one summary row per chapter, from chapter 0 up to nb_chapters inclusive. Each row
	 * gets the view id chapter plus 100, which onClick maps back to the chapter; the list then
	 * scrolls to the current chapter.
	 */
	private void Initialize_Chapters_UI() {
		// Set scrollLinear for chapters
		LinearLayout scrollLinear = (LinearLayout) findViewById(R.id.ChaptersScrollLayout);
		scrollLinear.removeAllViews();
		
		// Repeat for as many chapters as needed
		for (int j=0; j<=nb_chapters; j++) {
			final LevelInfo[] levels = app.getTable().allLevelsOfChapter(j);
			
			// Counts passed levels and sums the best passing time of each, and separately sums
			// time spent on every level whether passed or not; null entries are skipped.
			int nb = 0;
			int duration_passed_best = 0;
			long duration_total = 0;
			for (LevelInfo curLevel:levels) {
				if (curLevel != null) {
					if (curLevel.passed) {
						nb++;
						duration_passed_best += curLevel.durationPassedBest;
					}
					duration_total += curLevel.totalTimeSpent;
				}
			}
			
			// Read and populate list_chapters.xml
			LayoutInflater inflater = getLayoutInflater();
		    View layout2 = inflater.inflate(R.layout.list_chapter, null);
		    layout2.setId(j+100);
			TextView chapter_name = (TextView) layout2.findViewById(R.id.chapter_name);
			chapter_name.setText(getString(getStringIdentifier("chapter_"+j)));
			
			// Set Chapter Details
			String desc = nb +" of "+levels.length+" levels completed in: "+
				String.format("%dh %dmin %dsec",
				duration_passed_best / 3600, (duration_passed_best % 3600) / 60, (duration_passed_best % 60))
				+".\nTime spent on this chapter: "+
				String.format("%dh %dmin %dsec",
						duration_total / 3600, (duration_total % 3600) / 60, (duration_total % 60))+".";
			// The description set here splits seconds into hours, minutes and seconds: 3725 gives
			// 1h 2min 5sec.
			TextView chapter_desc = (TextView) layout2.findViewById(R.id.chapter_desc);
			chapter_desc.setText(desc);
			// Every chapter row is clickable; the trial limit applies only to level rows.
			layout2.setOnClickListener(this);	
			
			// Add List View
			scrollLinear.addView(layout2);
		}
		final ScrollView chapScrollView = (ScrollView) findViewById(R.id.ChaptersScrollView);
		// Runs after layout and assumes 132 dp per chapter row; at density 2 and chapter 3 it
		// scrolls 792 px.
		chapScrollView.post(new Runnable() {
            public void run() {
            	chapScrollView.scrollTo(0, (int)(132*app.getDensity()*app.getChapter()));
            }
		});
	}

	
	/**
	 * Fills the scores page from calculateScore: the highest level reached out of the total, the
	 * world rank when one is saved, the total time and the registration name. The button labels
	 * are reset to Reset and Upload each time, which clears any earlier "Done", "Error" or "No
	 * network" text.
	 */
	private void Initialize_Score_UI() {
		SharedPreferences settings = getSharedPreferences("forestmaker_preferences",MODE_PRIVATE);
		Integer.parseInt(settings.getString("rank", "0"));
		
		DBTable.ScoreInfo scores = app.getTable().calculateScore();
		
		TextView max_level_val = (TextView) findViewById(R.id.maxlevel);
		// Rank "0" means unranked, so the WR part is left out; max level 12 of 40 with rank 57
		// shows "12 / 40 - WR #57".
		max_level_val.setText(scores.max_level+" / "+app.getNbLevel()+(app.WR_rank.equals("0")?
				"":" - WR #"+app.WR_rank));
		
		TextView reset_val = (TextView) findViewById(R.id.reset);
		reset_val.setText("Reset");
		reset_val = (TextView) findViewById(R.id.reset_s);
		reset_val.setText("Reset");
		
		TextView upload_val = (TextView) findViewById(R.id.upload);
		upload_val.setText("Upload");
		upload_val = (TextView) findViewById(R.id.upload_s);
		upload_val.setText("Upload");
		
		TextView total_time_val = (TextView) findViewById(R.id.totaltime);
		// Seconds are formatted as in the chapter list.
		total_time_val.setText("in " 
				+String.format("%dh %dmin %dsec", scores.total_time / 3600, 
				(scores.total_time % 3600) / 60, (scores.total_time % 60)));
		
		TextView registeredas_val = (TextView) findViewById(R.id.registeredAs);
		registeredas_val.setText("Registered as: "+app.WR_name);
		
		// The stored date text is reparsed from the database pattern into a short day-month-year
		// form. If parsing fails, for example on null or another format, the field keeps its
		// previous text.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DateFormat formatter2 = new SimpleDateFormat("dd MMM yyyy");
		TextView date_max_level_val = (TextView) findViewById(R.id.datemaxlevel);
		try {
			date_max_level_val.setText(formatter2.format(formatter.parse(scores.date_passed)));
		} catch (Exception e) {}
		
	}
	
	/**
	 * Prepares the registration page: the name field starts from the name held in App, the email
	 * field from the saved preference, and the Update button and policy link get click handlers.
	 */
	private void Initialize_Details_UI() {
		SharedPreferences settings = getSharedPreferences("forestmaker_preferences",MODE_PRIVATE);
		String tempemail = settings.getString("email", "");
		
		TextView update_val = (TextView) findViewById(R.id.update);
		update_val.setOnClickListener(this);
		EditText uservalue = (EditText) findViewById(R.id.uservalue);
		uservalue.setText(app.WR_name);
		EditText emailvalue = (EditText) findViewById(R.id.emailvalue);
		emailvalue.setText(tempemail);
		
		update_val = (TextView) findViewById(R.id.update);
		update_val.setText("Update");
		update_val = (TextView) findViewById(R.id.update_s);
		update_val.setText("Update");
		
		TextView policy_val = (TextView) findViewById(R.id.policy);
		policy_val.setOnClickListener(this);
		
	}

	/**
	 * Labels the main Start button from the saved max level, "Start" for level 1 and "Restart"
	 * with the level number otherwise, and sizes it relative to the scores button.
	 */
	private void Initialize_StartButton_UI() {
		TextView start_button = (TextView) findViewById(R.id.start_button);
		TextView start_button_s = (TextView) findViewById(R.id.start_button_s);
		TextView scores_button = (TextView) findViewById(R.id.scores_button);
		
		SharedPreferences preferences = getSharedPreferences("forestmaker_preferences",MODE_PRIVATE);
		max_level = Integer.parseInt(preferences.getString("max_level", "1"));		
		String start_text = "Start";
		
		if (max_level!=1) {
			start_text = "Restart\nL."+max_level;	
			// getTextSize is in pixels, so dividing by density converts back to dp for
			// COMPLEX_UNIT_DIP; the two-line label gets the same size as the scores button.
			start_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,scores_button.getTextSize()/app.getDensity());
			start_button_s.setTextSize(TypedValue.COMPLEX_UNIT_DIP,scores_button.getTextSize()/app.getDensity());
		} else {
			// The single-word label is 1.2 times the scores button; this overload takes scaled
			// pixels.
			start_button.setTextSize((float)(scores_button.getTextSize()*1.2/app.getDensity()));
			start_button_s.setTextSize((float)(scores_button.getTextSize()*1.2/app.getDensity()));
		}
		start_button.setText(start_text);
		start_button_s.setText(start_text);
	}
	
	/**
	 * Wires listeners and initial state for views that persist across pages: the main buttons, the
	 * trial banner, the options overlay, and the score and exit controls. It runs once in onCreate
	 * and again after a reset, following Cleanup_Menu.
	 */
	private void Initialize_Menu_UI() {

		TextView start_button = (TextView) findViewById(R.id.start_button);
		TextView levels_button = (TextView) findViewById(R.id.levels_button);
		TextView scores_button = (TextView) findViewById(R.id.scores_button);

		TextView credits_button = (TextView) findViewById(R.id.credits_button);
		TextView upgrade_button = (TextView) findViewById(R.id.upgrade_button);
		TextView rankings_button = (TextView) findViewById(R.id.rankings_button);
		
		start_button.setOnClickListener(this);
		levels_button.setOnClickListener(this);
		credits_button.setOnClickListener(this);
		upgrade_button.setOnClickListener(this);
		scores_button.setOnClickListener(this);
		rankings_button.setOnClickListener(this);		
		
		// Trial: show upgrade button and trial banner
		RelativeLayout upgrade_button_div = (RelativeLayout) findViewById(R.id.upgrade_button_div);
		// Trial build: the upgrade button and banner are always shown.
		upgrade_button_div.setVisibility(View.VISIBLE);
		FrameLayout trialframe = (FrameLayout) findViewById(R.id.trial);
		trialframe.setVisibility(View.VISIBLE);
		
		// OPTIONS UI
		ImageView facebook_button = (ImageView) findViewById(R.id.menu_facebook);
		facebook_button.setOnClickListener(this);
		
		ImageView debug_button = (ImageView) findViewById(R.id.debug);
		
		ImageView options_button = (ImageView) findViewById(R.id.menu_options);
		options_button.setOnClickListener(this);			
		// The debug icon reacts only to a long press, which toggles the info line.
		debug_button.setOnLongClickListener(this);
			
		
		TextView reset_val = (TextView) findViewById(R.id.reset);
		TextView upload_val = (TextView) findViewById(R.id.upload);
		TextView details_val = (TextView) findViewById(R.id.details);
		
		reset_val.setOnClickListener(this);
		upload_val.setOnClickListener(this);
		details_val.setOnClickListener(this);
		
		TextView pirTitle_val = (TextView) findViewById(R.id.pirtitle);
		TextView pirLink_val = (TextView) findViewById(R.id.pirlink);
		
		pirTitle_val.setOnClickListener(this);
		pirLink_val.setOnClickListener(this);
		
		TextView copyright_val = (TextView) findViewById(R.id.copyright);
		// Appends the version to the text already set in the layout.
		copyright_val.setText(copyright_val.getText()+app.version);
		
		FrameLayout options_layout = (FrameLayout) findViewById(R.id.optionsFrame);
		// Every direct child of the options overlay routes to onClick; a click on an id that
		// matches no case there does nothing.
		for (int i=0; i<options_layout.getChildCount(); i++) {
			View v = options_layout.getChildAt(i);
			v.setOnClickListener(this);
		}
		
		// Option icons start from App's current flags, which onCreate loaded from preferences.
		ImageView temp = (ImageView) findViewById(R.id.options_haptic_1);
		if (app.getHaptic()) { temp.setImageResource(R.drawable.haptic_on); } 
		else {temp.setImageResource(R.drawable.haptic_off);}
		temp = (ImageView) findViewById(R.id.options_music_1);
		if (app.getMusic()) {temp.setImageResource(R.drawable.music_on);} 
		else {temp.setImageResource(R.drawable.music_off);}
		temp = (ImageView) findViewById(R.id.options_sound_1);
		if (app.getSound()) {temp.setImageResource(R.drawable.sound_on);} 
		else {temp.setImageResource(R.drawable.sound_off);}
		temp = (ImageView) findViewById(R.id.options_anim_1);
		if (app.getAnim()) {temp.setImageResource(R.drawable.anim_on);} 
		else {temp.setImageResource(R.drawable.anim_off);}
		
		TextView yes_button = (TextView) findViewById(R.id.yes_button);
		TextView no_button = (TextView) findViewById(R.id.no_button);
		
		yes_button.setOnClickListener(this);
		no_button.setOnClickListener(this);
		
	}

	/**
	 * Adds one water tile pinned to a corner of mainFrame. The tile sits in its own LinearLayout
	 * that fills the frame; direction picks the corner, and the margins count whole tiles.
	 * Example: TOP+RIGHT with mRight 3 places it on the top row, three tiles in from the right
	 * edge. Each tile is kept in animatedWater so the animation can update it.
	 */
	private void addWater(int direction, int mLeft, int mTop, int mRight, int mBot, FrameLayout mainFrame) {
		LinearLayout tempLinear = new LinearLayout(this);
		tempLinear.setGravity(direction);
		ImageView watertile = new ImageView(this);
		watertile.setImageResource(R.drawable.water_single);
		// Tile size is the drawable's own height in pixels, so margins line tiles up edge to edge.
		int cellsize = watertile.getDrawable().getIntrinsicHeight();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( 
                LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT); 
		layoutParams.setMargins(mLeft*cellsize, mTop*cellsize, mRight*cellsize, mBot*cellsize); 
		tempLinear.addView(watertile, layoutParams);
		animatedWater.add(watertile);
		mainFrame.addView(tempLinear);
	}
	
	/**
	 * Replaces the current cloud with a new random one and resets its drift. The next replacement
	 * is set 60 to 150 s ahead, x starts at minus the sheet width, and speeds are 0.3 to 1.3 px
	 * per frame across and -0.5 to 0.5 down. The cloud sits at the right of upperFrame, at the top
	 * or bottom, so as the frame's scroll x rises from that negative start, the cloud moves in
	 * from the right and drifts left.
	 */
	public void setCloud(Activity_Menus fm) {
		animatedCloudData[0] = SystemClock.uptimeMillis() + 1000*(60 + Math.random()*90); // next cloud set timer (+60 to +150 seconds)
		animatedCloudData[1] = -bitmapClouds.getWidth(); // starting point for cloud
		animatedCloudData[2] = 0;
		animatedCloudData[3] = .3+Math.random(); // speed for cloud X .3->1.3
		animatedCloudData[4] = -.5+Math.random(); // speed for cloud Y -.5->.5
		// Math.round of a 0 to 1 random value gives 0 or 1, choosing the top or bottom half of the
		// sheet; it is also rotated by -15 to 15 degrees.
		float cloudId = Math.round(Math.random());
		Matrix mtx = new Matrix();
		mtx.postRotate((int)Math.round(-15+Math.random()*30));    
		animatedClouds[0] = Bitmap.createBitmap(bitmapClouds, 0,(int)cloudId*(bitmapClouds.getHeight()/2), bitmapClouds.getWidth(),bitmapClouds.getHeight()/2,mtx,true);
		// cloudId is reused here as a scale factor between 0.3 and 0.8.
		cloudId = (float)(.3+Math.random()/2);
		animatedClouds[0] = Bitmap.createScaledBitmap((Bitmap) animatedClouds[0], (int)(((Bitmap) animatedClouds[0]).getWidth() * cloudId), (int)(((Bitmap) animatedClouds[0]).getHeight() * cloudId), false);
		
		FrameLayout upperFrame = (FrameLayout) findViewById(R.id.upperFrame);    		
		upperFrame.removeAllViews();
		
		LinearLayout tempLinear = new LinearLayout(fm);
		int grav = Gravity.BOTTOM;
		if (Math.random()>.5) {grav = Gravity.TOP;}
		// Gravity constants use separate bits, so adding them is the same as or-ing them.
		grav = grav+Gravity.RIGHT;
		tempLinear.setGravity(grav);
		ImageView cloud = new ImageView(fm);
		cloud.setImageBitmap((Bitmap) animatedClouds[0]);
		tempLinear.addView(cloud);
		upperFrame.addView(tempLinear);
		
		animatedClouds[1] = upperFrame;
	}
	
	/**
	 * Lays out the static water border: full top and bottom rows built from both corners toward
	 * the middle, left and right columns, and 4 by 4 blocks near the bottom-left and top-right
	 * corners. Each tile is added through addWater and later animated by updateBGAnimation.
	 */
	private void Initialize_Menu_Animation() {
    	FrameLayout mainFrame = (FrameLayout) findViewById(R.id.mainFrame);
	      
		// Top & Bottom Wallpaper Rows
		for (int i=0; i<=(app.getWidth()/32/app.getDensity()/2); i++) {
			addWater(Gravity.TOP + Gravity.LEFT,i,0,0,0,mainFrame);
			addWater(Gravity.TOP + Gravity.RIGHT,0,0,i,0,mainFrame);
			addWater(Gravity.BOTTOM + Gravity.LEFT,i,0,0,0,mainFrame);
			addWater(Gravity.BOTTOM + Gravity.RIGHT,0,0,i,0,mainFrame);
		}

		// Left & Right Wallpaper Columns
		for (int i=1; i<=(app.getWidth()/32/app.getDensity()/2); i++) {
			addWater(Gravity.TOP + Gravity.LEFT,0,i,0,0,mainFrame);
			addWater(Gravity.BOTTOM + Gravity.LEFT,0,0,0,i,mainFrame);
			addWater(Gravity.TOP + Gravity.RIGHT,0,i,0,0,mainFrame);
			addWater(Gravity.BOTTOM + Gravity.RIGHT,0,0,0,i,mainFrame);
		}

		// Bottom-Left & Top-Right Corners
		for (int i=1; i<=4; i++) {
			for (int j=1; j<=4; j++) {
				addWater(Gravity.LEFT + Gravity.BOTTOM,i,0,0,j,mainFrame);
				addWater(Gravity.TOP + Gravity.RIGHT,0,i,j,0,mainFrame);
			}
		}
	}
	
	/**
	 * One frame of menu animation, called by the frame loop; it does nothing while the game screen
	 * is current or the activity is paused. With animation on, it replaces the cloud when its
	 * timer expires, moves it and advances the water; with animation off, it removes the cloud.
	 * Credits scroll in both cases.
	 */
	private void updateBGAnimation() {
		if (app.getScreen()!=App.MAIN_GAME && gamePaused==false) {
			
			if (app.getAnim()) {
				
				// set a new cloud when the timer runs out
				if (SystemClock.uptimeMillis() > animatedCloudData[0]) {
					this.setCloud(this);
				}
				
				// MOVE clouds
				if (animatedCloudData[0] > 0) {
					// Doubles keep the fractional speeds; scrollTo truncates them, so at 0.4 px
					// per frame the cloud moves one pixel about every two or three frames.
					animatedCloudData[1] += animatedCloudData[3];
					animatedCloudData[2] += animatedCloudData[4];

	    			FrameLayout c = (FrameLayout)animatedClouds[1];
	    	        c.scrollTo((int) animatedCloudData[1],(int) animatedCloudData[2]);
				}
	    		
				// UPDATE WATER: next frame of the water strip
				try {
					// Cuts frame animatedWaterStep from the strip: a square as wide as the sheet,
					// starting at step times width. If the strip has fewer than 32 frames, the cut
					// throws and is ignored, so those steps leave the previous image on screen.
					Bitmap newBitmap = Bitmap.createBitmap(bitmapWater, 0, 
						animatedWaterStep*bitmapWater.getWidth(), 
							bitmapWater.getWidth(),bitmapWater.getWidth(),
								null,false);
					for (ImageView v:animatedWater) {
						v.setImageBitmap(newBitmap);
					}
				} catch (Exception e) {}
				// The counter wraps after 32 steps, about one second at 33 ms per frame.
				animatedWaterStep++;
				if (animatedWaterStep >= 32) { animatedWaterStep = 0; }
			
			} else {
				// clear water & clouds
				if (animatedCloudData[0] > 0) {
					// Turning animation off frees the cloud once. The zero timer then skips this
					// block on later frames and makes a new cloud appear as soon as animation is
					// turned back on; water tiles keep their last frame.
					animatedCloudData[0] = 0;
					((Bitmap) animatedClouds[0]).recycle();
					animatedClouds[0] = null;
					((FrameLayout) animatedClouds[1]).removeAllViews();
				}
			}
			
			// CREDITS MOTION
			if (app.getScreen()==App.CREDITS) {
				ScrollView scrollView = (ScrollView) findViewById(R.id.CreditsScrollView);
				LinearLayout scrollLayout = (LinearLayout) findViewById(R.id.CreditsScrollLayout);
				// Two pixels per frame; once the bottom of the content is visible, it jumps back
				// to 12 px from the top and loops.
				scrollView.scrollBy(0,2);
				if (scrollView.getHeight()+scrollView.getScrollY()>=scrollLayout.getHeight()) {
					scrollView.scrollTo(0,12);
				}
			}
		}
	}
	
	
	//===========================================================================
	// CLICKS & KEY PRESS =======================================================
	//===========================================================================
	public void exitGame() {		
		// let Menu know we're ready to RESET
		app.firstTime = true;
		
		// stop and destroy sounds
		app.destroySounds();
		// Sounds and music are released and the frame loop removed before finish, so nothing keeps
		// playing or posting after the activity ends.
		app.pauseMusic();
		app.destroyMusic();
		
		// erase handlers
		mHandler.removeCallbacks(mUpdateTimeTask); // Cancels prior one if any
		
		// clean java memory
		Runtime.getRuntime().gc();
		
		// finish app
		finish();
		try {this.finalize();} 
		catch (Throwable e) {e.printStackTrace();}
	}
	
	/**
	 * Self-rescheduling frame loop. 1000/FPS is integer division, so frames are 33 ms apart, about
	 * 30.3 per second. It keeps running while paused or in the game, where updateBGAnimation does
	 * nothing. exitGame and onDestroy remove it.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			updateBGAnimation();
			// schedule the next frame
			mHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000/FPS);
		}
	};
	
	/**
	 * Gives a virtual-key haptic tap on the touched view, only when haptics are enabled in App.
	 */
	private void bzzt(View v) {
		if (app.getHaptic()) {v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);}
	}
	
	/**
	 * A long press on the debug icon shows or hides the info line filled in by onResume; returning
	 * false leaves the event unconsumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		
		switch (v.getId()) {
			case R.id.debug: 
				TextView dense_val = (TextView) findViewById(R.id.dense);
				dense_val.setVisibility(dense_val.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
				
				break;
			}
		return false;
	}
	
	/**
	 * Routes every click by view id. Ids 100 to 999 are chapter rows and 1001 to 1999 are level
	 * rows, built by the list methods; all other ids are layout ids matched in the switch. Most
	 * actions are ignored while the options overlay is open, but the options button and the option
	 * toggles still work.
	 */
	@Override
	public void onClick(View v) {
		
		// Chapter selected
		if (v.getId() >= 100 && v.getId() < 1000) { 
			if (viewing_options == false) {
				bzzt(v);			
				// Example: the chapter row with id 103 selects chapter 3.
				app.setChapter(v.getId()-100);
				setScreen(App.LEVEL_SELECT);
			}
		}
		// Level selected
		else if (v.getId() > 1000 && v.getId() < 2000) { 
			if (viewing_options == false) {
				bzzt(v);			
				// Stored as both the current and the previous level, so the level list scrolls
				// back to it after the game.
				app.setLevel(v.getId()%1000);
				app.setPrevLevel(app.getLevel());
				setScreen(App.MAIN_GAME);				
			}
		}
		else {
			
			switch (v.getId()) {
			// main menu
			case R.id.start_button: 
				if (viewing_options == false) {
					bzzt(v);
					// Start goes straight to the saved max level.
					app.setLevel(max_level);
					setScreen(App.MAIN_GAME);
				}
				break;
			case R.id.levels_button: 
				if (viewing_options == false) {
					bzzt(v); 
					// With a previous level of 0, the level list's scroll offset is zero or
					// negative, and ScrollView clamps it, so the list opens at its top.
					app.setPrevLevel(0);
					setScreen(App.CHAPTER_SELECT);
				}
				break;
			case R.id.scores_button: 
				if (viewing_options == false) {
					bzzt(v); 
					setScreen(App.HIGH_SCORES);
				}
				break;
			case R.id.rankings_button: 
				if (viewing_options == false) {
					bzzt(v); 
					String url = "http://www.forestgame.example/";
					// The saved registration id is added as a query parameter only when one
					// exists, that is, when it is not "0".
					if (!app.WR_id.equals("0")) { url += "?id="+app.WR_id; }
					Uri uri = Uri.parse(url);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(browserIntent);
				}
				break;
			case R.id.credits_button: 
				if (viewing_options == false) {
					bzzt(v); 
					setScreen(App.CREDITS);
				}
				break;
			case R.id.upgrade_button: 
				if (viewing_options == false) {
					bzzt(v); 
					String url = "https://market.android.com/details?id=com.talbenor.forestmaker";
					Uri uri = Uri.parse(url);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(browserIntent);
				}
				break;
			// ScoreSubs
			case R.id.reset: 
				if (viewing_options == false) {
					bzzt(v); 					
					// Asks for confirmation first; "No" just closes the dialog.
					new AlertDialog.Builder(this)
				    .setTitle("ARE YOU SURE?")
				    .setMessage("Confirm game reset?\nYour progress through levels will be LOST.")
				    .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) { 
				        	TextView reset_val = (TextView) findViewById(R.id.reset);
							reset_val.setText("...");
							reset_val = (TextView) findViewById(R.id.reset_s);
							reset_val.setText("...");
							
							// Reset DB
							app.getTable().resetScores();
				    		app.updateRanking(0);
				    		
				    		// Reset Preferences
							SharedPreferences settings = getSharedPreferences("forestmaker_preferences",MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("max_level", "1");
							editor.putString("rank", "0");
							editor.commit();
							
							// Go to Scores
							Cleanup_Menu();
							Initialize_Menu_UI();
					    	Initialize_Menu_Animation();
							setScreen(App.HIGH_SCORES);
							
							// Set after setScreen(App.HIGH_SCORES), whose Initialize_Score_UI writes
							// "Reset" over the label.
							TextView reset_val2 = (TextView) findViewById(R.id.reset);
							reset_val2.setText("Done");
							reset_val2 = (TextView) findViewById(R.id.reset_s);
							reset_val2.setText("Done");
				    }})
				    .setNegativeButton("No",null)
				    .show();
				}
				break;
			case R.id.upload: 
				if (viewing_options == false) {
					bzzt(v); 
					
					// No network: report it on the button
					if (!app.isNetworkAvailable()) {
						TextView upload_val = (TextView) findViewById(R.id.upload_s);
						upload_val.setText("  No network  ");
						upload_val = (TextView) findViewById(R.id.upload);
						upload_val.setText("  No network  ");
					} else {
				
						TextView upload_val = (TextView) findViewById(R.id.upload_s);
						upload_val.setText("...");
						upload_val = (TextView) findViewById(R.id.upload);
						upload_val.setText("...");
						
						// The score is recalculated before the ranking update.
						app.getTable().calculateScore();
						app.updateRanking(0);
						
						// Checks every 500 ms for up to 10 s, and each tick with asyncDone set
						// refreshes the scores page. At the end, the labels show "Error" if the
						// flag never became set; asyncDone is left true afterwards.
						new CountDownTimer(10000, 500) {
						    public void onTick(long millisUntilFinished) {
						    	if (app.asyncDone) {
						    		Initialize_Score_UI();
						    	}
						    }
						    public void onFinish() {
						    	if (!app.asyncDone) {
						    		TextView upload_val = (TextView) findViewById(R.id.upload_s);
									upload_val.setText("Error");
									upload_val = (TextView) findViewById(R.id.upload);
									upload_val.setText("Error");
						    	} else {
						    		Initialize_Score_UI();
						    	}
						    	app.asyncDone=true;
							}
						}.start();
					}
				}
				break;
			case R.id.details: 
				if (viewing_options == false) {
					bzzt(v); 
					
					setScreen(App.USER_DETAILS);
				}
				break;
			// registrationSub
			case R.id.update: 
				if (viewing_options == false) {
					bzzt(v); 
					
					TextView update_val = (TextView) findViewById(R.id.update);
					update_val.setText("...");
					update_val = (TextView) findViewById(R.id.update_s);
					update_val.setText("...");
					
					// Kept as final locals so the timer callbacks below can save exactly the
					// values that were sent.
					final String tempname = ((EditText) findViewById(R.id.uservalue)).getText().toString();
					final String tempemail = ((EditText) findViewById(R.id.emailvalue)).getText().toString();
					app.updateDetails(tempname,tempemail);

					// Polls every 100 ms for up to 10 s. asyncMsg "" means success, "NOTUNIQUE" a
					// taken name and "ERROR" a failure. Once an answer is handled the timer stops,
					// so a later press's answer is handled only by its own timer.
					new CountDownTimer(10000, 100) {
					    public void onTick(long millisUntilFinished) {
					    	if (app.asyncDone) {
					    		if (!app.asyncMsg.equals("DONE")) {
					    			if (app.asyncMsg.equals("NOTUNIQUE")) {
										TextView update_val2 = (TextView) findViewById(R.id.update);
										update_val2.setText("Update");
										update_val2 = (TextView) findViewById(R.id.update_s);
										update_val2.setText("Update");				
										Toast.makeText(getApplicationContext(), "This username is already taken, please try another", Toast.LENGTH_SHORT).show();
					    			}
					    			if (app.asyncMsg.equals("ERROR")) {
										TextView update_val2 = (TextView) findViewById(R.id.update);
										update_val2.setText("Error");
										update_val2 = (TextView) findViewById(R.id.update_s);
										update_val2.setText("Error");		
										Toast.makeText(getApplicationContext(), "An error has occured, please try again", Toast.LENGTH_SHORT).show();
					    			}
					    			if (app.asyncMsg.equals("")) {
										TextView update_val2 = (TextView) findViewById(R.id.update);
										update_val2.setText("Done");
										update_val2 = (TextView) findViewById(R.id.update_s);
										update_val2.setText("Done");		
										// Name and email are stored only on an empty reply;
										// returning to the scores page then shows the new
										// "Registered as" name.
										app.WR_name = tempname;
										
										SharedPreferences settings = getSharedPreferences("forestmaker_preferences",MODE_PRIVATE);
							    		
								    	SharedPreferences.Editor editor = settings.edit();								    	
								    	editor.putString("name", tempname);
								    	editor.putString("email", tempemail);
										
								    	editor.commit();
										
										setScreen(App.HIGH_SCORES);
					    			}
					    		}
					    		// Writing "DONE" marks this reply as handled, so the branches
					    		// above skip it on any later check.
					    		app.asyncMsg = "DONE";
					    		cancel();
					    	}
					    }
					    public void onFinish() {
					    	// A timeout with no reply reports an error, and asyncDone is then
					    	// forced true.
					    	if (!app.asyncDone) {
					    		TextView update_val2 = (TextView) findViewById(R.id.update_s);
					    		update_val2.setText("Error");
					    		update_val2 = (TextView) findViewById(R.id.update);
					    		update_val2.setText("Error");
					    		Toast.makeText(getApplicationContext(), "An error has occured, please try again", Toast.LENGTH_SHORT).show();
					    	}
					    	app.asyncDone=true;
					    }
					}.start();
				}
				break;
			case R.id.policy: 
				if (viewing_options == false) {
					bzzt(v); 
					String url = "http://www.forestgame.example/"+"?p=policy";
					Uri uri = Uri.parse(url);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(browserIntent);
				}
				break;
			case R.id.pirtitle:
			// Both credit views open the same address.
			case R.id.pirlink: 				
				if (viewing_options == false) {
					bzzt(v); 
					String url = "http://www.partnersinrhyme.com";
					Uri uri = Uri.parse(url);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(browserIntent); 
				}
				break;
			// exit
			case R.id.yes_button: 
				if (viewing_options == false) {
					bzzt(v); 
					exitGame();
				}
				break;
			case R.id.no_button: 
				if (viewing_options == false) {
					bzzt(v); 
					// No on the exit prompt returns to the main menu.
					setScreen(App.MAIN_MENU);
				}
				break;
			case R.id.menu_options:
				bzzt(v);
				// Not blocked by viewing_options, since this is the control that closes the
				// overlay.
				toggleOptions();
				break;
			case R.id.menu_facebook:
				if (viewing_options == false) {
					bzzt(v); 
					Uri uri = Uri.parse("http://www.facebook.com/pages/Example-Game/000000000000000");
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(browserIntent);
				}
				break;
			// Options click
			case R.id.options_haptic_1: case R.id.options_haptic_2: case R.id.options_haptic_3:			
				// Any of the three views for an option toggles it. Feedback fires before the flip,
				// so switching haptics on gives no tap, while switching them off still gives one.
				bzzt(v); 
				app.setHaptic(!app.getHaptic());
				// Only the _1 icon changes image; the new flag is saved as "1" or "0", the format
				// onCreate parses.
				SharedPreferences settings_haptic = getSharedPreferences("forestmaker_preferences",MODE_PRIVATE);
				SharedPreferences.Editor editor_haptic = settings_haptic.edit();
				ImageView tempimage = (ImageView) findViewById(R.id.options_haptic_1);
				if (app.getHaptic()) {
					tempimage.setImageResource(R.drawable.haptic_on); 
					editor_haptic.putString("haptic","1");
				} else {
					tempimage.setImageResource(R.drawable.haptic_off); 
					editor_haptic.putString("haptic","0");				
				}
				editor_haptic.commit();
				break;
			case R.id.options_music_1: case R.id.options_music_2: case R.id.options_music_3:
				bzzt(v); 
				app.setMusic(!app.getMusic());
				SharedPreferences settings_music = getSharedPreferences("forestmaker_preferences",MODE_PRIVATE);
				SharedPreferences.Editor editor_music = settings_music.edit();
				tempimage = (ImageView) findViewById(R.id.options_music_1);
				if (app.getMusic()) {					
					tempimage.setImageResource(R.drawable.music_on);
					editor_music.putString("music","1");
					// Resumes track 1 on credits and congrats and track 0 on other screens.
					app.playMusic(app.getScreen()==App.CREDITS || app.getScreen()==App.CONGRATS?app.CREDITS_MUSIC:app.MENU_MUSIC,true);
				}
				else {					
					tempimage.setImageResource(R.drawable.music_off);
					editor_music.putString("music","0");
					// Turning music off pauses the current track.
					app.pauseMusic();
				}
				editor_music.commit();
				break;
			case R.id.options_sound_1: case R.id.options_sound_2: case R.id.options_sound_3:
				bzzt(v); 
				// The sound flag is flipped, saved and shown on its icon, like the other options.
				app.setSound(!app.getSound());
				SharedPreferences settings_sound = getSharedPreferences("forestmaker_preferences",MODE_PRIVATE);
				SharedPreferences.Editor editor_sound = settings_sound.edit();
				tempimage = (ImageView) findViewById(R.id.options_sound_1);
				if (app.getSound()) {tempimage.setImageResource(R.drawable.sound_on); editor_sound.putString("sound","1");}
				else {tempimage.setImageResource(R.drawable.sound_off);editor_sound.putString("sound","0");}
				editor_sound.commit();
				break;
			case R.id.options_anim_1: case R.id.options_anim_2: case R.id.options_anim_3:
				bzzt(v); 
				// The animation change takes effect on the next frame, when updateBGAnimation
				// removes or recreates the cloud.
				app.setAnim(!app.getAnim());
				SharedPreferences settings_anim = getSharedPreferences("forestmaker_preferences",MODE_PRIVATE);
				SharedPreferences.Editor editor_anim = settings_anim.edit();
				tempimage = (ImageView) findViewById(R.id.options_anim_1);
				if (app.getAnim()) {tempimage.setImageResource(R.drawable.anim_on); editor_anim.putString("anim","1");}
				else {tempimage.setImageResource(R.drawable.anim_off);editor_anim.putString("anim","0");}
				editor_anim.commit();
				break;
			}
		}
	}
}
