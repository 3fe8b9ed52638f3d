package com.dravovex.riversip.android.premier.transfers;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
