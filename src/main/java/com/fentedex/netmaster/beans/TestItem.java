/*
 * Holds one test row's display name, a testing flag and an int finish code, which is 99 until
 * setIsFinish is called.
 */
package com.fentedex.netmaster.beans;

public class TestItem {
	/**
	 * 是否正在测试
	 */
	private boolean isTesting;
	/**
	 * 显示名字
	 */
	private String name;
	/**
	 * 是否测试完毕
	 */
	private int isFinish=99;
	
	public boolean isTesting() {
		return isTesting;
	}
	public void setIsTesting(boolean isTesting) {
		this.isTesting = isTesting;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int isFinish() {
		return isFinish;
	}
	public void setIsFinish(int isFinish) {
		this.isFinish = isFinish;
	}

}
