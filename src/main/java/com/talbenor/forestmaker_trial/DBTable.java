package com.talbenor.forestmaker_trial;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 *
 * Handling the records representing levels in the sqlite database
 * Extends SQLiteOpenHelper to help with version control
 *
 */
public class DBTable extends SQLiteOpenHelper {


    //Database constants
    private static final String DATABASE_NAME = "forestmaker.db";
    /**
     * Raising this runs onUpgrade on existing databases, which drops LEVELS.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "LEVELS";

    //Application preferences and options class (shortcut)
    private App app;

    //Context (activity)
    private static Activity_Menus act = null;

    /**
     * Constructor, call the superclass constructor to create the database with corresponding version number
     * @param context Context (activity)
     */
    public DBTable(Activity_Menus context) {
        // act is static, so each new DBTable replaces the activity that all instances use for
        // dialogs and string resources.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        //Shortcut to app preferences
        app = (App) context.getApplicationContext();

        //Shortcut to activity
        act = context;

    }

    /**
     * Instantiates a new DBTable database helper object
     * @param context Context (activity)
     * @param name String (name of the database file)
     * @param factory SQLiteDatabase.CursorFactory
     * @param version int (version)
     */
    public DBTable(Activity_Menus context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

        //Shortcut to app preferences
        app = (App) context.getApplicationContext();

        //Activity sent
        act = context;
    }


    //The LEVELS table is created in createDB()
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Create the LEVELS table as necessary and add missing levels
     */
    public void createDB() {

        //Access the database
        SQLiteDatabase db = this.getWritableDatabase();

        AlertDialog.Builder dialog = new AlertDialog.Builder(act);
        dialog.setTitle("TRACE CREATEDB");

        //Find out how many levels are already in db
        int existing = app.getTable().countExistinglevels();

        //Create the LEVELS table if it's not there already
        //ID_LEVEL 				the unique ID of the level
        //PASSED 				boolean (0,1) - has the level been solved
        //NB_ATTEMPTS_NEEDED  	the total number of times the level was attempted until first success
        //NB_ATTEMPTS_TOTAL  	the total number of times the level was attempted
        //DATE_PASSED  		 	date the level was first passed
        //DATE_LAST_ATTEMPT   	date the level was last attempted
        //DURATION_PASSED  	 	duration of first successful completion of the level
        //DURATION_PASSED_BEST  best duration
        //TOTAL_TIME_SPENT      time spent on the level altogether
        //IMPROVED				number of times improved after first pass
        //CHAPTER				chapter
        //SEASON				season
        if (existing == 0) {
            String levels_table = "CREATE TABLE " + TABLE_NAME
                    + " (ID_LEVEL INTEGER PRIMARY KEY, PASSED INTEGER NOT NULL, NB_ATTEMPTS_NEEDED INTEGER," +
                    "NB_ATTEMPTS_TOTAL INTEGER,DATE_PASSED DATETIME,DATE_LAST_ATTEMPT DATETIME,DURATION_PASSED LONG," +
                    "DURATION_PASSED_BEST LONG," +
                    "TOTAL_TIME_SPENT INTEGER,IMPROVED INTEGER,CHAPTER INTEGER,SEASON INTEGER " +
                    ");";
            // If the table exists but holds no rows, the count is 0 and CREATE TABLE throws; the
            // exception is ignored, so the blank rows are still inserted.
            try {
                db.execSQL(levels_table); //create the table
            } catch (Exception e) {
                //Do nothing
            }
        }

        //Add levels that aren't already in db
        for (int i = 1; i <= act.nb_levels; i++) {
            // Assumes the existing rows are ids 1..existing: with 40 rows and nb_levels 50, ids 41
            // to 50 are inserted.
            if (i > existing) {
                //Insert a blank level
                insertBlank(i, 0);
            }
        }

    }

    // Method is called during an upgrade of the database.
    // All items will be dropped from database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        // Drops without recreating; countExistinglevels then returns 0, so the next createDB call
        // rebuilds the table with blank levels and stored progress is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Insert a blank LEVELS record to capture a new level's first attempt
     *
     * @param id_level The id of the level
     * @param passed   Whether the level has been passed (should be false at this point)
     */
    public void insertBlank(int id_level, int passed) {
        SQLiteDatabase db = this.getWritableDatabase();

        AlertDialog.Builder dialog = new AlertDialog.Builder(act);
        dialog.setTitle("TRACE INSERT BLANK");

        // Values are positional and must follow the CREATE TABLE column order: id, passed, seven
        // NULL stats, IMPROVED 0, chapter, season 1. The chapter comes from string resource
        // "level_chap_<id>" (level 7 reads level_chap_7) and is written unquoted, so it must hold
        // a number.
        String insert_rows = "INSERT INTO " + TABLE_NAME
                + " VALUES (" + id_level + ", " + passed + ", NULL, NULL, NULL, NULL, NULL, NULL, NULL, 0, " + act.getString(act.getStringIdentifier("level_chap_" + id_level))
                + ", 1)";
        try {
            db.execSQL(insert_rows);
        } catch (Exception e) {
            dialog.setMessage(e.getMessage());
        }
    }


