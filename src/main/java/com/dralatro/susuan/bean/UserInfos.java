/*
 * Mutable record of one user as shown beside a score: uid, name, avatar and school, a score with
 * its rank, a best score with its rank, and a time string. The no-argument constructor leaves
 * every field 0 or null for the setters to fill. The six-argument constructor fills all fields
 * except maxScore, maxRank and time.
 */
package com.dralatro.susuan.bean;

public class UserInfos {
	private int uid;
	private String name;
	private String avatar;
	private int rank;
	private int score;
	private int maxScore;
	private int maxRank;
	private String time;
	private String school;

	public UserInfos() {
	}

	// 排行榜中的用户，points 为其最高分数
	public UserInfos(int uid, String name, String avatar, int rank, int points, String school) {
		this.uid = uid;
		this.name = name;
		this.avatar = avatar;
		this.rank = rank;
		// The constructor's points argument is stored in score, so getScore returns it.
		this.score = points;
		this.school = school;
	}

	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public int getRank() {
		return rank;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public int getMaxScore() {
		return maxScore;
	}
	public void setMaxScore(int maxScore) {
		this.maxScore = maxScore;
	}
	public int getMaxRank() {
		return maxRank;
	}
	public void setMaxRank(int maxRank) {
		this.maxRank = maxRank;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getSchool() {
		return school;
	}
	public void setSchool(String school) {
		this.school = school;
	}
}
