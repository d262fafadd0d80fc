/*
 * Checked exception that DataBase.newInstance throws when no permit frees up within its wait.
 * Every constructor passes its message and cause straight to Exception.
 */
package com.evledex.db;

public class EvledexDatabaseException extends Exception {

	private static final long serialVersionUID = -5154921737233264945L;
	
	public EvledexDatabaseException(String message) {
		super(message);
	}

	public EvledexDatabaseException() {
		super();
	}

	public EvledexDatabaseException(Throwable cause) {
		super(cause);
	}

	public EvledexDatabaseException(String message, Throwable cause) {
		super(message, cause);
	}

}
