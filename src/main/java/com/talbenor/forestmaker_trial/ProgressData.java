package com.talbenor.forestmaker_trial;

import java.util.ArrayList;

/**
 * Progress of a device and member, with the stats of its levels
 */
public class ProgressData {
  public String id_device;
  public String id_member;
  public String version;
  /**
   * Stays null until the first addLevel call, so a ProgressData without levels holds null rather
   * than an empty list.
   */
  ArrayList <LevelInfo> levels;

  public ProgressData(String id_device, String id_member, String version)
  {
    this.id_device = id_device;
    this.id_member = id_member;
    this.version = version;
  }

  public void addLevel(LevelInfo level)
  {
    if (this.levels == null)
    {
      this.levels = new ArrayList<LevelInfo>();
    }
    this.levels.add(level);
  }
}
