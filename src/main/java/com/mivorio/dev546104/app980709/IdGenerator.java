package com.mivorio.dev546104.app980709;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process runs, e.g. request codes that keep one
 * PendingIntent from replacing another.
 */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int nextId() {
		// The first id is 1, and each call returns one more than the last, even across threads.
		return lastId.incrementAndGet();
	}
}
