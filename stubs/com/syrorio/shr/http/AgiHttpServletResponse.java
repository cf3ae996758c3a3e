// Stand-in for the host application server's API: the response it hands to a page.
package com.syrorio.shr.http;

import javax.servlet.http.HttpServletResponse;

public interface AgiHttpServletResponse extends HttpServletResponse
{
}
