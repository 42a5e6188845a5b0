/*
 * Stand-in for the Dralatro G/T devices' account provider, a sign-in service that only those devices have:
 * it answers the user that a test or a run puts in signedIn, and null while nobody is signed in.
 */
package com.dralatro.provider;

import android.content.Context;

import com.dralatro.provider.mhc.info.UserBaseInfo;

public class UserDbSearch {
	public static UserBaseInfo signedIn;
	private static UserDbSearch instance;

	public static UserDbSearch getInstance(Context context) {
		if (instance == null) {
			instance = new UserDbSearch();
		}
		return instance;
	}

	public UserBaseInfo getUserInfo() {
		return signedIn;
	}
}