    /**
     * Update the LEVELS table when a player reaches the target on a level
     *
     * @param id_level The id of the level
     * @param duration The time taken
     */
    public void updatePassed(int id_level, long duration) {

        SQLiteDatabase db = this.getWritableDatabase();

        AlertDialog.Builder dialog = new AlertDialog.Builder(act);
        dialog.setTitle("TRACE UPDATEPASSED");

        //Read existing stats for the level
        LevelInfo info = levelPassed(id_level);

        String update_rows = "UPDATE " + TABLE_NAME + " SET ";
        if (info.passed)//This is not the first time the level has been passed
        {

            update_rows += "PASSED=1 ";
            // After the first pass NB_ATTEMPTS_NEEDED is left unchanged and only the total grows.
            // With 3 attempts and 120 time spent, a success taking 30 stores 4 and 150.
            update_rows += ", NB_ATTEMPTS_TOTAL=" + (info.nbAttemptsTotal + 1) + " ";
            update_rows += ", DATE_LAST_ATTEMPT=datetime('now') ";


            //Update best duration (if applicable)
            if (duration < info.durationPassedBest) {
                update_rows += ", DURATION_PASSED_BEST=" + duration + " ";
                update_rows += ", IMPROVED = IMPROVED+1 ";
            }

            update_rows += ", TOTAL_TIME_SPENT=" + (info.totalTimeSpent + duration) + " ";

        } else //This is the first time passed
        {
            update_rows += "PASSED=1 ";
            // Attempts needed include this successful one: two failures then a pass store 3.
            update_rows += ", NB_ATTEMPTS_NEEDED=" + (info.nbAttemptsNeeded + 1) + " ";
            update_rows += ", NB_ATTEMPTS_TOTAL=" + (info.nbAttemptsTotal + 1) + " ";
            update_rows += ", DATE_PASSED=datetime('now') ";
            update_rows += ", DATE_LAST_ATTEMPT=datetime('now') ";
            update_rows += ", DURATION_PASSED=" + duration + " ";
            update_rows += ", DURATION_PASSED_BEST=" + duration + " ";
            update_rows += ", TOTAL_TIME_SPENT=" + (info.totalTimeSpent + duration) + " ";

        }
        update_rows += "WHERE ID_LEVEL=" + id_level;

        try {
            db.execSQL(update_rows);
        } catch (Exception e) {
            dialog.setMessage(e.getMessage());
        }
    }


    /**
     * Update the LEVELS table when a player quits the current level without passing it,
     * and on start of level before the play has passed level for first time
     *
     * @param id_level The id of the level
     * @param duration The time taken
     */
    public void updateFailed(int id_level, long duration) {
    	
    	//Trigger save to indicate there has been an attempt on this level
    	app.setUntouched(true);
    	
        SQLiteDatabase db = this.getWritableDatabase();

        AlertDialog.Builder dialog = new AlertDialog.Builder(act);
        dialog.setTitle("TRACE UPDATEFAILED");

        LevelInfo info = levelPassed(id_level);

        String update_rows = "UPDATE " + TABLE_NAME + " SET ";
        update_rows += "NB_ATTEMPTS_TOTAL=" + (info.nbAttemptsTotal + 1) + " ";
        if (!info.passed) {
            // Attempts needed stop growing once the level has been passed; later failures only add
            // to the total.
            update_rows += ", NB_ATTEMPTS_NEEDED=" + (info.nbAttemptsNeeded + 1) + " ";
        }
        update_rows += ", DATE_LAST_ATTEMPT=datetime('now') ";

        //Passed before or not, add the time of this attempt to the total time spent
        update_rows += ", TOTAL_TIME_SPENT=" + (info.totalTimeSpent + duration) + " ";

        update_rows += "WHERE ID_LEVEL=" + id_level;
        try {
            db.execSQL(update_rows);
        } catch (Exception e) {
            dialog.setMessage(e.getMessage());
            dialog.show();
        }

    }


