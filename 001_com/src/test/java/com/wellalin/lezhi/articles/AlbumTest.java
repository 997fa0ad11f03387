/*
 * Opens AlbumActivity the way the reader does, with the tapped picture's url in "path" and all of
 * the page's pictures in "paths". The local server serves them over a network reported as Wi-Fi.
 * The test reads the "i/n" counter, the private mZoomState through reflection, and files under
 * FileHelper's download folder. From these it checks zoom, wrap-around paging, that save refuses a
 * picture still loading, the reload of an already loaded picture, and a path that is not among the
 * pictures.
 */
package com.wellalin.lezhi.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.wellalin.lezhi.activity.AlbumActivity;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.ui.ZoomState;
import com.wellalin.lezhi.utils.FileHelper;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The album as the reader's picture tap opens it (path and the page's pictures). */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
	/**
	 * The order matters: [0] is the start picture, [1] is the one finally saved, and [2] is the
	 * last, reached by going back from the first.
	 */
	private static final String[] PICTURES = { "http://localhost/images/chip.png",
			"http://localhost/images/stadium.png", "http://localhost/images/cover2.png" };

	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void albumShowsZoomsPagesAndSavesThePictures() {
		// The reported connection is set to Wi-Fi before the album starts loading its picture.
		Host.setNetwork(ConnectivityManager.TYPE_WIFI);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class)
				.putExtra("path", PICTURES[0]).putExtra("paths", PICTURES);
		final AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
		// The large progress view is hidden once the first picture has loaded.
		Host.waitFor(() -> album.findViewById(R.id.progress_large).getVisibility() == View.GONE);
		TextView count = (TextView) album.findViewById(R.id.tv_count);
		// "path" is PICTURES[0], so the counter reads 1 of 3.
		assertEquals("1/3", count.getText().toString());

		((ZoomControls) album.findViewById(R.id.zoomCtrl)).getChildAt(1).performClick(); // zoom in
		// One zoom-in step takes the zoom from 1 to 1.25, and the tolerance absorbs float
		// rounding.
		assertEquals(1.25f, ((ZoomState) ReflectionHelpers.getField(album, "mZoomState")).getZoom(), 0.001f);

		album.findViewById(R.id.ib_previous).performClick(); // from the first to the last
		assertEquals("3/3", count.getText().toString());
		// while the new picture loads, save refuses (and keeps no other picture under its name)
		album.findViewById(R.id.album_save_button).performClick();
		assertEquals(album.getString(R.string.save_image_loading), ShadowToast.getTextOfLatestToast());
		// The check is for PICTURES[2], the picture that was still loading, under the name save
		// would have given it.
		assertFalse(new File(FileHelper.getSDROOT() + "download/" + FileHelper.getSavedFileName(PICTURES[2]) + ".jpg").exists());
		// next wraps 3 to 1, then goes 1 to 2.
		album.findViewById(R.id.ib_next).performClick();
		album.findViewById(R.id.ib_next).performClick();
		assertEquals("2/3", count.getText().toString());
		// Once the new picture has loaded, the zoom is back at 1, so the earlier 1.25 does not
		// carry over.
		Host.waitFor(() -> ((ZoomState) ReflectionHelpers.getField(album, "mZoomState")).getZoom() == 1f);

		album.findViewById(R.id.album_save_button).performClick();
		String name = FileHelper.getSavedFileName(PICTURES[1]) + ".jpg";
		// The file is named from PICTURES[1], the picture shown now, with a .jpg suffix.
		assertTrue(new File(FileHelper.getSDROOT() + "download/" + name).exists());

		// a picture already loaded shows again at once
		final AlbumActivity again = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
		Host.waitFor(() -> again.findViewById(R.id.progress_large).getVisibility() == View.GONE);

		// a path that is not among the pictures shows none, and zoom does nothing
		Intent other = new Intent(intent).putExtra("path", "http://localhost/images/other.png");
		AlbumActivity none = Robolectric.buildActivity(AlbumActivity.class, other).setup().get();
		// No index is found, so the counter reads 0 of 0. The two zoom taps below must not throw
		// with no picture.
		assertEquals("0/0", ((TextView) none.findViewById(R.id.tv_count)).getText().toString());
		((ZoomControls) none.findViewById(R.id.zoomCtrl)).getChildAt(1).performClick();
		((ZoomControls) none.findViewById(R.id.zoomCtrl)).getChildAt(0).performClick();
	}
}
