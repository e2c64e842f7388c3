// Stand-in for the ad service's banner size, which no registry here serves.
package com.google.android.gms.ads;

public class AdSize {
	/**
	 * Holds no width or height, unlike the real BANNER size of 320x50 dp.
	 */
	public static final AdSize BANNER = new AdSize();
}
