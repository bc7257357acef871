package com.symbol.osx.multiuser;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the handheld platform's multi-user manager service, which these machines lack.
 * It holds the users, the active user, the mode and data separation, answers IMultiUserManager
 * from them, and sends the platform's LOGIN, LOGOUT and MODE_CHANGE broadcasts.
 */
public class MultiUserManager extends IMultiUserManager.Stub {
	//---------------------------------------------------------
	//	Final Variables
	//---------------------------------------------------------
	private static final String PREFIX = "com.symbol.osx.MultiUserManagerService.";
	
	//---------------------------------------------------------
	//	Global Variables
	//---------------------------------------------------------
	private final Context mContext;
	private final Map<String, String> mPasswords = new LinkedHashMap<String, String>();
	private final List<String> mAdmins = new ArrayList<String>();
	private String mActiveUser = "";
	private boolean mMultiUserEnabled;
	private boolean mDataSeparation;
	
	//---------------------------------------------------------
	//	Constructor
	//---------------------------------------------------------
	public MultiUserManager(Context context, boolean multiUserEnabled, boolean dataSeparation) {
		mContext = context;
		mMultiUserEnabled = multiUserEnabled;
		mDataSeparation = dataSeparation;
	}
	
	//---------------------------------------------------------
	//	Platform Methods
	//---------------------------------------------------------
	public void addUser(String name, String password, boolean admin) {
		mPasswords.put(name, password);
		if( admin ) {
			mAdmins.add(name);
		}
	}
	
	public boolean login(String name, String password) {
		boolean success = password.equals(mPasswords.get(name));
		if( success ) {
			mActiveUser = name;
		}
		mContext.sendBroadcast(new Intent(PREFIX + "LOGIN").putExtra(PREFIX + "USERNAME", name).putExtra(PREFIX + "STATUS", success));
		return success;
	}
	
	public void setMode(int mode) {
		mMultiUserEnabled = (mode != 0);
		mContext.sendBroadcast(new Intent(PREFIX + "MODE_CHANGE").putExtra(PREFIX + "MODE", mode));
	}
	
	//---------------------------------------------------------
	//	Interface Methods
	//---------------------------------------------------------
	public boolean isDataSeparationEnabled() {
		return mDataSeparation;
	}
	
	public String getActiveUser() {
		return mActiveUser;
	}
	
	public boolean hasAdminPermission() {
		return mAdmins.contains(mActiveUser);
	}
	
	public boolean isMultiUserEnabled() {
		return mMultiUserEnabled;
	}
	
	public boolean logout() {
		String user = mActiveUser;
		mActiveUser = "";
		mContext.sendBroadcast(new Intent(PREFIX + "LOGOUT").putExtra(PREFIX + "USERNAME", user));
		return !user.equals("");
	}
	
	public boolean setPassword(String newPassword, String oldPassword) {
		if( mActiveUser.equals("") || !oldPassword.equals(mPasswords.get(mActiveUser)) ) {
			return false;
		}
		mPasswords.put(mActiveUser, newPassword);
		return true;
	}
	
	public List<String> getUsers() {
		return new ArrayList<String>(mPasswords.keySet());
	}
}
