/* Stand-in for the signed-in user record of the Dralatro G/T devices' account provider, which only those devices have. */
package com.dralatro.provider.mhc.info;

public class UserBaseInfo {
	public int uid;
	public String realName;
	public String gradeStr;
	public String schoolName;
	public String token;
	public String photoUri;
}
