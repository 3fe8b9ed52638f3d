/*
 * Exposes a permission name string as a compile-time constant for this package.
 */
package com.dravovex.riversip.api;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.dravovex.riversip.football.permission.C2D_MESSAGE";
	}
}
