// Stand-in for the host application server's API: what hands out its databases.
package com.syrorio.srv.api;

public interface AgiDatabaseMgr
{
  AgiDatabase getDatabase(String name);
}
