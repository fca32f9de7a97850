/*
 * Holds the stored stats of one level as public fields; DBTable builds one per LEVELS row through
 * the full constructor, in column order, and reads them back to count attempts, total scores and
 * find the next available level.
 */
package com.talbenor.forestmaker_trial;

/**
 *
 * Transient class holding the stored stats of one level
 *
 */
public class LevelInfo {

	/**
	 * Boxed, but both constructors set it from a primitive boolean.
	 */
	public Boolean passed;
	public int nbAttemptsNeeded;
	public int nbAttemptsTotal;
	public int durationPassed;
	/**
	 * updatePassed compares a new duration against this only once passed is true, after the first
	 * pass has stored it.
	 */
	public int durationPassedBest;
	public String datePassed;
	public String dateLastAttempt;
	public int totalTimeSpent;
	public int id_level;
    public int improved;
    public int chapter;
    public int season;

/*Constructor for a level with default stats*/
	public LevelInfo(boolean passed){
		this.id_level = 0;
		this.passed = passed;
        this.season = 0;
		this.nbAttemptsNeeded = 0;	
		this.nbAttemptsTotal = 0;
		this.durationPassed = 0;
		this.durationPassedBest = 0;
		this.totalTimeSpent = 0;
		this.datePassed = null;
		this.dateLastAttempt = null;
		this.improved = 0;
		// findNextLevel treats chapter 0 as always available.
		this.chapter = 0;
	 }
	
/*Constructor with all stats given*/	
	 public LevelInfo(int id, boolean passed,int nbAttemptsNeeded,int nbAttemptsTotal,String datePassed,String dateLastAttempt,int durationPassed,int durationPassedBest,int totalTimeSpent,int improved,int chapter,int season){

		this.id_level = id;
		this.passed = passed;
        this.season = season;
		this.nbAttemptsNeeded = nbAttemptsNeeded;	
		this.nbAttemptsTotal = nbAttemptsTotal;
		this.durationPassed = durationPassed;
		this.durationPassedBest = durationPassedBest;
		this.totalTimeSpent = totalTimeSpent;
		this.datePassed = datePassed;
		this.dateLastAttempt = dateLastAttempt;
		this.improved = improved;
		this.chapter = chapter;
	 }
}
