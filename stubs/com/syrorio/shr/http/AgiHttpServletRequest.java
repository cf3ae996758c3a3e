// Stand-in for the host application server's API: the request it hands to a page.
package com.syrorio.shr.http;

import javax.servlet.http.HttpServletRequest;

public interface AgiHttpServletRequest extends HttpServletRequest
{
  Object invokeBusinessObject(String name, Object param) throws Exception;
}
