// Stand-in for the host application server: its request, over the servlet container's request.
package com.syrorio.shr.http;

import com.syrorio.srv.api.AgoServer;
import com.syrorio.srv.api.AgoSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class AgoHttpServletRequest extends HttpServletRequestWrapper implements AgiHttpServletRequest
{
  public AgoHttpServletRequest(HttpServletRequest request)
  {
    super(request);
  }

  public HttpSession getSession()
  {
    return AgoSession.get(super.getSession());
  }

  public HttpSession getSession(boolean create)
  {
    return AgoSession.get(super.getSession(create));
  }

  public Object invokeBusinessObject(String name, Object param) throws Exception
  {
    return AgoServer.SERVER.invokeBusinessObject(name, param);
  }
}
