package com.minonix.iportal.broadcast;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of command executors, looked up by the command's method only (a registered key carries
 * no params, a parsed command does).
 */
public class CommandFactory {
	private static final CommandFactory instance = new CommandFactory();

	private final Map<String, CommandExecutor> executors = new HashMap<String, CommandExecutor>();

	public static CommandFactory getInstance() {
		return instance;
	}

	private CommandFactory() {
	}

	/**
	 * Both methods lock the instance, so registrations and lookups from different threads use the
	 * map one at a time.
	 */
	public synchronized void registerCommand(Command cmd, CommandExecutor executor) {
		// A second registration for the same method replaces the earlier executor.
		executors.put(cmd.getMethod(), executor);
	}

	/**
	 * Returns null for an unknown method.
	 */
	public synchronized CommandExecutor getCommandExecutor(Command cmd) {
		return executors.get(cmd.getMethod());
	}
}
