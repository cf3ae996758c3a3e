/*
 * Numeric codes for persistence operations: int constants serve as switch cases, and matching
 * Integer objects are passed in Object parameter arrays and returned as status values.
 */
package com.syrorio.atg.persist;

public class AgoPersistentStateConst {

  public static final int INITIALIZE_STATE_INT = 0;
  public static final int RETAIN_STATE_INT = 1;
  public static final int LOAD_STATE_INT = 2;
  public static final int SAVE_STATE_INT = 3;

  public static final Integer INITIALIZE_STATE = new Integer(INITIALIZE_STATE_INT);
  public static final Integer RETAIN_STATE = new Integer(RETAIN_STATE_INT);
  public static final Integer LOAD_STATE = new Integer(LOAD_STATE_INT);
  public static final Integer SAVE_STATE = new Integer(SAVE_STATE_INT);


}
