/*
 * Feature switch that reports the Dm3 library as enabled, unconditionally.
 */
package com.zenvitec;

public class Config {
  public static boolean isLibraryDm3Enabled() { return true; }
}
