/*
 * Serves a plain-text page that fetches the persistent state manager for the application named by
 * the request path, applies the query's operations and prints the manager's status, autoCommit
 * flag and state. start runs it in Jetty with sessions, and any exception becomes a 500 response
 * whose body is the exception's message.
 */
package com.syrorio.atg.persist.example;

import com.syrorio.atg.persist.AgoPersistentStateManager;
import com.syrorio.shr.http.AgoHttpServletRequest;
import com.syrorio.shr.http.AgoHttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 *  Example page: the appId is the path, the query puts, removes, clears and commits values.
 */
public class AgoExampleServlet extends HttpServlet
{
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    resp.setContentType("text/plain");
    PrintWriter out = resp.getWriter();
    try
    {
      // A path of /Example gives the appId Example, and the container's request and response are
      // wrapped in the host's types first.
      AgoPersistentStateManager mgr = AgoPersistentStateManager.getPersistentStateManager(
        new AgoHttpServletRequest(req), new AgoHttpServletResponse(resp), req.getPathInfo().substring(1));
      // The steps run in the order put, remove, clear, autoCommit, commit, so
      // ?put=a&value=1&commit saves a=1 in one request.
      if (req.getParameter("put") != null)
      {
        mgr.put(req.getParameter("put"), req.getParameter("value"));
      }
      if (req.getParameter("remove") != null)
      {
        mgr.remove(req.getParameter("remove"));
      }
      if (req.getParameter("clear") != null)
      {
        mgr.clear();
      }
      if (req.getParameter("autoCommit") != null)
      {
        mgr.setAutoCommit(Boolean.parseBoolean(req.getParameter("autoCommit")));
      }
      if (req.getParameter("commit") != null)
      {
        out.println("commit " + mgr.commit());
      }
      out.println("status " + mgr.getStatus() + " autoCommit " + mgr.getAutoCommit() + " state " + mgr.getStateHashtable());
    }
    catch (Exception e)
    {
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      out.println(e.getMessage());
    }
  }

  /**
   *  Starts Jetty, with sessions, serving this page on every path.
   */
  public static Server start(int port) throws Exception
  {
    Server server = new Server(port);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addServlet(AgoExampleServlet.class, "/*");
    server.setHandler(context);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception
  {
    // The port comes from the system property port and defaults to 8080, and join blocks until the
    // server stops.
    start(Integer.getInteger("port", 8080)).join();
  }
}
