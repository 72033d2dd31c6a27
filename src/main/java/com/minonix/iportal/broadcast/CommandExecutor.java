/*
 * Single-method callback that performs a Command it is handed.
 */
package com.minonix.iportal.broadcast;

public interface CommandExecutor {
	void execute(Command cmd);
}
