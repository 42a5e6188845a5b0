/* Stand-in for the device's signed-in user record (com.dream.readdata), which only the device has. */
package com.dream.readdata;

public class UserInfo {
	public int uid;
	public String realName;
	public String gradeStr;
	public String schoolStr;
	public String token;
	public String avatar;
}
