/*
 * Application-wide store shared by the activities: screen metrics, current and previous screen and
 * level, the level start time and untouched flag, user settings, and the DBTable, Sprites, Sounds,
 * font and two MediaPlayers. Switching music fades the playing track out over 2 s and fades the
 * new one in over 2.5 s using CountDownTimers, aiming at the music-stream volume. When a network
 * is connected, AsyncTasks post progress or user details to a web service. Their onPostExecute
 * stores the returned member data in shared preferences and then sets asyncMsg and asyncDone,
 * which callers can poll. createMusic must run before playMusic, which uses the players without
 * null checks.
 */
package com.talbenor.forestmaker_trial;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/* 
 * Acts as an interface between the activities for storing data
 * Also handles the Sounds and the DBTable
 * */
public class App extends Application {
	private int _screen_w, _screen_h;
	private float _screen_density;
	private int _screen, _prev_screen;
	private int _level, _nblevel, _chapter, _prev_level;
	private boolean _level_untouched;
	/**
	 * The game screen reads this as a start timestamp in ms and subtracts it from the current
	 * time.
	 */
	private long _level_duration;
	private DBTable _table;
	private Sprites _sprites;
	private Typeface _font;
	private Sounds _sounds;
	private boolean _sound, _haptic, _music, _anim;
	private MediaPlayer _mpM, _mpC;
	private CountDownTimer timerOut, timerIn;
	
	/**
	 * Distinct screen ids 0 to 9; the game screen passes the previous one back as its activity
	 * result.
	 */
	public static final int MAIN_MENU = 0;
	public static final int LEVEL_SELECT = 1;
	public static final int MAIN_GAME = 2;
	public static final int HIGH_SCORES = 3;
	public static final int REALLY_EXIT = 4;
	public static final int SPLASH = 5;
	public static final int CREDITS = 6;
	public static final int CONGRATS = 7;
	public static final int CHAPTER_SELECT = 8;
	public static final int USER_DETAILS = 9;
	
	/**
	 * Keys in the private preferences file; the async tasks write the id, rank, name and
	 * last-upload entries.
	 */
	protected static final String SHARED_PREFS_NAME="forestmaker_preferences";
	protected static final String HAPTIC_SHARED_PREF="haptic";
	protected static final String ANIM_SHARED_PREF="anim";
	protected static final String SOUND_SHARED_PREF="sound";
	protected static final String MUSIC_SHARED_PREF="music";
	protected static final String MAX_LEVEL_SHARED_PREF="max_level";
    protected static final String USERNAME_SHARED_PREF="username";
    protected static final String RANK_SHARED_PREF="rank";
    protected static final String LASTUPLOAD_SHARED_PREF="last_upload_date";
    protected static final String NAME_SHARED_PREF = "name";
    protected static final String EMAIL_SHARED_PREF = "email";
    protected static final String ID_SHARED_PREF="id";
    
    public final boolean TRIAL = true;
    public final String WEBURL = "http://studio.example/theforestmaker/";
    public final String APPURL = WEBURL + "app";
    
    /**
     * Track indexes for playMusic; only MENU_MUSIC and CREDITS_MUSIC start a player, so GAME_MUSIC
     * just fades out the current track and is recorded as current.
     */
    public final int MENU_MUSIC=0;
    public final int CREDITS_MUSIC=1;
    public final int GAME_MUSIC=2;
    
    public final int CELL_SIZE = 32;
    protected float NB_CELLS_IN_HEIGHT=12.0f;
    
    /**
     * A value of -1 means the stream volume has not been read yet, and getVolume reads it on first
     * use; until then the maximum is assumed to be 15.
     */
    private int _curVolume=-1;
    private int _maxVolume=15;
    /**
     * A value of -1 means no track is current, so the next playMusic call starts whatever it is
     * given.
     */
    private int _curMusic=-1;

