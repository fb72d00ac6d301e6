/*
 * Carries an authenticated user's identity for a session: id, login and real names, organization
 * id and name, role ids, and the current and last login times, all exposed through JavaBean
 * getters and setters.
 */
package com.caltetro.fsnip.sso.client.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuthenticateInfo {

	private Long userId;

	private String userName;

	private String realUserName;

	private String userOrgName;

	/**
	 * Starts as an empty list, so callers get a list rather than null until a setter replaces it.
	 * The getter hands out this same list, so adding to it changes this object.
	 */
	private List<Long> listOfRole = new ArrayList<Long>();

	/**
	 * Defaults to the moment of construction. Only the two-argument constructor or the setter
	 * changes it.
	 */
	private Date currentTime = new Date();

	private Date lastLoginTime;

	private Long organization;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Date getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(Date currentTime) {
		this.currentTime = currentTime;
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public AuthenticateInfo(Long userId, Date currentTime) {
		super();
		this.userId = userId;
		this.currentTime = currentTime;
	}

	public AuthenticateInfo(Long userId) {
		super();
		this.userId = userId;
	}

	public AuthenticateInfo() {
		super();
	}

	public String getRealUserName() {
		return realUserName;
	}

	public void setRealUserName(String realUserName) {
		this.realUserName = realUserName;
	}

	public List<Long> getListOfRole() {
		return listOfRole;
	}

	public void setListOfRole(List<Long> listOfRole) {
		this.listOfRole = listOfRole;
	}

	public String getUserOrgName() {
		return userOrgName;
	}

	public void setUserOrgName(String userOrgName) {
		this.userOrgName = userOrgName;
	}

	public Long getOrganization() {
		return organization;
	}

	public void setOrganization(Long organization) {
		this.organization = organization;
	}

}
