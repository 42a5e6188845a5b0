/*
 * Mutable pair of a date string and a count, filled through setters after construction.
 */
package com.dralatro.susuan.bean;

public class TotalInfo {
	private String today;
	private int total;

	public String getToday() {
		return today;
	}
	public void setToday(String today) {
		this.today = today;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
}