	public boolean firstTime = true;
	public String WR_rank = "";
	public String WR_name = "";
	/**
	 * "0" means no member id has been assigned; submitDetails adopts a numeric server id only
	 * while it is "0".
	 */
	public String WR_id = "0";
	public String id_device = "";
	public String version = "";
	
	/**
	 * asyncDone is reset to false before a task starts and set true in every onPostExecute branch;
	 * an empty asyncMsg marks success.
	 */
	public boolean asyncDone = false;
	public String asyncMsg = "";
    
	public void setScreen(int s){
		_screen = s;
	}
	
	public void setPrevScreen(int s){
		_prev_screen = s;
	}
	
	public void setDensity(float d){
		_screen_density = d;
	}
	
	public void setHeight(int h){
		_screen_h = h;
	}
	
	public void setWidth(int w){
		_screen_w = w;
	}
	
	public void setLevel(int l){
		_level = l;
	}
	
	public void setNbLevel(int n){
		_nblevel = n;
	}
	
	public void setChapter(int c){
		_chapter = c;
	}
	
	public void setPrevLevel(int l){
		_prev_level = l;
	}
	
	public void setUntouched(boolean u){
		_level_untouched = u;
	}
	
	public void setDuration(long d){
		_level_duration = d;
	}
	
	public void setHaptic(boolean h){
		_haptic = h;
	}
	
	public void setSound(boolean s){
		_sound = s;
	}
	
	public void setMusic(boolean m){
		_music = m;
	}
	
	public void setAnim(boolean a){
		_anim = a;
	}
	
	public int getScreen(){
		return _screen;
	}
	
	public int getPrevScreen(){
		return _prev_screen;
	}
	
	public float getDensity(){
		return _screen_density;
	}
	
	public int getWidth(){
		return _screen_w;
	}
	
	public int getHeight(){
		return _screen_h;
	}
	
	public int getLevel(){
		return _level;
	}
	
	public int getNbLevel(){
		return _nblevel;
	}
	
	public int getChapter(){
		return _chapter;
	}

	public int getPrevLevel(){
		return _prev_level;
	}
	
	public boolean getUntouched(){
		return _level_untouched;
	}

	public long getDuration(){
		return _level_duration;
	}
	
	public boolean getHaptic(){
		return _haptic;
	}
	
	public boolean getSound(){
		return _sound;
	}
	
	public boolean getMusic(){
		return _music;
	}
	
	public boolean getAnim(){
		return _anim;
	}
	
	public void createDB(Activity_Menus fm){
		_table = new DBTable(fm);
		_table.createDB();
	}
	
	public DBTable getTable(){
		return _table;
	}
	
	public void createSprites(Activity_Menus fm){
		_sprites = new Sprites(fm, 1);
	}
	
	public Sprites getSprites(){
		return _sprites;
	}
	
	public void createSounds(Activity_Menus fm){
		_sounds = new Sounds(fm);
	}
	
	public Sounds getSounds(){
		return _sounds;
	}
	
	public void destroySounds(){
		// Releases the pool held by Sounds if one exists; getSounds then returns null until
		// createSounds runs again.
		if (_sounds != null && _sounds.sounds != null) {
			_sounds.sounds.release();
		}
		_sounds = null;
	}	
	
	public void createMusic(){
	    _mpM = MediaPlayer.create(getApplicationContext(), R.raw.pir_when_im_46);
	    _mpC = MediaPlayer.create(getApplicationContext(), R.raw.pir_kids_music_1);
	    // Both players share one listener that sets their volume and makes them loop.
	    _mpM.setOnPreparedListener(startMusic);
	    _mpC.setOnPreparedListener(startMusic);
	}
	
	public void destroyMusic(){
		if (_mpM != null) {
			if (_mpM.isPlaying()){
				_mpM.stop();
			}
			_mpM.release();
			_mpM = null;
		}
		
		if (_mpC != null) {
			if (_mpC.isPlaying()){
				_mpC.stop();
			}
			_mpC.release();
			_mpC = null;
		}
		
		// The fade timers are cancelled and dropped together with the players, so no later tick
		// calls a released player.
		if (timerOut != null) timerOut.cancel();
		if (timerIn != null) timerIn.cancel();
		
		timerOut = null;
		timerIn = null;
	}
	