    /**
     * Returns info on all the levels in an array of LevelInfo objects
     *
     * @return An array with one LevelInfo per LEVELS row
     */
    public LevelInfo[] allLevels() {

        SQLiteDatabase db = this.getReadableDatabase();

        String select_string = "SELECT ID_LEVEL, PASSED, NB_ATTEMPTS_NEEDED, NB_ATTEMPTS_TOTAL, DATE_PASSED, DATE_LAST_ATTEMPT, DURATION_PASSED, DURATION_PASSED_BEST, TOTAL_TIME_SPENT, IMPROVED, CHAPTER, SEASON FROM LEVELS ORDER BY ID_LEVEL ASC";

        Cursor cursor = db.rawQuery(select_string, null); //parameter type is enforced object of String[]


        // Array length comes from the row count, so an empty table yields an empty array. A row
        // whose read throws leaves a null slot at its index.
        LevelInfo[] ret = new LevelInfo[cursor.getCount()];

        int i = 0;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            try {
                ret[i] = new LevelInfo(cursor.getInt(0), //id_level
                        cursor.getInt(1) == 1,//passed
                        cursor.getInt(2),//nbAttemptsNeeded 
                        cursor.getInt(3),//nbAttemptsTotal
                        cursor.getString(4),//datePassed 
                        cursor.getString(5),//dateLastAttempt
                        cursor.getInt(6),//durationPassed
                        cursor.getInt(7),//durationPassedBest
                        cursor.getInt(8),//totalTimeSpent
                        cursor.getInt(9),//improved
                        cursor.getInt(10),//chapter
                        cursor.getInt(11)//season

                );
            } catch (Exception e) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(act);
                dialog.setTitle("ERROR: TRACE allLevels");
                dialog.setMessage(e.getMessage());
                dialog.show();
            }
            cursor.moveToNext();

