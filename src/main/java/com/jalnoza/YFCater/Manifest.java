/*
 * Holds the custom permission name strings the app declares, grouped in a nested permission class.
 */
package com.jalnoza.YFCater;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.jalnoza.YFCater.permission.C2D_MESSAGE";
    public static final String MESSAGE = "com.jalnoza.YFCater.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE = "com.jalnoza.YFCater.permission.MIPUSH_RECEIVE";
  }
}
