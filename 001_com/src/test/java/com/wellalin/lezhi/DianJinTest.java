/*
 * Drives the DianJin download and image helpers inside a Robolectric activity, against the local
 * server that ServerRule starts for each test. The download tests read the static
 * AppDownloader.progressDialog right after starting a download, because that field is the only
 * handle they get on the dialog. The image test loads the same URL twice, the second time after
 * stopping the server, so the second load can only succeed from what the first one stored.
 */
package com.wellalin.lezhi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.nd.dianjin.utility.AppDownloader;
import com.nd.dianjin.utility.DownloadProgressDailog;
import com.nd.dianjin.utility.ImageLoader;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AppDownloader and ImageLoader (DianJin helpers) from their public calls, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class DianJinTest {
	@Rule public final ServerRule server = new ServerRule();
	private Activity activity;

	@Before
	public void setUp() {
		// setup() runs the activity through create, start and resume, so the downloader has a
		// shown activity to put its dialog on.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void appDownloaderSavesTheFileWithProgressThenOpensTheInstaller() throws Exception {
		new AppDownloader(activity, "reader.apk").execute("http://localhost/files/reader.apk");
		final DownloadProgressDailog dialog = AppDownloader.progressDialog;
		assertTrue(dialog.isShowing());
		// The dialog closing is taken as the end of the download. At that point max and progress
		// must both equal the served length: a 2048-byte file gives max 2048 and progress 2048.
		Host.waitFor(() -> !dialog.isShowing());
		byte[] served = server.get().files.get("reader.apk");
		assertEquals(served.length, dialog.getMax());
		assertEquals(served.length, dialog.getProgress());
		File file = new File(Environment.getExternalStorageDirectory(), "dianjin/reader.apk");
		// Comparing the bytes proves the whole file was written to dianjin/ on external storage,
		// not just that it has the right length.
		assertArrayEquals(served, Files.readAllBytes(file.toPath()));
		// getNextStartedActivity returns null if nothing was started, so reaching the checks below
		// means the installer intent was sent.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void cancelledDownloadOpensNoInstaller() throws Exception {
		final Runnable[] work = new Runnable[1];
		// The executor only stores the task and never runs it, so the cancel click below lands
		// before any byte is fetched.
		new AppDownloader(activity, "reader.apk").executeOnExecutor(r -> work[0] = r, "http://localhost/files/reader.apk");
		AppDownloader.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The stored task runs on its own thread and is joined. The main looper is then idled so
		// that anything posted back to the UI thread is delivered before the asserts.
		Thread download = new Thread(work[0]);
		download.start();
		download.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AppDownloader.progressDialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void imageLoaderShowsTheImageThroughItsCache() throws Exception {
		String url = "http://localhost/images/offer1.png";
		final ImageView image = new ImageView(activity);
		new ImageLoader(activity).load(url, image, null);
		Host.waitFor(() -> image.getDrawable() != null);
		assertArrayEquals(Host.fetch(url), shown(image));

		// From the cache, at once, with the server gone.
		server.stop();
		ImageView cached = new ImageView(activity);
		new ImageLoader(activity).load(url, cached, null);
		// There is no wait here, so the drawable must already be set when load returns, which only
		// a cache hit can do.
		assertNotNull(cached.getDrawable());
	}

	/** The file the shown bitmap was decoded from. */
	private static byte[] shown(ImageView view) throws Exception {
		// Robolectric's shadow bitmap records the path it was decoded from, so reading that file
		// gives the bytes the view shows.
		return Files.readAllBytes(Paths.get(shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath()));
	}
}
