/*
 * Hands out increasing ints from an atomic counter; the first call returns 1 and concurrent calls
 * get distinct values.
 */
package com.mivorio.dev794332.app985124;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on each call, so PendingIntents made with them do not replace one
 * another.
 */
public final class IdGenerator
{
	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator()
	{
	}

	public static int next()
	{
		return last.incrementAndGet();
	}
}
