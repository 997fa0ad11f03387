/*
 * Gives each test its own ReplacementServer, started before the test and stopped after it. When a
 * name was given, the rule also logs in through LoginBLL before the test body runs. Tests can call
 * stop and start in the middle to take the server away and bring a fresh one back, and get returns
 * null while it is stopped.
 */
package com.wellalin.lezhi.host;

import com.wellalin.lezhi.business.LoginBLL;

import org.junit.rules.ExternalResource;

import server.ReplacementServer;

/**
 * A fresh replacement server for each test ({@link Host#startServer()}), stopped after it; given a user,
 * the rule also logs in as the app does before the test runs.
 */
public final class ServerRule extends ExternalResource {
	private final String name;
	private final String password;
	private ReplacementServer server;

	public ServerRule() {
		this(null, null);
	}

	public ServerRule(String name, String password) {
		this.name = name;
		this.password = password;
	}

	/** The running server (its stores are public fields: what the app sent). */
	public ReplacementServer get() {
		return server;
	}

	/** Starts a fresh server, also after {@link #stop()}. */
	public void start() {
		server = Host.startServer();
	}

	/**
	 * Clearing the field makes a second stop do nothing and makes get return null until the next
	 * start.
	 */
	public void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	@Override
	protected void before() throws Exception {
		start();
		// The login comes after start, since it talks to the server that start has just brought
		// up.
		if (name != null) {
			LoginBLL.Instance().TryLogIn(name, password);
		}
	}

	@Override
	protected void after() {
		stop();
	}
}
