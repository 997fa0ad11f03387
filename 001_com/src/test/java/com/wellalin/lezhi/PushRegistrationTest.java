package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellalin.lezhi.business.LezhiBookmarkRegisterServices;
import com.wellalin.lezhi.business.LoginBLL;
import com.wellalin.lezhi.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;

/** D6 push registration: the signed-in user's client is bound, then unbound (a second unbind is refused) and bound again. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
	private ReplacementServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
		LoginBLL.Instance().TryLogIn("alice", "alice123");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void registerThenUnregisterTheSignedInUser() {
		LezhiBookmarkRegisterServices api = LezhiBookmarkRegisterServices.instance();
		assertTrue(api.registerHudeeUser("1900000001", "123456"));
		assertEquals("123456", server.registrations.get("sinaminiblog::1900000001"));
		assertTrue(api.unregisterHudeeUser("1900000001"));
		assertTrue(server.registrations.isEmpty());
		assertFalse(api.unregisterHudeeUser("1900000001"));
		assertTrue(api.registerHudeeUser("1900000001", "123456"));
	}
}
