/* Stand-in for the maker's network tools: told how many bytes of a file are sent; a throw stops the upload. */
package com.mob.tools.network;

import java.io.IOException;

public interface OnReadListener {

	void onRead(long readedCount) throws IOException;

}
