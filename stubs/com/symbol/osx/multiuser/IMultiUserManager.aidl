// Stand-in for the handheld platform's multi-user manager interface, which no registry serves:
// only the methods that MainService calls, so that Debian's aidl can make IMultiUserManager.Stub.
package com.symbol.osx.multiuser;

interface IMultiUserManager {
	boolean isDataSeparationEnabled();
	String getActiveUser();
	boolean hasAdminPermission();
	boolean isMultiUserEnabled();
	boolean logout();
	boolean setPassword(String newPassword, String oldPassword);
	List<String> getUsers();
}