            i++;
        }
        cursor.close();

        return ret;
    }


    /**
     * Returns info on all the levels of a chapter in an array of LevelInfo objects
     *
     * @param id_chapter The chapter
     * @return An array with one LevelInfo per LEVELS row of the chapter
     */
    public LevelInfo[] allLevelsOfChapter(int id_chapter) {

        SQLiteDatabase db = this.getReadableDatabase();

        String select_string = "SELECT ID_LEVEL, PASSED, NB_ATTEMPTS_NEEDED, NB_ATTEMPTS_TOTAL, DATE_PASSED, DATE_LAST_ATTEMPT, DURATION_PASSED, DURATION_PASSED_BEST, TOTAL_TIME_SPENT, IMPROVED, CHAPTER, SEASON FROM LEVELS WHERE CHAPTER=" + id_chapter + " ORDER BY ID_LEVEL ASC";

        Cursor cursor = db.rawQuery(select_string, null); //parameter type is enforced object of String[]


        // A chapter with no rows gives an empty array; a failed row read leaves a null at its
        // index.
        LevelInfo[] ret = new LevelInfo[cursor.getCount()];

        int i = 0;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            try {
                ret[i] = new LevelInfo(cursor.getInt(0), //id_level
                        cursor.getInt(1) == 1,//passed
                        cursor.getInt(2),//nbAttemptsNeeded
                        cursor.getInt(3),//nbAttemptsTotal
                        cursor.getString(4),//datePassed 
                        cursor.getString(5),//dateLastAttempt
                        cursor.getInt(6),//durationPassed
                        cursor.getInt(7),//durationPassedBest
                        cursor.getInt(8),//totalTimeSpent
                        cursor.getInt(9),//improved
                        cursor.getInt(10),//chapter
                        cursor.getInt(11)//season    

                );

            } catch (Exception e) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(act);
                dialog.setTitle("ERROR: TRACE allLevelsOfChapter");
                dialog.setMessage(e.getMessage());
                dialog.show();
            }
            cursor.moveToNext();

            i++;
        }
        cursor.close();

        return ret;
    }

    /**
     * Reads the stored stats of one level
     *
     * @param id_level The id of the level
     * @return A LevelInfo object with details about the level, or null if it could not be read
     */
    public LevelInfo levelPassed(int id_level) {

        LevelInfo ret = null;

        SQLiteDatabase db = this.getReadableDatabase();

        // SELECT * is read by position, so the column order of CREATE TABLE must stay as listed
        // there.
        String selection = "SELECT * FROM LEVELS WHERE ID_LEVEL=" + id_level;

        Cursor cursor = db.rawQuery(selection, null); //parameter type is enforced object of String[]

        cursor.moveToFirst();
        // With no row for id_level the cursor has no current row, so the reads throw, a dialog is
        // shown and null is returned.
        try {
            ret = new LevelInfo(cursor.getInt(0), //id_level
                    cursor.getInt(1) == 1,//passed
                    cursor.getInt(2),//nbAttemptsNeeded
                    cursor.getInt(3),//nbAttemptsTotal
                    cursor.getString(4),//datePassed 
                    cursor.getString(5),//dateLastAttempt
                    cursor.getInt(6),//durationPassed
                    cursor.getInt(7),//durationPassedBest
                    cursor.getInt(8),//totalTimeSpent
                    cursor.getInt(9),//improved
                    cursor.getInt(10),//chapter
                    cursor.getInt(11)//season    
            );

        } catch (Exception e) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(act);
            dialog.setTitle("TRACE levelPassed");
            dialog.setMessage(e.getMessage());
            dialog.show();
        }
        cursor.close();

        return ret;

    }


    /**
     * How many levels are already in db
     *
     * @return number of levels in db
     */
    public int countExistinglevels() {

        SQLiteDatabase db = this.getReadableDatabase();

        int count = 0;

        try {
            Cursor cursor = db.rawQuery("SELECT COUNT(ID_LEVEL) from LEVELS", null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) { //Table doesn't exist
            count = 0;
        }

        return count;

    }
    
    
    /**
     * Calculates the player's score and populates relevant properties
     * Player's score is determined by counting all passed levels.
     *
     * @return A ScoreInfo object containing the stats
     */
    public ScoreInfo calculateScore() {
        //Init private properties

        int max_level = 0;
        long total_time = 0;
        String date_passed = "";

        //Read data from database
        LevelInfo[] levels = app.getTable().allLevels();

        //Build info from returned rows
        for (int i = 0; i < levels.length; i++) {
            //In these totals the durations are not cumulative, only the best performance counts
            if (levels[i].passed) {
                // Counts passed levels, not the highest id: passed levels 1, 2 and 5 give 3.
                max_level++;
                total_time += levels[i].durationPassedBest;
                // Rows come in ID_LEVEL order, so this is the DATE_PASSED of the highest passed
                // id, not necessarily the latest date. It stays an empty string when nothing is
                // passed.
                date_passed = levels[i].datePassed; //Keeps the date of the last passed level
            }
        }

        //Return info object
        return new ScoreInfo(max_level, total_time, date_passed);
    }

    /**
     * Finds the next available level from the current level
     *
     * @return The id of the next available level, or -1 if there is none
     */
    public int findNextLevel() {
        //Init
        int nextLevel = app.getLevel();

        //Read data from database
        LevelInfo[] levels = app.getTable().allLevels();

        //Create a string of levels where continuation is allowed
        int curChapter = -1;
        String availList = ",";
        app.getClass();
        //The first level of each chapter and the level after it are available
        for (int j = 0; j < levels.length; j++) {
            // Rows of one chapter must be contiguous in id order; a chapter that reappears later
            // unlocks its first two levels again.
            if (levels[j].chapter != curChapter) { //If chapter changes
                curChapter = levels[j].chapter;
                // Commas on both sides of each id make indexOf match whole ids only: with chapters
                // starting at 1 and 11 the list is ",1,2,11,12,", and ",1," never matches inside
                // ",11,".
                availList += "" + levels[j].id_level + "," + (levels[j].id_level + 1) + ",";
            }
        }

        //Go through complete loop to find next available level that isn't passed
        for (int i = 1; i <= levels.length; i++) {
            nextLevel = app.getLevel() + i;

            //Last level is followed by first
            if (nextLevel > app.getNbLevel()) {
                // Wraps past the last level: current level 49 of 50 with i = 2 gives 51 - 50 = 1.
                nextLevel = nextLevel - app.getNbLevel();
            }
            app.getClass();
            boolean available = false;
            //Check if this level is available; chapter 0 is always available
            if (levels[nextLevel - 1].chapter == 0) {
                available = true;
            }
            if (availList.indexOf("," + levels[nextLevel - 1].id_level + ",") >= 0) {
                available = true;
            }
            if (available && !levels[nextLevel - 1].passed) break;
        }
        // When the row count equals app.getNbLevel(), a full turn without a break ends on the
        // current level again, which is reported as -1.
        if (nextLevel == app.getLevel()) nextLevel = -1;

        return nextLevel;
    }


    /**
     * Deletes every row but keeps the table, then reinserts blank rows for ids 1..nb_levels, so
     * all stats restart from zero and chapters are reread from resources.
     */
    public void resetScores() {
        SQLiteDatabase db = this.getReadableDatabase();

        db.execSQL("DELETE FROM LEVELS");

        for (int i = 1; i <= act.nb_levels; i++) {
            //Insert a blank level
            insertBlank(i, 0);
        }
    }

    /**
     * Drop the table if it exists
     */
    public void dropTable() {
        //Access the database
        SQLiteDatabase db = this.getWritableDatabase();
        String drop_table = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(drop_table);
    }

    /**
     * Simple class for passing player scoring totals around
     */
    public class ScoreInfo {
        public int max_level;
        public long total_time;
        public String date_passed;

        public ScoreInfo(int ml, long tt, String dp) {
            max_level = ml;
            total_time = tt;
            date_passed = dp;
        }
    }
}
