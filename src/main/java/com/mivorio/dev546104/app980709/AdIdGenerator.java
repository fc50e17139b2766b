package com.mivorio.dev546104.app980709;

import android.content.Context;

/**
 * Ids for a screen's ad slot, drawn from the app's one id sequence.
 */
public final class AdIdGenerator {

	private AdIdGenerator() {
	}

	/**
	 * Each call takes the next value from IdGenerator's shared sequence.
	 */
	public static int generate(Context context) {
		return IdGenerator.nextId();
	}
}
