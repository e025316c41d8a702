/*
 * Declares the permission string for antenna access.
 */
package com.motorola.fmplayer;

public final class Manifest {
  public static final class permission {
    public static final String ANTENNA = "com.motorola.fmplayer.permission.ANTENNA";
  }
}
