/*
 * Stand-in for the device's account reader (com.dream.readdata), a sign-in service that only the device has:
 * it answers the user that a test or a run puts in signedIn, and null while nobody is signed in.
 */
package com.dream.readdata;

import android.content.Context;

public class UserInfoDb {
	public static UserInfo signedIn;

	public UserInfoDb(Context context) {
	}

	public UserInfo getUserInfo() {
		return signedIn;
	}
}
