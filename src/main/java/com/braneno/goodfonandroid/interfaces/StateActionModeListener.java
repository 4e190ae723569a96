package com.braneno.goodfonandroid.interfaces;

/**
 * Told when an action mode ends, so a new one may start.
 */
public interface StateActionModeListener {
	void onChangeState();
}
