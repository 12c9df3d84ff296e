/*
 * Implemented by ImageManager callers that want the decoded bitmaps together with the request that
 * produced them.
 */
package com.minevel.Utilities;

import android.graphics.Bitmap;

/* Receives a loaded image instead of its view: the image (or its reflection) and the overlay image, if any */
public interface ImageReceivedInterface {
	void result(ImageManager.ImageRequest imgreq, Bitmap bmp, Bitmap second);
}
