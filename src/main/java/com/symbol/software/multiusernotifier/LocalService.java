package com.symbol.software.multiusernotifier;

import android.os.Binder;

/**
 * Binder handed to clients bound from the same process, giving them the service itself
 * @param <S> the type of the service
 */
public class LocalService<S> extends Binder {
	//---------------------------------------------------------
	//	Global Variables
	//---------------------------------------------------------
	private final S mService;
	
	//---------------------------------------------------------
	//	Constructor
	//---------------------------------------------------------
	public LocalService(S service) {
		mService = service;
	}
	
	//---------------------------------------------------------
	//	Class Methods
	//---------------------------------------------------------
	public S getService() {
		return mService;
	}
}
