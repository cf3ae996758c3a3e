// Stand-in for the host application server's API: a database that holds business objects.
package com.syrorio.srv.api;

public interface AgiDatabase
{
  Object invokeBusinessObject(String name, Object param) throws Exception;
}
