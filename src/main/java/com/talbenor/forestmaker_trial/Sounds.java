package com.talbenor.forestmaker_trial;

import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Locale;

/**
*
* Helper class for loading Sounds
* enum to provide names for sounds to play
*
*/
public class Sounds {
	public SoundPool sounds;
	private App app;
	//Sound enum to identify sounds that should be played
	public enum Sound { TNT, STEPS, ZOOM, PORTAL, PICKUP, GROW, FAIL, FUSE, CHOP, SHEEP, BOULDER, SEAGULLS, CLAP, NOVALUE;
	
	/**
	 * Matching ignores case; a null or unknown name throws inside and maps to NOVALUE, which plays
	 * nothing.
	 */
	public static Sound toGet(String str) {
		try {
			return valueOf(str.toUpperCase(Locale.ROOT));
		} catch (Exception ex) {
			return NOVALUE;
		}
	}
	};
	public int sheep;
	public int tnt;
	public int steps;
	public int stepsId;
	public int zoom;
	public int portal;
	public int pickup;
	public int grow;
	public int fail;
	public int fuse;
	public int chop;
	public int boulder;
	public int seagulls;
	public int clap;
	
	public Sounds(Activity_Menus act) {
		
		app = (App) act.getApplicationContext();
		
		// At most 20 streams at once, all on the music stream.
		sounds = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
		
		//Load the sounds from resources
		sheep = sounds.load(app, R.raw.sheep, 1);
		tnt = sounds.load(app, R.raw.tnt, 1);
		steps = sounds.load(app, R.raw.steps, 1);
		zoom = sounds.load(app, R.raw.zoom, 1);
		portal = sounds.load(app, R.raw.portal, 1);
		pickup = sounds.load(app, R.raw.pickup, 1);
		grow = sounds.load(app, R.raw.grow, 1);
		fuse = sounds.load(app, R.raw.fuse, 1);
		fail = sounds.load(app, R.raw.fail, 1);
		chop = sounds.load(app, R.raw.chop, 1);
		boulder = sounds.load(app, R.raw.boulder, 1);
		seagulls = sounds.load(app, R.raw.seagulls, 1);
		clap = sounds.load(app, R.raw.clap, 1);
	}
	
	/**
	 * Pause the given stream immediately
	 * @param streamId int
	 */
	public void stop(int streamId) {
		// Pauses rather than stops; a paused stream can be resumed with SoundPool.resume.
		sounds.pause(streamId);
	}
	
	/**
	 * Plays a sound once using current sound volume. A steps sound that is already playing is not started again
	 * @param sSound String
	 * @param loop boolean
	 * @return streamId int
	 */
	public int play(String sSound, boolean loop) {
		//Play only if user sound or music options are true
		int sound = 0;
		int streamId = 0;
		// With the sound option off, sound stays 0 and 0 is returned without playing.
		if (app.getSound()){
			switch (Sound.toGet(sSound)){
			case TNT:
				sound = tnt;
				break;
			case STEPS:
				sound = steps;
				streamId = stepsId;
				break;
			case ZOOM:
				sound = zoom;
				break;
			case PORTAL:
				sound = portal;
				break;
			case PICKUP:
				sound = pickup;
				break;
			case GROW:
				sound = grow;
				break;
			case FAIL:
				sound = fail;
				break;
			case FUSE:
				sound = fuse;
				break;
			case CHOP:
				sound = chop;
				break;
			case SHEEP:
				sound = sheep;
				break;
			case BOULDER:
				sound = boulder;
				break;
			case SEAGULLS:
				sound = seagulls;
				break;
			case CLAP:
				sound = clap;
				break;
			default:
				sound = 0;
			}
		}
	
		// A steps stream id that is already recorded is returned as is, so a steps sound already
		// started is not played again.
		if ((sound != 0) && (streamId == 0)) {
			if (app.getSound() || app.getMusic()) {
				// Same volume on both channels, priority 1, no repeat, normal rate.
				streamId = sounds.play(sound, app.getVolume(),app.getVolume(), 1, 0, 1);
				if (Sound.toGet(sSound) == Sound.STEPS) stepsId = streamId;
			}
		} 
		
	return streamId;
	}
}
