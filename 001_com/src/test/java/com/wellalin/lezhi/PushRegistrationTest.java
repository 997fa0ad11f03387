/*
 * Calls the registration service directly, with no UI, and checks the server's registration map.
 * That map is keyed by sinaminiblog:: plus the Weibo user id, with the client id as the value. The
 * refused second unbind shows that unregister returns false when nothing is bound. The final bind
 * shows the same key can be registered again.
 */
package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellalin.lezhi.business.LezhiBookmarkRegisterServices;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push registration: the signed-in user's client is bound, then unbound (a second unbind is refused) and bound again. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void registerThenUnregisterTheSignedInUser() {
		LezhiBookmarkRegisterServices api = LezhiBookmarkRegisterServices.instance();
		assertTrue(api.registerHudeeUser("1900000001", "123456"));
		assertEquals("123456", server.get().registrations.get("sinaminiblog::1900000001"));
		assertTrue(api.unregisterHudeeUser("1900000001"));
		assertTrue(server.get().registrations.isEmpty());
		assertFalse(api.unregisterHudeeUser("1900000001"));
		assertTrue(api.registerHudeeUser("1900000001", "123456"));
	}
}
