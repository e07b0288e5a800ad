package com.sollaria.lib;

/**
 * Console log. logVLn lines are printed only while verbose is on.
 */
public class Log {
	public static boolean verbose = false;

	public static void logLn(String line) {
		System.out.println(line);
	}

	public static void logVLn(String line) {
		if (verbose) {
			logLn(line);
		}
	}
}
