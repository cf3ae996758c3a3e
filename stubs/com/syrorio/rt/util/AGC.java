// Stand-in for the host application server's API (AGC): not the host, only what this library calls.
package com.syrorio.rt.util;

import java.io.File;

public class AGC
{
  public static boolean isOS_AnyWindows = System.getProperty("os.name").startsWith("Windows");

  /**
   *  The host's application root: here, the folder the program runs in.
   */
  public static File getApplicationRoot()
  {
    return new File(System.getProperty("user.dir"));
  }
}
