/*
 * Keeps per-session, per-application state in a Hashtable and persists it through a configured
 * business object. A manager is cached in the HTTP session under the application ID. On each
 * request, evaluateState compares a browser cookie with the session and decides whether to
 * initialize, load or retain the table. Configuration (cookie name and domain, store object and
 * database, debug) is read once from a properties file at construction. put, get, remove and clear
 * work on the in-memory table; commit saves it together with the autoCommit flag, and put commits
 * automatically while that flag is on.
 */
package com.syrorio.atg.persist;

import com.syrorio.rt.util.AGC;
import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiDatabaseMgr;
import com.syrorio.srv.api.AgiSession;

import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

public class AgoPersistentStateManager
{
  
    /**
     * Both flags start off and loadProps sets both from the single appId.Debug property, so trace
     * lines printed before loadProps runs never appear.
     */
    private transient boolean TRACE_ON = false;
    private transient boolean DEBUG_ON = false;

    /**
     * Private, so instances come only from the getPersistentStateManager factories. The session ID
     * becomes the initial user ID, the key used for store calls and cookie values. A failure in
     * loadProps propagates, so no manager is created.
     */
    private AgoPersistentStateManager(AgiSession session, String appID) throws Exception {
        if( TRACE_ON ) System.out.println("AgoPersistentStateManager.AgoPersistentStateManager() ");

        m_session = session;
        m_userid = m_session.getID();
        m_appid = appID;
        m_store = new Hashtable();
    
        try
        {
          loadProps(appID);
        }
        catch (Exception e)
        {
          throw e;
        }
    }

    public static AgoPersistentStateManager getPersistentStateManager(AgiHttpServletRequest req, AgiHttpServletResponse resp, String appID ) 
      throws Exception { 

      AgoPersistentStateManager persistMgr = null;
      try
      {
        // One manager per application per session, cached as a session value keyed by appID.
        persistMgr = (AgoPersistentStateManager) req.getSession().getValue(appID);      
        if ( persistMgr == null )
        {
          persistMgr = new AgoPersistentStateManager( (AgiSession)req.getSession(), appID );
          req.getSession().putValue(appID, persistMgr);
        }
      
        // Runs on every request, including right after creation, so status and table reflect the
        // current cookie.
        persistMgr.evaluateState(req, resp);
      } 
      catch ( Exception _E )
      {
         throw _E;
      }
        return persistMgr;
    }
    /**
     * Session-only variant: it creates or reuses the cached manager but never calls evaluateState,
     * so a newly created manager keeps a null status and the empty table from its constructor.
     */
    public static AgoPersistentStateManager getPersistentStateManager(AgiSession session, String appID) throws Exception
	 { 
      AgoPersistentStateManager persistMgr = null;
      try {
        persistMgr = (AgoPersistentStateManager) session.getValue(appID);      
        if ( persistMgr == null )
        {
          persistMgr = new AgoPersistentStateManager( session, appID );
        }
        // Stores the manager under appID on every call, not only on creation.
        session.putValue(appID, persistMgr);
      } catch ( Exception _E ) {
         throw _E;
      }
      return persistMgr;
    }

    

    /**
     * The value goes into the in-memory table first. With autoCommit on, the whole table is then
     * saved, and a failed save throws while the new value stays in memory.
     */
    public void put(Serializable key, Serializable value) throws Exception
    {
        if ( TRACE_ON ) System.out.println("AgoPersistentStateManager.put() ");
    
        if ( m_store != null )
        {
            if ( DEBUG_ON ) System.out.println(" ===> Putting value: " + value + " into key " + key);
            m_store.put(key, value);
        }
        if ( m_autoCommit )
        {
          if (!commit())
          {
            throw new Exception("AgoPersistentStateManager.put() Exception: Unable to commit the value for key '" + key + "'");
          }
        }
        if ( DEBUG_ON ) System.out.println(" ===> Value of hashtable store after put = " + m_store);

        return;
    }

    /**
     * Reads only the in-memory table, with no store call; an absent key gives null, and a null key
     * makes Hashtable throw.
     */
    public Object get(Serializable key) 
    {
        if ( TRACE_ON ) System.out.println("AgoPersistentStateManager.get() ");
    
        if ( DEBUG_ON ) System.out.println(" ===> Value of hashtable before get = " + m_store);

        Object objReturn = null;
        if ( m_store != null )
        {
            if ( DEBUG_ON ) System.out.println(" ===> Getting value from key " + key);
            objReturn = m_store.get(key);
            if ( DEBUG_ON ) System.out.println(" ===> Value for key '" + key + "' = " + objReturn );
        }
        return objReturn;
    }

