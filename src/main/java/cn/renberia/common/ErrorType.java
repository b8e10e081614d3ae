/*
 * Lists error kinds, each holding a fixed message text that getMessage returns.
 */
package cn.renberia.common;

public enum ErrorType {
	NO_ERROR("no error"),
	FILE_NOT_EXSIT("file not exist"),
	HASH_ERROR("hash error, ");

	private final String message;

	ErrorType(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
