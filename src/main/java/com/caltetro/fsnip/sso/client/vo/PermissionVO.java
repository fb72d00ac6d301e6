/*
 * Holds one permission entry for an application: its name, an identity string, a float version, a
 * numeric id and whether it is granted.
 */
package com.caltetro.fsnip.sso.client.vo;

public class PermissionVO {

	private String appName;

	private String identity;

	private float version;

	private boolean isGranted;

	private int permissionId;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public float getVersion() {
		return version;
	}

	public void setVersion(float version) {
		this.version = version;
	}

	public boolean isGranted() {
		return isGranted;
	}

	/**
	 * Named setGranted to pair with isGranted as a boolean bean property called granted.
	 */
	public void setGranted(boolean isGranted) {
		this.isGranted = isGranted;
	}

	public int getPermissionId() {
		return permissionId;
	}

	public void setPermissionId(int permissionId) {
		this.permissionId = permissionId;
	}

}
