/*
 * Exposes this package's custom permission name as a compile-time string constant.
 */
package com.dravovex.riversip.android.premier.transfers;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.dravovex.riversip.android.premier.transfers.permission.C2D_MESSAGE";
	}
}
