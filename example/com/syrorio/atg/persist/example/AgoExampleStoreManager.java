/*
 * Keeps states in a static in-memory map keyed by (appId, userId). initializeState gives an empty
 * table, writeState saves a copy, and loadState returns a copy or throws if nothing was saved.
 */
package com.syrorio.atg.persist.example;

import com.syrorio.atg.persist.AgoPersistentStoreManager;
import com.syrorio.srv.busobj.AgoInvokedEvent;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 *  Example store manager: keeps each state in memory by appId and userId.
 */
public class AgoExampleStoreManager extends AgoPersistentStoreManager
{
  public Hashtable initializeState(AgoInvokedEvent evt, String userId, String appId)
  {
    return new Hashtable();
  }

  public Hashtable loadState(AgoInvokedEvent evt, String userId, String appId) throws Exception
  {
    // Lists compare by their elements, so a fresh Arrays.asList key finds the stored one.
    Hashtable saved = s_states.get(Arrays.asList(appId, userId));
    if (saved == null)
    {
      throw new Exception("No state saved for user '" + userId + "' of application '" + appId + "'");
    }
    // Returning a copy keeps the caller's changes out of the saved state until writeState runs
    // again.
    return new Hashtable(saved);
  }

  public void writeState(AgoInvokedEvent evt, String userId, String appId, Hashtable store)
  {
    s_states.put(Arrays.asList(appId, userId), new Hashtable(store));
  }

  private static final Map<List<String>, Hashtable> s_states = new Hashtable<List<String>, Hashtable>();
}
