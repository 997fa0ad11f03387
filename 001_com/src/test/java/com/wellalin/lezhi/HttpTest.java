/*
 * Sends requests through Http.getResponse and an authenticated post through Initializer, both
 * against the local server. Each loop runs exactly two failing requests, which matches the two
 * connections allowed per host. If either failure kept its connection, the request that follows
 * would find none free and stall.
 */
package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.wellalin.lezhi.business.Initializer;
import com.wellalin.lezhi.business.LoginBLL;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.http.Http;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shared client all the app's requests go through keeps two connections a host: an image that is
 * missing (404) or a post refused as signed out (401) gives its connection back, so the next requests
 * still go out.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void errorAnswersGiveTheirConnectionBack() throws Exception {
		for (int i = 0; i < 2; i++) {
			// A 404 comes back as null rather than as a stream.
			assertNull(Http.getResponse("http://localhost/missing.png", null, false, 1024 * 1024));
		}
		InputStream image = Http.getResponse("http://localhost/images/offer1.png", null, false, 1024 * 1024);
		assertNotNull(image);
		image.close();

		Context app = RuntimeEnvironment.getApplication();
		Initializer init = new Initializer(app);
		for (int i = 0; i < 2; i++) {
			// Signed out, the post returns an empty list. It runs twice for the same
			// connection-count reason as the loop above.
			assertTrue(init.batchMarkAsRead(Arrays.asList(101L), app).isEmpty());
		}
		LoginBLL.Instance().TryLogIn("alice", "alice123");
		// Once signed in, the same id comes back in the list of marked ids.
		assertEquals(Arrays.asList(101L), init.batchMarkAsRead(Arrays.asList(101L), app));
	}
}