    /**
     * Changes only the in-memory table; unlike put it never commits, even with autoCommit on, so
     * the removal reaches the store only with a later commit.
     */
    public void remove(Serializable key) 
    {
    	if ( TRACE_ON ) System.out.println("AgoPersistentStateManager.remove() ");
    
        if ( m_store != null )
        {
            if ( DEBUG_ON ) System.out.println(" ===> Removing key '" + key + "'");
            m_store.remove(key);
        }
        return;
    }

    /**
     * Replaces the table instead of emptying it, so a table obtained earlier from
     * getStateHashtable keeps its entries; nothing is committed.
     */
    public void clear() 
    {
    	if ( TRACE_ON ) System.out.println("AgoPersistentStateManager.clear() ");
    
        m_store = new Hashtable();
    }
    
    /**
     * Saves the whole table through the store object named by the StoreManager property, on the
     * database chosen in loadProps, and reports any failure as false instead of throwing.
     */
    public boolean commit() 
    {
      if ( m_store == null )
      {
        m_store = new Hashtable();
      }
      
      boolean result = true;
  	  if ( TRACE_ON ) System.out.println("AgoPersistentStateManager.commit() ");
 
      // The flag travels inside the table under the reserved key autoCommit, which evaluateState
      // reads back after a load; a caller's value under that key is overwritten here.
      m_store.put("autoCommit", new Boolean(m_autoCommit));
      
      try
      {
        // The layout {operation, user ID, app ID, table} matches what
        // AgoPersistentStoreManager.invoked reads for SAVE_STATE.
        Object[] param = new Object[]{AgoPersistentStateConst.SAVE_STATE, this.m_userid, this.m_appid, m_store};
        m_database.invokeBusinessObject(m_persistStoreMgr, param);
      }
      catch ( Exception _E )
      {
        if ( DEBUG_ON ) System.out.println("AgoPersistentStateManager.commit() Exception: " + _E.toString() + "\n\n");
        result = false;
      }
      return result;
    }

    /**
     * Returns the live table itself, so changes made through it bypass put and its autoCommit.
     */
    public Hashtable getStateHashtable() 
    {
      if ( TRACE_ON ) System.out.println("AgoPersistentStateManager.getStateHashtable() ");
    
      if ( m_store != null )
      {
        return m_store;
      }
      else
      {
        return null;
      }
    }

    /**
     *  Returns the status determined by the last call to evaluateState,
     *  one of the Integer constants in AgoPersistentStateConst.
     */
      
   public Integer getStatus()
   {
      if ( TRACE_ON ) System.out.println("AgoPersistentStateManager.getStatus() ");
      return m_status;
   }
    
   
  
  /**
   *  Turns back end storage on or off and commits immediately
   */ 
   public void setAutoCommit(boolean flag) throws Exception
   {
      if ( TRACE_ON ) System.out.println("AgoPersistentStateManager.setAutoCommit() ");
      try
      {
        setAutoCommit(flag, true);
      }
      catch ( Exception _E )
      {
        throw _E;
      }
      
    
   }
   

  /**
   *  Turns back end storage on or off and optionally commits immediately
   */ 
   public void setAutoCommit(boolean flag, boolean commitImmediate) throws Exception
   {
      if ( TRACE_ON ) System.out.println("AgoPersistentStateManager.setAutoCommit(boolean flag, boolean commit) ");
      
      m_autoCommit = flag;
      // The new flag is written into the table by commit, so a later load restores it; if the
      // commit fails, the exception comes after the flag has already changed in memory.
      if ( commitImmediate )
      {
        if (!commit())
        {
          String errorString = "AgoPersistentStateManager.setAutoCommit() Exception: Unable to commit AutoCommit flag modification";
          throw new Exception(errorString);
        }
      }
      
    
   }
   
  /**
   *  Returns the current state of AutoCommit
   */ 
   public boolean getAutoCommit()
   {
      if ( TRACE_ON ) System.out.println("AgoPersistentStateManager.getAutoCommit() ");
      return m_autoCommit;
    
   }
    

