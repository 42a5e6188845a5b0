/*
 * Mutable holder for the signed-in user's uid, name, grade, school, access token and avatar URL.
 * Setters fill it field by field and getters read it back. A new instance has uid 0 and null
 * strings until the setters run.
 */
package com.dralatro.susuan.bean;

public class LoginUser {
	private int uid;
	private String realName;
	private String gradeStr;
	private String schoolStr;
	private String token;
	private String avatar;

	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public String getRealName() {
		return realName;
	}
	public void setRealName(String realName) {
		this.realName = realName;
	}
	public String getGradeStr() {
		return gradeStr;
	}
	public void setGradeStr(String gradeStr) {
		this.gradeStr = gradeStr;
	}
	public String getSchoolStr() {
		return schoolStr;
	}
	public void setSchoolStr(String schoolStr) {
		this.schoolStr = schoolStr;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
