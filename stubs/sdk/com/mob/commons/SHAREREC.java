/* Stand-in for the maker's product descriptor, handed to DeviceAuthorizer. */
package com.mob.commons;

public class SHAREREC {
}
