package com.dravovex.riversip.football;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