    /**
     * Example: a first request without the cookie finds no session entry, returns INITIALIZE and
     * sends a cookie holding the session ID. The next request in that session carries the same ID
     * on a session that is not new, so it returns RETAIN. A request bringing a cookie whose ID
     * differs from the current one, or any cookie on a new session, returns LOAD for the cookie's
     * ID.
     */
    public Integer evaluateState(AgiHttpServletRequest req, AgiHttpServletResponse resp)
 		throws Exception
    {
        Integer returnState = null;
        if ( TRACE_ON ) System.out.println("AgoPersistentStateManager.evaluateState() ");
    
        //look for browser cookie
        if ( DEBUG_ON ) System.out.println(" ===> checking for browser cookie");
        String cookieID = null;
        Cookie []cookies = req.getCookies();
        if ( cookies != null )
        {
            for ( int i = 0; i < cookies.length; i++ )
            {
                // Cookie names compare case-insensitively, and the first match wins.
                if ( m_cookieName.equalsIgnoreCase(cookies[i].getName()) )
                {
                    // cookie was found
                    if ( DEBUG_ON ) System.out.println(" ===> found browser cookie");
                    cookieID = cookies[i].getValue();
                    break;
                }
            }
        }

        if ( DEBUG_ON ) System.out.println(" ===> evaluate the cookie");
        if ( DEBUG_ON ) System.out.println("      cookieID = " + cookieID);
        if ( DEBUG_ON ) System.out.println("      m_userid = " + m_userid);
        // A cookie ID that differs from the current user ID, or any cookie on a brand-new session,
        // selects loading the state saved under that ID.
        if ( (cookieID != null) && (cookieID.equals(m_userid)==false || req.getSession().isNew()) )
        {
            // The cookie's ID replaces the session-derived ID, so later commits save under it as
            // well.
            m_userid = cookieID;
            req.getSession().putValue(m_cookieName, m_userid);
            if ( DEBUG_ON ) System.out.println(" ===> Cookie indicates previous stored state and current state does not match");
            // Load the state
            try
            {
                returnState = AgoPersistentStateConst.LOAD_STATE;

                if ( DEBUG_ON ) System.out.println(" ===> About to invoke business object to LOAD_STATE");
                Object[] param = new Object[]{returnState, m_userid, m_appid};
                // Unlike commit, the load goes through the request's invokeBusinessObject. Index 1
                // of the result holds the table, matching the {this, result} array set by
                // AgoPersistentStoreManager.invoked.
                Object[] res = (Object[]) req.invokeBusinessObject(m_persistStoreMgr, param);
                if ( DEBUG_ON ) System.out.println(" ===> Returned from invoked business object");
                m_store = (Hashtable) res[1];
                if ( DEBUG_ON ) System.out.println(" ===> Set m_store to returned hashtable = " + m_store);
                // If the loaded table has no autoCommit entry, this line throws, and the catch
                // below replaces the loaded table with an empty one.
                m_autoCommit = ((Boolean) m_store.get("autoCommit")).booleanValue();
                if ( DEBUG_ON ) System.out.println(" ===> autoCommit Value = " + m_autoCommit);
            }
            catch (Exception e)
            {
                // The state was not found, or could not be retrieved, so
                // create a new one
                m_store = new Hashtable();
                if ( DEBUG_ON ) System.out.println("AgoPersistentStateManager.evaluateState() Exception: " + e.toString() );
            }
        }
        else if ( cookieID == null )
        {
            // Without a cookie, a session value under the cookie name tells whether an earlier
            // request of this session has already set up state.
            if ( DEBUG_ON ) System.out.println(" ===> Cookie does not indicate a previously stored state");
            try
            {
                // Cookie does not indicate previous state.
                // Synchronize on the session object before
                // interrogating and possibly modifying its contents.
            
                HttpSession session = req.getSession(false);
                synchronized (session)
                {
                  //  check to see if current session has been identified as containing an established 
                  //  state before this current request (page) was sent back to the browser.
                  String sid = (String)session.getValue(m_cookieName);
                  if ( sid == null )
                  {
                      if ( DEBUG_ON ) System.out.println(" ===> Cookie indicates this is the first (or only) page in this session, therefore");
                      //Retain user ID to cross page requests within this session
                      session.putValue(m_cookieName,m_userid);
                  
                      // INITIALIZE asks the store for a fresh table; autoCommit is not read from
                      // it, so the flag keeps its in-memory value.
                      returnState = AgoPersistentStateConst.INITIALIZE_STATE;

                      if ( DEBUG_ON ) System.out.println(" ===> About to invoke business object to INITIALIZE_STATE");
                      Object[] param = new Object[]{returnState, m_userid, m_appid};
                      Object[] res = (Object[]) req.invokeBusinessObject(m_persistStoreMgr, param);
                      if ( DEBUG_ON ) System.out.println(" ===> Returned from business object to INITIALIZE_STATE");
                      m_store = (Hashtable) res[1];
                      if ( DEBUG_ON ) System.out.println(" ===> Set m_store to returned hashtable");
                  }
                  else
                  {
                      if ( DEBUG_ON ) System.out.println(" ===> Cookie indicates session has already established a state user ID so use it to LOAD_STATE");
                      // Loads under m_userid and restores autoCommit from the table, as the cookie
                      // branch does.
                      returnState = AgoPersistentStateConst.LOAD_STATE;

                      if ( DEBUG_ON ) System.out.println(" ===> About to invoke business object to LOAD_STATE");
                      Object[] param = new Object[]{returnState, m_userid, m_appid};
                      Object[] res = (Object[]) req.invokeBusinessObject(m_persistStoreMgr, param);
                      if ( DEBUG_ON ) System.out.println(" ===> Returned from business object to LOAD_STATE");
                      m_store = (Hashtable) res[1];
                      if ( DEBUG_ON ) System.out.println(" ===> Set m_store to returned hashtable");
                      m_autoCommit = ((Boolean) m_store.get("autoCommit")).booleanValue();
                      if ( DEBUG_ON ) System.out.println(" ===> autoCommit Value = " + m_autoCommit);
                  
                  }
                }
            }
            catch (Exception e)
            {
                // Could not find state so create new one
                m_store = new Hashtable();
                if ( DEBUG_ON ) System.out.println("AgoPersistentStateManager.evaluateState() Exception: " + e.toString() );
            }
            
            // the cookie is added as a transient cookie -- cookie will last the life of the session only.
            if ( DEBUG_ON ) System.out.println(" ===> Adding new cookie to response");
            // A cookie is sent on every cookie-less request, carrying the current user ID; path /
            // sends it back for every path of the host.
            Cookie c = new Cookie( m_cookieName, m_userid );
            // The domain is set only when CookieDomain is present, is not the literal none (its
            // default), and is non-empty; otherwise the browser ties the cookie to the request
            // host.
            if ( m_cookieDomain != null ){
               if ( !m_cookieDomain.equals("none") ){
                  if ( m_cookieDomain.length() > 0 ){
                     c.setDomain(m_cookieDomain);
                  }
               }
            }
            c.setPath("/");
            resp.addCookie(c);
            if ( DEBUG_ON ) System.out.println(" ===> cookie added to response");
        }
        else
        {
          //Simply return retain state
          if ( DEBUG_ON ) System.out.println(" ===> RETAINING STATE");
          // Reached when the cookie matches the current user ID on an existing session, so the
          // in-memory table is kept unchanged.
          returnState = AgoPersistentStateConst.RETAIN_STATE;
        }
        // store the status in member variable
        m_status = returnState;
        return returnState;
    }

