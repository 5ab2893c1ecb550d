package org.cocos2dx.natives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the game's native (C++) side: the shadows beside this file receive each native
 * call and record it here with its arguments, so the launcher prints them and tests read them.
 */
public class NativeCalls {

	public static class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		public String toString() {
			String a = Arrays.deepToString(args);
			return name + "(" + a.substring(1, a.length() - 1) + ")";
		}
	}

	private static final List<Call> sCalls = new ArrayList<Call>();

	static synchronized void record(String name, Object... args) {
		sCalls.add(new Call(name, args));
	}

	public static synchronized List<Call> all() {
		return new ArrayList<Call>(sCalls);
	}

	public static synchronized void clear() {
		sCalls.clear();
	}
}
