/*
 * Runs the game screen as a full-screen window whose only view is a MainGamePanel, and routes
 * hardware keys to it. Menu toggles the menu message on the panel. Back first shows an exit prompt
 * and then clears it. If the panel holds a large message, Back instead records a failed attempt
 * through the shared App and closes with the previous screen as its result. Volume keys go to App,
 * and other keys fall through to the Activity default.
 */
package com.talbenor.forestmaker_trial;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class Activity_Game extends Activity {
	private App app;
	MainGamePanel mgp;

	@Override
	public void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);
		
		// Full screen without title, dismiss keyguard and keep the screen on
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The shared App supplies the level, start time and untouched flag that Back uses to log a
		// failed attempt.
		app = (App) getApplicationContext();
		mgp = new MainGamePanel(this);
		setContentView(mgp);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch (keyCode){
		case KeyEvent.KEYCODE_MENU:
			if (mgp != null){
				// Menu is a toggle: an empty message_text shows the menu text, and any shown
				// message is cleared instead.
				if (mgp.message_text.equals("")) {
					mgp.setMessage(getString(R.string.menu_text), getString(R.string.menu_keys), mgp.MESSAGE_SMALL);
				} else {
					mgp.setMessage("","", mgp.MESSAGE_SMALL);
				}
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			if (mgp != null){
				if (mgp.message_text.equals("")) {
					mgp.setMessage(getString(R.string.exit_text), getString(R.string.menu_keys), mgp.MESSAGE_SMALL);
				} else {
					// Back on a large message leaves the game, while Back on a small message only
					// dismisses it.
					if (mgp.message_size == mgp.MESSAGE_LARGE){
						//Record the failed attempt before leaving
						if (!app.getUntouched()){
							// getDuration is read as a start time in ms, so the elapsed time is
							// whole seconds, truncated: a start at 1000000 and a current time of
							// 1065500 gives 65.
							long finalDuration = (System.currentTimeMillis() - app.getDuration()) / 1000l;
							app.getTable().updateFailed(app.getLevel(), finalDuration);
							app.updateRanking(app.getLevel());
						}
						// The previous screen id from App becomes the activity result, for example
						// LEVEL_SELECT is 1.
						cleanup(app.getPrevScreen());
						
					}else{
						mgp.setMessage("","", mgp.MESSAGE_SMALL);
					}
				}
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			app.increaseVolume();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			app.decreaseVolume();
			break;
		default:
			return super.onKeyDown(keyCode, event); 
		}
		// Returning true consumes the handled keys, so Back never runs the default finish.
		return true;
	}

	
	/**
	 * Nulling mgp after its cleanup makes later key events skip every panel branch.
	 */
	public void cleanup(int result){
		if (mgp != null){
			mgp.cleanup();
			mgp = null;
		}
		setResult(result);
		finish();
	}
	
	public int getStringIdentifier(String name) {
		  // getIdentifier returns 0 when no resource has that name.
		  return (getResources().getIdentifier(name, "string", getPackageName()));
		 }
	public int getDrawableIdentifier(String name) {
		  return (getResources().getIdentifier(name, "drawable", getPackageName()));
		 }

}
