// Stand-in for a helper of the DianJin SDK (not served): the stream that ImageLoader.downloadBitmap reads
// an image through, byte by byte.
package com.nd.dianjin.utility;

import java.io.FilterInputStream;
import java.io.InputStream;

class ImageInputStream extends FilterInputStream {

	ImageInputStream(InputStream in) {
		super(in);
	}
}
