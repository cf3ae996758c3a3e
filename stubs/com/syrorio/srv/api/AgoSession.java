// Stand-in for the host application server: its session, over the servlet container's session.
package com.syrorio.srv.api;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

public class AgoSession implements AgiSession
{
  /**
   *  The one AgoSession of a container session, or null for none.
   */
  public static AgoSession get(HttpSession session)
  {
    if (session == null)
    {
      return null;
    }
    synchronized (session)
    {
      AgoSession agoSession = (AgoSession) session.getAttribute(M_THIS);
      if (agoSession == null)
      {
        agoSession = new AgoSession(session);
        session.setAttribute(M_THIS, agoSession);
      }
      return agoSession;
    }
  }

  private AgoSession(HttpSession session)
  {
    m_session = session;
  }

  public String getID()
  {
    return m_session.getId();
  }

  public Object getAgiServer()
  {
    return AgoServer.SERVER;
  }

  public long getCreationTime()
  {
    return m_session.getCreationTime();
  }

  public String getId()
  {
    return m_session.getId();
  }

  public long getLastAccessedTime()
  {
    return m_session.getLastAccessedTime();
  }

  public ServletContext getServletContext()
  {
    return m_session.getServletContext();
  }

  public void setMaxInactiveInterval(int interval)
  {
    m_session.setMaxInactiveInterval(interval);
  }

  public int getMaxInactiveInterval()
  {
    return m_session.getMaxInactiveInterval();
  }

  @SuppressWarnings("deprecation")
  public javax.servlet.http.HttpSessionContext getSessionContext()
  {
    return m_session.getSessionContext();
  }

  public Object getAttribute(String name)
  {
    return m_session.getAttribute(name);
  }

  public Object getValue(String name)
  {
    return m_session.getAttribute(name);
  }

  public Enumeration<String> getAttributeNames()
  {
    return m_session.getAttributeNames();
  }

  @SuppressWarnings("deprecation")
  public String[] getValueNames()
  {
    return m_session.getValueNames();
  }

  public void setAttribute(String name, Object value)
  {
    m_session.setAttribute(name, value);
  }

  public void putValue(String name, Object value)
  {
    m_session.setAttribute(name, value);
  }

  public void removeAttribute(String name)
  {
    m_session.removeAttribute(name);
  }

  public void removeValue(String name)
  {
    m_session.removeAttribute(name);
  }

  public void invalidate()
  {
    m_session.invalidate();
  }

  public boolean isNew()
  {
    return m_session.isNew();
  }

  static final String M_THIS = "AgoSession";

  private final HttpSession m_session;
}
