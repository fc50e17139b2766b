package com.mivorio.dev546104.app980709;

/**
 * Request codes for PendingIntents, drawn from the app's one id sequence.
 */
public final class RequestCodeGenerator {

	private RequestCodeGenerator() {
	}

	/**
	 * Codes come from the same sequence as IdGenerator's other ids.
	 */
	public static int next() {
		return IdGenerator.nextId();
	}
}
