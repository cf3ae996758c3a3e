// Stand-in for the host application server's API: the event the host hands to an invoked business object.
package com.syrorio.srv.busobj;

public class AgoInvokedEvent
{
  public AgoInvokedEvent(Object param)
  {
    m_param = param;
  }

  public Object getParameter()
  {
    return m_param;
  }

  public void setResult(Object result)
  {
    m_result = result;
  }

  public Object getResult()
  {
    return m_result;
  }

  private Object m_param;
  private Object m_result;
}
