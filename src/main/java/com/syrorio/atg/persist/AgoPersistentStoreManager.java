/*
 * Base class for store business objects: it dispatches a persistence request by operation code to
 * loadState, writeState or initializeState. invoked reads an Object array {code, user ID, app ID,
 * and for saves the table} from the event. It sets as the result a two-element array of this
 * object and the returned table.
 */
package com.syrorio.atg.persist;

import com.syrorio.srv.busobj.AgoInvokedEvent;

import java.util.Hashtable;

public abstract class AgoPersistentStoreManager {

  public void invoked(AgoInvokedEvent evt)
		throws Exception
	{
                                    
  	  // Index 1 receives the table from initializeState or loadState; a save leaves it null.
  	  Object[] ret = new Object[] { this, null };
      Object[] o = (Object[]) evt.getParameter();
      
      // A non-Integer first element throws ClassCastException here.
      switch (((Integer) o[0]).intValue())
      {
        case AgoPersistentStateConst.INITIALIZE_STATE_INT:
            try
            {
              ret[1] = initializeState( evt, (String)o[1],(String)o[2]);
            }
            catch ( Exception _E )
            {
                throw _E;
            }
            break;
      
        case AgoPersistentStateConst.LOAD_STATE_INT: 
          try
          {
            ret[1] = loadState( evt, (String)o[1],(String)o[2]);
          }
          catch ( Exception _E )
          {
            throw _E;
          }
          break;

        case AgoPersistentStateConst.SAVE_STATE_INT:
          try
          {
            writeState( evt, (String)o[1],(String)o[2],(Hashtable)o[3]);
          }
          catch ( Exception _E )
          {
              throw _E;
          } 
          break; 
        // RETAIN_STATE has no case, so it and any other unlisted code throw here.
        default:
          throw new Exception("Invalid parameter: " + o[0]);
      }

    evt.setResult(ret);  
  
  }
 
  public abstract Hashtable loadState(AgoInvokedEvent evt, String userId, String appId) throws Exception;
  
  public abstract void writeState(AgoInvokedEvent evt, String userId, String appId, Hashtable store) throws Exception;

  public abstract Hashtable initializeState(AgoInvokedEvent evt, String userId, String appId) throws Exception;
     
    private static final String M_THIS = "AgoPersistentStoreManager";


}
