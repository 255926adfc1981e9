/*
 * A plain mutable record of an id, a pname, a data value with two int type codes, a description
 * and two Integer flags. It has an empty constructor, a full constructor, and a getter and setter
 * for every field, and it does no checking or conversion.
 */
package com.fentedex.netmaster.domain;

public class AppRecord {

	public AppRecord() {
	}
	
	/**
	 * Copies each argument as given. data_type and pre_type are primitive ints and can never be
	 * null, while the five boxed fields keep any null the caller passes.
	 */
	public AppRecord(Long id, String pname, Long data_value, int data_type,int pre_type, String desc,
			Integer is_uninstalled, Integer is_userapp) {
		this.id = id;
		this.pname = pname;
		this.data_value = data_value;
		this.data_type = data_type;
		this.pre_type = pre_type;
		this.desc = desc;
		this.is_uninstalled = is_uninstalled;
		this.is_userapp = is_userapp;
	}

	private Long id;
	private String pname;
	private Long data_value;
	private int data_type;
	private int pre_type;
	private String desc;
	/**
	 * Integer rather than boolean, so a record can hold null here as well as a number.
	 */
	private Integer is_uninstalled;
	private Integer is_userapp;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public Long getData_value() {
		return data_value;
	}

	public void setData_value(Long data_value) {
		this.data_value = data_value;
	}

	public int getData_type() {
		return data_type;
	}

	public void setData_type(int data_type) {
		this.data_type = data_type;
	}

	public int getPre_type() {
		return pre_type;
	}

	public void setPre_type(int pre_type) {
		this.pre_type = pre_type;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Integer getIs_uninstalled() {
		return is_uninstalled;
	}

	public void setIs_uninstalled(Integer is_uninstalled) {
		this.is_uninstalled = is_uninstalled;
	}

	public Integer getIs_userapp() {
		return is_userapp;
	}

	public void setIs_userapp(Integer is_userapp) {
		this.is_userapp = is_userapp;
	}

}
