/*
 * Static fields keep xidid, did, logouttime and one cookie store for the whole life of the
 * process, and MainURL joins the stored server base with a request path.
 */
package com.bellatro.bpu_abookn;

import android.content.Context;

import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

/** The app-wide state that the screens share. */
public class Xidstory_main {
	/** The signed-in student's id, empty until sign-in. */
	public static String xidid = "";
	public static String did = "";
	public static long logouttime = 0;
	public static CookieStore myCookieStoremain = new BasicCookieStore();

	/** The server's base URL, ending in "/": the setting main_url, which a saved value replaces, followed by path. */
	public static String MainURL(Context context, String path) {
		// Preferences are read on every call, so a newly saved main_url applies to the next
		// request.
		return context.getSharedPreferences("xidstory", Context.MODE_PRIVATE)
				.getString("main_url", context.getString(R.string.main_url)) + path;
	}
}
