// Stand-in for the host application server's API: a user's session.
package com.syrorio.srv.api;

import javax.servlet.http.HttpSession;

public interface AgiSession extends HttpSession
{
  /**
   *  The session's id.
   */
  String getID();

  /**
   *  The host server; it is also the AgiDatabaseMgr.
   */
  Object getAgiServer();
}