	public void setVolume(){
		AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Both values are system volume steps of the music stream, not fractions.
		_curVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		_maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public float getVolume(){
		if (_curVolume == -1) setVolume();
		// Converts to a 0 to 1 player volume, for example step 9 of 15 gives 0.6.
		return (float) _curVolume / _maxVolume;
	}
	
	public void increaseVolume(){
		// Moves one system step, clamped to the maximum, and applies it to the stream with the
		// system volume UI shown.
		_curVolume=_curVolume+1;
		if (_curVolume > _maxVolume){
			_curVolume = _maxVolume;
		}
        AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, _curVolume, AudioManager.FLAG_SHOW_UI);
	}
	
	public void decreaseVolume(){
		// Same as increaseVolume, but clamped at 0.
		_curVolume=_curVolume-1;
		if (_curVolume < 0){
			_curVolume = 0;
		}
        AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, _curVolume, AudioManager.FLAG_SHOW_UI);
	}	

	public void playMusic(int music, boolean restart){
		// Asking for the track that is already current does nothing. Otherwise any playing track
		// fades out, and when music is enabled the chosen track starts at volume 0 and fades in.
		// With restart false it resumes from its paused position. _curMusic is updated even when
		// music is off.
		if (music != _curMusic) {
			fadeMusicOut();
			if (getMusic()){
				switch(music){
				case MENU_MUSIC:
					if (restart) {
							_mpM.seekTo(0);
					}
					_mpM.setVolume(0f,0f);
					_mpM.start();
					fadeIn(_mpM);
					break;
				case CREDITS_MUSIC:
					if (restart) {
							_mpC.seekTo(0);
					}
					_mpC.setVolume(0f,0f);
					_mpC.start();
					fadeIn(_mpC);
					break;
				}
			}
			_curMusic = music;
		}
	}

	public void pauseMusic(){
		if (_mpC != null && _mpC.isPlaying()) _mpC.pause();
		if (_mpM != null && _mpM.isPlaying()) _mpM.pause();
		// Pauses immediately with no fade and resets _curMusic, so the next playMusic starts even
		// the same track.
		_curMusic=-1;
	}

	public void fadeMusicOut(){
		if (_mpC != null  && _mpC.isPlaying()) fadeOut(_mpC);
		if (_mpM != null && _mpM.isPlaying()) fadeOut(_mpM);
	}
	
	private void fadeOut(final MediaPlayer mp){
		final float vol = getVolume();
		// A single timerOut is kept, and a new fade cancels the previous one.
		if (timerOut != null) timerOut.cancel();
		timerOut = new CountDownTimer(2000, 100) {

		     public void onTick(long millisUntilFinished) {
					// Volume falls linearly with the time left: with vol 0.6 and 1000 ms left it
					// is 0.6*1000/2000 = 0.3.
					mp.setVolume(vol*millisUntilFinished/2000.0f, vol*millisUntilFinished/2000.0f);
		     }

		     public void onFinish() {
					mp.pause();
					// Full volume is restored after pausing, so a later resume of this player is
					// not silent.
					mp.setVolume(vol,vol);
		     }
		  }.start();
		
	}
	
	private void fadeIn(final MediaPlayer mp){
		final float vol = getVolume();
		if (timerIn != null) timerIn.cancel();
		timerIn = new CountDownTimer(2500, 100) {

		     public void onTick(long millisUntilFinished) {
					// Volume rises with elapsed time: with vol 0.6 and 500 ms left it is
					// 0.6*2000/2500 = 0.48.
					mp.setVolume(vol*(2500-millisUntilFinished)/2500.0f, vol*(2500-millisUntilFinished)/2500.0f);
		     }

		     public void onFinish() {
					// Sets the exact target because the last tick can land short of it.
					mp.setVolume(vol,vol);
		     }
		  }.start();
	}
	
	/**
	 * Shared by both players: sets them to the current stream volume and loops them.
	 */
	OnPreparedListener startMusic = new OnPreparedListener(){

		public void onPrepared(MediaPlayer mp) {
			if (mp != null){
				mp.setVolume(getVolume(),getVolume());
				mp.setLooping(true);
			}
		}
		
	};

	public void createFont(Activity_Menus fm){
		// Loads the font from the APK assets through the Application's AssetManager.
		_font = Typeface.createFromAsset(getAssets(),"fonts/BRLNSR.TTF"); 
	}

	public Typeface getFont(){
		return _font;
	}

	public void updateRanking (int levelid){
		
		// When offline nothing is sent and asyncDone keeps its previous value.
		if (isNetworkAvailable()){
			asyncDone=false;
			ProgressData pd = new ProgressData(id_device, WR_id, version);
			// A levelid of 0 sends every level from the table; any other value sends only that
			// level's record.
			if (levelid == 0){
				LevelInfo[] infos = getTable().allLevels();
				for (int i=0 ; i < infos.length; i++){
					pd.addLevel(infos[i]);
				}
			} else {
				LevelInfo info = getTable().levelPassed(levelid);
				pd.addLevel(info);
			}

			submitProgress ae = new submitProgress();
			ae.execute(pd);
		}
	}

	public void updateDetails (String name, String email){
		
		if (isNetworkAvailable()){
			asyncDone=false;
			submitDetails sd = new submitDetails();
			sd.execute(name, email);
		}
	}
 
	//check the network to update the ranking	
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // This is null when no network is active.
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	
	/**
	 * Takes the name in params[0] and the email in params[1], and posts them with the member and
	 * device ids; the reply is the raw response body.
	 */
	public class submitDetails extends AsyncTask<String, Void, String> {
	    String maxlevel ="";

		protected String doInBackground(String... params) {
			String result = "";
			 ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// Form parameters of the request
			nameValuePairs.add(new BasicNameValuePair("id_member",WR_id));
			// Name and email are URL-encoded here and encoded again as form fields.
			nameValuePairs.add(new BasicNameValuePair("name",URLEncoder.encode(params[0])));
			nameValuePairs.add(new BasicNameValuePair("email",URLEncoder.encode(params[1])));
			nameValuePairs.add(new BasicNameValuePair("id_device",id_device));
			nameValuePairs.add(new BasicNameValuePair("version",version));

                try{
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(APPURL + "/submitDetails.php");
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
         
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();

                    //convert response to string
                    try{
                        // Reads the body as ISO-8859-1 lines joined with newlines; onPostExecute
                        // trims the trailing newline.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                        }
                        is.close();
         
                        result=sb.toString();
                    }catch(Exception e2){
                        Log.e("log_tag", "Error converting result "+e2.toString());
                    }
                }catch(Exception e){
                    Log.e("log_tag", "Error in http connection "+e.toString());
                    // Any connection failure yields an empty result, which onPostExecute reports
                    // as ERROR.
                    result = "";
                }
			 
			return result;
		}

		protected void onPostExecute(String result) {
	         if (result != null) {
	        	 if (!result.equals("")){
	        		 Log.e("log_tag", "result:  "+result);
	        		 String s = result.trim();
	        		 // A reply equal to the current id is success; "ERROR:NOTUNIQUE" gives
	        		 // NOTUNIQUE; digits while the id is "0" become the new id. For example, with
	        		 // id "0", the reply "42\n" trims to "42" and is saved under ID_SHARED_PREF.
	        		 if (s.equals(WR_id)) {
	        			 asyncMsg = "";
	        		 } else {
	        			 if (s.equals("ERROR:NOTUNIQUE")) {
	        				 asyncMsg = "NOTUNIQUE";
	        			 } else {
		        			 if (WR_id.equals("0") && s.matches("[0-9]+")){
		        				 WR_id = s;
		        				 SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE); 
		        				 SharedPreferences.Editor editor = sp.edit();
		        				 editor.putString(ID_SHARED_PREF, WR_id);
		        				 editor.commit();
		        				 asyncMsg = "";
		        			 } else {
		        				 asyncMsg = "ERROR";
		        			 }
	        			 }
	        		 }
		        	 asyncDone = true;
	        	 } else {
	        		 asyncMsg = "ERROR";
	        		 asyncDone = true;
	        	 }
	         } else {
	        	 asyncMsg = "ERROR";
	        	 asyncDone = true;
	         }
		}
	}
	
	/**
	 * Serialises the device, member, version and one JSON object per level into a single form
	 * field named data. It posts the field and returns the response body.
	 */
	public class submitProgress extends AsyncTask<ProgressData, Void, String> {
	    String maxlevel ="";

		protected String doInBackground(ProgressData... pd) {
			String result = "";
			 ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			 JSONObject json = new JSONObject() ;
		 		 
			  try{
				  json.put("id_device", pd[0].id_device);
				  json.put("id_member", pd[0].id_member);
				  json.put("version", pd[0].version);
				  
				  //build a list of levels and details
				  JSONArray ja = new JSONArray();
				  for (LevelInfo ls: pd[0].levels){
					  JSONObject jl = new JSONObject();
					  jl.put("id_level", ls.id_level);
					  jl.put("passed", ls.passed); 
					  jl.put("nbAttemptsTotal", ls.nbAttemptsTotal); 
					  jl.put("nbAttemptsNeeded", ls.nbAttemptsNeeded); 
					  jl.put("datePassed", ls.datePassed); 
					  jl.put("dateLastAttempt", ls.dateLastAttempt); 
					  jl.put("durationPassed", ls.durationPassed); 
					  jl.put("durationPassedBest", ls.durationPassedBest);
					  jl.put("totalTimeSpent", ls.totalTimeSpent);
					  jl.put("improved",ls.improved);
					  ja.put(jl);
				  }
				  json.put("levels", ja);
		      }catch(Exception e){}
			
			// Form parameters of the request
			nameValuePairs.add(new BasicNameValuePair("data",json.toString()));

                try{
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(APPURL + "/submitProgress.php");
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
         
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();

                    //convert response to string
                    try{
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                        }
                        is.close();
         
                        result=sb.toString();
                    }catch(Exception e2){
                        Log.e("log_tag", "Error converting result "+e2.toString());
                    }
                }catch(Exception e){
                    Log.e("log_tag", "Error in http connection "+e.toString());
                    result = "";
                }
			 
			return result;
		}

		protected void onPostExecute(String result) {
	         if (result != null) {
	        	 // An answer is id##name##rank; any other answer, such as an error message, is an error.
	        	 if (result.trim().split("##").length >= 3){
	        	 Log.e("log_tag", "result:  "+result);
	        	 
		         // data[0] is the member id, data[1] the name and data[2] the rank, so
		         // "17##name##5" sets WR_id "17" and WR_rank "5".
		         String[] data = result.trim().split("##");
		         
		         WR_id=data[0];
		         WR_rank=data[2];
		         WR_name=data[1];
		         
		         Date myDate = new Date();
		         // The upload time is stored as a locale string with a medium date and a short
		         // time.
		         String now = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(myDate);
		         
				SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE); 
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(RANK_SHARED_PREF, WR_rank);
				editor.putString(ID_SHARED_PREF, WR_id);
				editor.putString(NAME_SHARED_PREF, WR_name);
				editor.putString(LASTUPLOAD_SHARED_PREF, now);
				editor.commit();
				asyncMsg = "";
				asyncDone = true;
	        	 } else {
	        		 // Here the failure text is "Error", not the "ERROR" used by submitDetails.
	        		 asyncMsg = "Error";
	        		 asyncDone = true;
	        	 }
	         } else {
	        	 asyncMsg = "Error";
	        	 asyncDone = true;
	         }
		}
	}
    
}
