/* Stand-in for the maker's network tools: a request body held in memory. */
package com.mob.tools.network;

import java.io.ByteArrayOutputStream;

public class ByteArrayPart {
	final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public ByteArrayPart append(byte[] data) {
		buffer.write(data, 0, data.length);
		return this;
	}

}
