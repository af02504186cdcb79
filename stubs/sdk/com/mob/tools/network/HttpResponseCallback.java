/* Stand-in for the maker's network tools: reads the answer of a request. */
package com.mob.tools.network;

public interface HttpResponseCallback {

	void onResponse(HttpConnection conn) throws Throwable;

}
