/*
 * Runs the example page in Jetty and drives it with raw HTTP through an in-process connector,
 * giving each test a fresh cookie-keeping browser. The tests check state kept within a session,
 * state committed, and state reloaded by a new session through the state cookie or by session id.
 * All tests share one server and the example store's static map.
 */
package com.syrorio.atg.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.atg.persist.example.AgoExampleServlet;
import com.syrorio.atg.persist.example.AgoExampleStoreManager;
import com.syrorio.srv.api.AgoSession;
import com.syrorio.srv.busobj.AgoInvokedEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.SessionHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 *  Drives the example page, served by Jetty, as browsers would.
 */
public class AgoPersistentStateManagerTest
{
  private static Server s_server;
  private static LocalConnector s_local;

  @BeforeClass
  public static void start() throws Exception
  {
    // Port 0 lets the operating system pick a free port, and requests go through the local
    // connector instead.
    s_server = AgoExampleServlet.start(0);
    s_local = new LocalConnector(s_server);
    s_server.addConnector(s_local);
    // The connector is added after the server has started, so it must be started by itself.
    s_local.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    s_server.stop();
  }

  /**
   *  A browser: sends the cookies it was given, and keeps the last response.
   */
  private static class Browser
  {
    Map<String, String> m_cookies = new HashMap<String, String>();
    String m_response;

    /**
     * Parses each Set-Cookie header of the reply into the cookie map and returns only the body,
     * after the blank line that ends the headers.
     */
    String get(String path) throws Exception
    {
      StringBuilder cookies = new StringBuilder();
      for (Map.Entry<String, String> c : m_cookies.entrySet())
      {
        cookies.append(c.getKey()).append('=').append(c.getValue()).append("; ");
      }
      m_response = s_local.getResponse("GET " + path + " HTTP/1.1\r\nHost: test\r\nConnection: close\r\nCookie: " + cookies + "\r\n\r\n");
      // Only cookie names made of word characters match, and a value stops at the first ';' or
      // carriage return.
      Matcher m = Pattern.compile("Set-Cookie: (\\w+)=([^;\\r]*)").matcher(m_response);
      while (m.find())
      {
        m_cookies.put(m.group(1), m.group(2));
      }
      return m_response.substring(m_response.indexOf("\r\n\r\n") + 4);
    }

    /** The state cookie's value, which is the session's id. */
    String sessionId()
    {
      String jsession = m_cookies.get("JSESSIONID");
      // Takes the part before the first '.'; a cookie value without a '.' makes substring throw.
      return jsession.substring(0, jsession.indexOf('.'));
    }
  }

  @Test
  public void firstRequestInitializesAndSetsCookie() throws Exception
  {
    Browser b = new Browser();
    // A fresh session reports status 0 and starts from the empty initial state.
    assertEquals("status 0 autoCommit false state {a=1}\n", b.get("/Example?put=a&value=1"));
    assertTrue(b.m_response.contains("Set-Cookie: AgPersistentSessionID=" + b.sessionId() + "; Path=/"));
  }

  @Test
  public void sameSessionRetainsAndChangesState() throws Exception
  {
    Browser b = new Browser();
    b.get("/Example?put=a&value=1");
    String page = b.get("/Example?put=b&value=2");
    assertTrue(page, page.startsWith("status 1 ") && page.contains("a=1") && page.contains("b=2"));
    assertEquals("status 1 autoCommit false state {b=2}\n", b.get("/Example?remove=a"));
    assertEquals("status 1 autoCommit false state {}\n", b.get("/Example?clear"));
  }

  @Test
  public void newSessionLoadsCommittedState() throws Exception
  {
    Browser b = new Browser();
    b.get("/Example?put=a&value=1");
    assertTrue(b.get("/Example?commit").startsWith("commit true\n"));
    b.get("/Example?put=c&value=3");
    // Dropping the session cookie forces a new session, which loads only the committed a=1 through
    // the state cookie and reports status 2.
    b.m_cookies.remove("JSESSIONID");
    String page = b.get("/Example");
    assertTrue(page, page.startsWith("status 2 autoCommit false ") && page.contains("a=1"));
    assertFalse(page, page.contains("c=3"));
  }

  @Test
  public void autoCommitSavesEachPut() throws Exception
  {
    Browser b = new Browser();
    b.get("/Example?autoCommit=true");
    b.get("/Example?put=d&value=4");
    b.m_cookies.remove("JSESSIONID");
    String page = b.get("/Example");
    // The new session is also expected to carry the autoCommit flag set in the old one.
    assertTrue(page, page.startsWith("status 2 autoCommit true ") && page.contains("d=4"));
  }

  @Test
  public void sessionWithoutStateCookieLoadsBySessionId() throws Exception
  {
    Browser b = new Browser();
    b.get("/Example?put=a&value=1&commit");
    b.get("/Example?put=b&value=2");
    // With only the session cookie left, the expected page shows the state committed under that
    // session's id, without the uncommitted b=2.
    b.m_cookies.remove("AgPersistentSessionID");
    String page = b.get("/Example");
    assertTrue(page, page.startsWith("status 2 ") && page.contains("a=1") && !page.contains("b=2"));

    // a session that began by loading from the state cookie keeps that state too
    b.m_cookies.remove("JSESSIONID");
    b.get("/Example");
    b.m_cookies.remove("AgPersistentSessionID");
    page = b.get("/Example");
    assertTrue(page, page.startsWith("status 2 ") && page.contains("a=1"));
  }

  @Test
  public void managerFromSessionIsThePagesManager() throws Exception
  {
    Browser b = new Browser();
    b.get("/Example?put=a&value=1");
    SessionHandler sessions = s_server.getChildHandlerByClass(SessionHandler.class);
    // A manager looked up from the session alone must be the page's own, so z=26 shows on the next
    // page without a commit.
    AgoPersistentStateManager mgr = AgoPersistentStateManager.getPersistentStateManager(
      AgoSession.get(sessions.getSession(b.sessionId())), "Example");
    assertEquals("1", mgr.get("a"));
    mgr.put("z", "26");
    assertTrue(b.get("/Example").contains("z=26"));
  }

  @Test
  public void errorPaths() throws Exception
  {
    Browser b = new Browser();
    // An appId with no store manager fails, and the servlet's catch turns that into status 500.
    assertTrue(b.get("/Nowhere").startsWith("A persistent store manager object was not found"));
    assertTrue(b.m_response.startsWith("HTTP/1.1 500 "));

    b.m_cookies.put("AgPersistentSessionID", "nosuch");
    // An unknown state cookie value still gives status 2 with an empty state instead of an error.
    assertEquals("status 2 autoCommit false state {}\n", b.get("/Example"));

    try
    {
      // Called directly with this three-element event, invoked must throw with the message Invalid
      // parameter: 1.
      new AgoExampleStoreManager().invoked(new AgoInvokedEvent(new Object[]{AgoPersistentStateConst.RETAIN_STATE, "u", "Example"}));
      fail();
    }
    catch (Exception e)
    {
      assertEquals("Invalid parameter: 1", e.getMessage());
    }
  }
}
