// Stand-in for the host application server: not the host, only the part that invokes business objects.
// A business object is the class named by `name`; every database name gives this one server.
package com.syrorio.srv.api;

import com.syrorio.srv.busobj.AgoInvokedEvent;

import java.lang.reflect.InvocationTargetException;

public class AgoServer implements AgiDatabaseMgr, AgiDatabase
{
  public static final AgoServer SERVER = new AgoServer();

  public AgiDatabase getDatabase(String name)
  {
    return this;
  }

  /**
   *  Creates the business object, hands it an event holding param through
   *  its invoked method, and returns the event's result.
   */
  public Object invokeBusinessObject(String name, Object param) throws Exception
  {
    Object busObj = Class.forName(name).getDeclaredConstructor().newInstance();
    AgoInvokedEvent evt = new AgoInvokedEvent(param);
    try
    {
      busObj.getClass().getMethod("invoked", AgoInvokedEvent.class).invoke(busObj, evt);
    }
    catch (InvocationTargetException e)
    {
      if (e.getCause() instanceof Exception)
      {
        throw (Exception) e.getCause();
      }
      throw (Error) e.getCause();
    }
    return evt.getResult();
  }
}
