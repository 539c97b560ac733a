/*
 * Checked exception carrying an integer code for the failure kind; @ApplicationException makes the
 * container hand it to callers unwrapped, without rolling back the transaction by default.
 */
package com.elvabex.dali.core.ejb;

import javax.ejb.ApplicationException;

@ApplicationException
public class DaliCoreException extends Exception {

	public static final int UUID_CONFLICT = 10;
	public static final int APPKEY_CONFLICT = 20;
	public static final int NON_UNIQUE = 30;
	public static final int NO_PERMISSION = 40;
	/**
	 * Stays 0 when built without a code, as getByUid does for duplicate uids.
	 */
	private int type;

	public DaliCoreException() {
		super();
	}

	public DaliCoreException(String message) {
		super(message);
	}

	public DaliCoreException(int type, String message) {
		super(message);
		this.type = type;
	}

	public int getType() {
		return type;
	}

}
