/*
 * Holds one uploaded score: the user, the chapter and knowledge point, the points and the upload
 * time. All fields are set once in the constructor and then only read; uid is kept as a String.
 */
package com.dralatro.susuan.bean;

public class ChapterScore {
	private String uid;
	private String chapter;
	private String knowledge;
	private int points;
	private String time;

	public ChapterScore(String uid, String chapter, String knowledge, int points, String time) {
		this.uid = uid;
		this.chapter = chapter;
		this.knowledge = knowledge;
		this.points = points;
		this.time = time;
	}

	public String getUid() {
		return uid;
	}
	public String getChapter() {
		return chapter;
	}
	public String getKnowledge() {
		return knowledge;
	}
	public int getPoints() {
		return points;
	}
	public String getTime() {
		return time;
	}
}
