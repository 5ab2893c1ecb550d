package com.smartfoxserver.v2.exceptions;

/**
 * Stand-in for the SmartFox 2X client library (not served by a reachable registry).
 */
public class SFSException extends Exception {
	public SFSException(String message) {
		super(message);
	}
}
