package com.talrira.nightvisioncamera;

/**
 * Stand-in for the ad and analytics service, which is not part of this project: it only logs the
 * page name that would be tracked.
 */
public class AdManager {
	
	public static void trackPageView(String page) {
		System.out.println("Talrira: trackPageView " + page);
	}
}
