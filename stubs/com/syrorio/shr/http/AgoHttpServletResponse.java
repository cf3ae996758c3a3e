// Stand-in for the host application server: its response, over the servlet container's response.
package com.syrorio.shr.http;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class AgoHttpServletResponse extends HttpServletResponseWrapper implements AgiHttpServletResponse
{
  public AgoHttpServletResponse(HttpServletResponse response)
  {
    super(response);
  }
}
