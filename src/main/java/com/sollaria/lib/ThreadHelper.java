package com.sollaria.lib;

public class ThreadHelper {
	/**
	 * Pauses the calling thread and throws nothing. An interruption ends the pause early and leaves
	 * the thread's interrupt status set.
	 */
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
	}
}