    /**
     * Runs once per instance, guarded by m_propsLoaded. CookieName, CookieDomain and appId.Debug
     * have defaults used when the file lacks them or cannot be read; appId.StoreManager has no
     * default.
     */
    private void loadProps(String appId) throws Exception{
   	     String dbName = null;
   	  	 if ( TRACE_ON ) System.out.println("AgoPersistentStateManager.loadProps() ");
   	     if ( m_propsLoaded ){
  	     	   return;
  	     }
   	     
   	     try
	        {
   	     	
              Properties def = new Properties();
              
              //default cookie name
              def.put("CookieName","AgPersistentSessionID");

              //default cookie domain
              def.put("CookieDomain","none");
              
              //default Debug value off
              def.put(appId + ".Debug","false");

              // getProperty falls back to def only for keys the loaded file does not define.
              Properties props = new Properties(def);
              
              if ( DEBUG_ON ) System.out.println(" ===> about to load the props file");
              
              FileInputStream in = null;
              try
              {
                // The file is looked for as Resources/PersistentSession.props under the
                // application root, with the separator chosen by the operating-system flag.
                String sPathName = "";
                try
                {
                  sPathName = AGC.getApplicationRoot().getCanonicalPath();
                }
                catch (Exception e)
                {
                  // the default value is used if an exception is raised
                  if( AGC.isOS_AnyWindows )
                    sPathName = "c:\\SilverStream30";
                  else
                    sPathName = "./SilverStream30";
                }

                String sFileName = "";
                if ( AGC.isOS_AnyWindows ) sFileName = sPathName + "\\" +       "Resources\\PersistentSession.props";
                else sFileName = sPathName + "/" + "Resources/PersistentSession.props";
                
                if ( DEBUG_ON ) System.out.println(" ===> fully qualified location of props file = " + sFileName);

                in = new FileInputStream(sFileName);

                // Any failure opening or reading the file is swallowed, leaving only the defaults;
                // the finally block closes the stream if it was opened.
                props.load(in);
                if ( DEBUG_ON ) System.out.println(" ===> props file loaded");
              }
              catch (Exception e)
              {
                //ignore
              }
              finally
              {
                  try
                  {
                      if ( in != null )
                      { 
                          in.close();
                          if ( DEBUG_ON ) System.out.println(" ===> closing props file in finally");
                      }
                  }
                  catch (Exception e)
                  {
                     //ignore
                  }
              }
              m_cookieName = props.getProperty("CookieName");
              m_cookieDomain = props.getProperty("CookieDomain");            
              m_persistStoreMgr = props.getProperty(appId + ".StoreManager");
              // Boolean parsing yields true only for the text true in any letter case, and the one
              // value switches both debug and trace output.
              boolean debug = (new Boolean(props.getProperty(appId + ".Debug"))).booleanValue();
              DEBUG_ON = debug;
              TRACE_ON = debug;
              if ( DEBUG_ON )
              {
              	 System.out.println("m_cookieName = " + m_cookieName);
              	 System.out.println("m_cookieDomain = " + m_cookieDomain);
              	 System.out.println("DEBUG_ON = " + DEBUG_ON);
              	 System.out.println("TRACE_ON = " + TRACE_ON);
              }
              
              // Without a StoreManager entry the method throws, which fails the constructor and
              // therefore the factory call.
              if ( m_persistStoreMgr == null )
              {
			     // no store manager configured for this application
                 dbName = "DefaultDB";
                 m_persistStoreMgr = "DefaultPersistenceImplementation";
                 String errorString = "A persistent store manager object was not found in the PersistentStore.props file for application '" + 
                    appId + "'";
                 throw new Exception(errorString);
                  
              }
              else
              {
                // the store manager is given as "database:object"
                dbName = m_persistStoreMgr.substring(0,m_persistStoreMgr.indexOf(":"));
                // The session's server is cast to AgiDatabaseMgr; the database obtained here is
                // the one commit later uses.
                m_database = ((AgiDatabaseMgr) m_session.getAgiServer()).getDatabase(dbName);
                if ( DEBUG_ON ) System.out.println("m_database = " + m_database);
                m_persistStoreMgr = m_persistStoreMgr.substring(m_persistStoreMgr.indexOf(":")+1);
                if ( DEBUG_ON )
                {
                	System.out.println("m_persistStoreMgr = " + m_persistStoreMgr);
                	System.out.println("database = " + dbName);
                }	
              }
              
	        }
	        catch (Exception e)
	        {
	        	throw e;
	        }
	        
	        if ( m_cookieName == null )
	        {
	        	m_cookieName = "AgPersistentStateID";	// Default name
	        }
	        // Set only after every earlier step succeeded; a throw leaves it false.
	        m_propsLoaded = true;
       
    }

    static final String M_THIS = "AgoPersistentStateManager";

    /**
     * Key for loading and saving: the session ID at first, then the ID from a cookie that differs
     * from it or arrives on a new session.
     */
    private transient String m_userid;
    private transient String m_appid;
    private transient Hashtable m_store;    
    private transient AgiSession m_session;
    private transient AgiDatabase m_database;
    
    // status from the last evaluateState call
    private transient Integer m_status = null;
    /**
     * Filled by loadProps; evaluateState uses the name to find and create the cookie and the
     * domain when creating it.
     */
    private transient String m_cookieName = null;
    private transient String m_cookieDomain = null;
    private transient String m_cleanupAge = null;
    /**
     * Holds the object-name part of StoreManager after loadProps and is passed to every
     * invokeBusinessObject call.
     */
    private transient String m_persistStoreMgr = null;
    private transient boolean m_propsLoaded = false;
    
   	// autocommit flag
    private transient boolean m_autoCommit = false;
    
        

}
