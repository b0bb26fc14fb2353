package com.sina.push.connection;

/**
 * A state of the push connection: idle/connect (1), login (2), data (3).
 */
public interface PushState {

	/**
	 * Runs the state's step; returns 0 to go on, or a code the runner acts on (1 interrupted,
	 * 17 gdid changed, 33/49/64 stop, 48 retry later, 80 bad data).
	 */
	int execute();

	/**
	 * True when the given state is of this state's kind.
	 */
	boolean isAfter(PushState state);

	/**
	 * One of the ids listed above: 1, 2 or 3.
	 */
	int getStateId();
}
