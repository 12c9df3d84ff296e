/*
 * Finds and decodes bitmaps, searching the app's internal "IgniteImages" folder, locale-prefixed
 * and default assets, a disk cache and finally HTTP, and helps draw them into image views. Each
 * lookup first tries a name with "@2x" on high-resolution phones or "@ipad" on tablets, as decided
 * by hasRetina and GlobalSettings.deviceIsTablet, then the plain name. imageNamed chains getLocal,
 * getCache and getOnline; getLocal and its helpers rewrite imgreq.url in place and restore it, so
 * the request object is shared, mutable state during a lookup. Decoders use a bounds-only pass to
 * pick inSampleSize from calculateInSampleSize or calculateInSampleRatio before the real decode.
 */
package com.minevel.Utilities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DiskCache.DiskLruImageCache;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ImageManager.ImageRequest;
import com.makeramen.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtilities {

	public static boolean checkIfImageLocalOrCache(String url)
	{
		boolean result = false;
		
		if(!url.startsWith("http") && !url.endsWith("_slice_tl"))
		{
			result = true;
		} else {

			result = checkIfImageIsInCache(url);
		}
			
		return result;
	}
	
	public static boolean checkIfImageIsInCache(String url) {		
		return DiskLruImageCache.getInstance().containsBitmap(url);
	}
	
	/**
	 * Checks the internal files folder, then the locale folder in assets, then the asset root; the
	 * first hit stops the search.
	 */
	public static boolean checkIfImageLocal(String url) {
		
		boolean result = checkIfImageLocalIgnite(url);
		
		if(!result && CoreGlobalSettings.getLocale() != null) { //checking localized resources
			result = checkIfImageAssetsWithBaseUrl(CoreGlobalSettings.getLocale() + "/", url);
		}
		
		if(!result) { //checking in the default assets folder
			
			result = checkIfImageAssetsWithBaseUrl("", url);
		}						
		
		return result;
	}

	public static boolean checkIfImageLocalIgnite(String url) {

		boolean result = false;
		
		if (hasRetina() && !GlobalSettings.deviceIsTablet){
			result = new File(localBaseUrl + url + "@2x").exists();
		} else if (GlobalSettings.deviceIsTablet) {
			result = new File(localBaseUrl + url + "@ipad").exists();
		}

		if (!result) {
			result = new File(localBaseUrl + url).exists();
		}

		return result;
	}
	
	/**
	 * Existence is judged by whether AssetManager.open succeeds; any exception counts as missing.
	 * The variant name is tried first, then the plain name, and every opened stream is closed
	 * before returning.
	 */
	public static boolean checkIfImageAssetsWithBaseUrl(String baseUrl, String url) {
		boolean result = false;
		
		InputStream ins = null;

		String composedUrl = baseUrl + url;
		
		if (hasRetina() && !GlobalSettings.deviceIsTablet){
			
			try {
				
				ins = ACoreServices.getContext().getAssets().open(composedUrl + "@2x");
								
				if (ins != null) {
					result = true;
				}
			} catch(Exception e) {
				
			}
			
		} else if (GlobalSettings.deviceIsTablet) {
			
			try {
				ins = ACoreServices.getContext().getAssets().open(composedUrl + "@ipad");
				
				if (ins != null) {
					result = true;
				}
			} catch(Exception e) {
				
			}
		}
		
		// Closes the variant stream so the variable can be reused for the plain-name open below.
		if (ins != null) {
			try {
				ins.close();
				ins = null;
			} catch(Exception e) {
				ins = null;
			}
		}

		if (result == false) {

			try {
				ins = ACoreServices.getContext().getAssets().open(composedUrl);
				
				if (ins != null) {

					result = true;
				}
			} catch(Exception e) {

				result = false;
			}
		}
		
		if (ins != null) {
			try {
				ins.close();
			} catch(Exception e) {
				
			}
		}
		
		return result;
	}

	/**
	 * Inner, non-static task, so creating it needs an ImageUtilities instance; only params[0] is
	 * looked up and any further requests passed to execute are ignored.
	 */
	public class imageNamed extends AsyncTask<ImageRequest, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(ImageRequest ... params) {
			return ImageUtilities.imageNamed(params[0]);
		}
	}

	/**
	 * Returns the first hit in order local, cache, online, or null when all three fail.
	 */
	public static Bitmap imageNamed(ImageRequest imgreq) {
		
		Bitmap image = getLocal(imgreq);
	
		
		//CHECK LOCAL NOW CACHE AND ONLINE
		if (image == null) {
			
			image = getCache(imgreq);
										
			if (image == null) {
				image = getOnline(imgreq);
			}
		}

		return image;
	}

	/**
	 * checkLocation 1 restricts the search to local storage and the cache; any other value goes
	 * straight to getOnline, which still consults the cache inside getBitmap.
	 */
	public static Bitmap imageNamedWithCheck(ImageRequest imgreq) {
		
		Bitmap image = null;
		
		if(imgreq.checkLocation == 1)
		{
			image = getLocal(imgreq);
			
			//CHECK CACHE IF NOT FOUND LOCALLY
			if (image == null) {
								
				image = getCache(imgreq);
			}
		} else {
						
			image = getOnline(imgreq);
		}

		return image;
	}

	
	/**
	 * An OutOfMemoryError while reading from the cache yields null instead of propagating.
	 */
	public static Bitmap getCache(String url) {

		Bitmap bmp = null;
		boolean ran = true;

		try {

			bmp = DiskLruImageCache.getInstance().getBitmap(url);

		} catch (OutOfMemoryError exMemo) {

			if (ran == true && bmp != null) {
				
				bmp.recycle();				
				bmp = null;
			}

		}

		return bmp;
	}
	
	/**
	 * Same as the String form but hands the whole request to the cache, keyed and sized as the
	 * cache decides.
	 */
	public static Bitmap getCache(ImageRequest imgreq) {

		Bitmap bmp = null;
		boolean ran = true;

		try {

			bmp = DiskLruImageCache.getInstance().getBitmap(imgreq);

		} catch (OutOfMemoryError exMemo) {

			if (ran == true && bmp != null) {
				
				bmp.recycle();				
				bmp = null;
			}

		}

		return bmp;
	}
	
	/**
	 * Null bitmaps are silently ignored.
	 */
	public static void insertImage(String url, Bitmap bitmap) {
		
		if(bitmap != null)
		{
			DiskLruImageCache.getInstance().putBitmap(url, bitmap);
		}
		

	}
	
	/**
	 * Decodes the whole stream at full size with no sampling; the caller keeps ownership of the
	 * stream, which is not closed here. The SoftReference may wrap null when decoding fails.
	 */
	public static SoftReference<Bitmap> getBitmapFromInputStream(InputStream istr) {

		Bitmap bmp = null;
		BitmapFactory.Options bfOptions = null;
		boolean ran = true;

		try {


			bfOptions = new BitmapFactory.Options();
			bfOptions.inDither = false;
			// inPurgeable and inInputShareable are ignored by newer platform versions; inDither
			// false keeps colours as decoded.
			bfOptions.inPurgeable = true;
			bfOptions.inInputShareable = true;
			bfOptions.inTempStorage = new byte[BUFFER_SIZE];

			try {
				bmp = BitmapFactory.decodeStream(istr, null, bfOptions);
			} catch (OutOfMemoryError exMemo) {
				if (ran == true && bmp != null) {
					
					bmp.recycle();					
					bmp = null;
				}
			} 

		} catch (Exception e) {
			DebugClass.Log("CheckIfImageLocal Exception: " + e.toString());
			if (ran == true && bmp != null) {
				
				bmp.recycle();				
				bmp = null;
			}
		}

		return new SoftReference<Bitmap>(bmp);
	}

	/**
	 * 16 * 1024 = 16384 bytes of scratch space given to the decoder as inTempStorage.
	 */
	private static final int BUFFER_SIZE = 16 * 1024;

	/**
	 * Makes skip(n) move forward n bytes unless the stream ends, instead of stopping at the first
	 * short skip of the wrapped stream.
	 */
	public static class FlushedInputStream extends FilterInputStream {
	    public FlushedInputStream(InputStream inputStream) {
	        super(inputStream);
	    }

	    @Override
	    public long skip(long n) throws IOException {
	        long totalBytesSkipped = 0L;
	        while (totalBytesSkipped < n) {
	            long bytesSkipped = in.skip(n - totalBytesSkipped);
	            // A zero skip is not taken as end of stream: one byte is read to make progress,
	            // and only a -1 read stops the loop. Example: n=10, inner skips 4, then 0, so
	            // read() consumes one byte and the total reaches 5 before looping again.
	            if (bytesSkipped == 0L) {
	                  int byteValue = read();
	                  if (byteValue < 0) {
	                      break;
	                  } else {
	                      bytesSkipped = 1;
	                  }
	            }
	            totalBytesSkipped += bytesSkipped;
	        }
	        return totalBytesSkipped;
	    }
	}

	/**
	 * Tries the suffixed URL for this device, then the plain URL; null when both fail.
	 */
	public static Bitmap getOnline(ImageRequest imgreq) {

		Bitmap image = null;
		
		//CHECK BASED ON SCREEN RESOLUTION AND DEVICE
		if (hasRetina() && !GlobalSettings.deviceIsTablet){

			image = getBitmap(imgreq, "@2x");
		
		} else if (GlobalSettings.deviceIsTablet) {
			
			image = getBitmap(imgreq, "@ipad");
		
		}

		//FALL BACK TO THE UNSUFFIXED IMAGE
		if (image == null) {

			image = getBitmap(imgreq);

			if (image == null) {
				
				image = null;
			}
		}
		
		return image;
	}
	
	/**
	 * Files folder first, then locale assets, then default assets; imgreq.url holds the caller's
	 * value again on return.
	 */
	public static Bitmap getLocal(ImageRequest imgreq) {
		
		Bitmap image = null;
		
		String originalUrl = imgreq.url;
		
			// Existence is checked first so a decode is only attempted when the file is there.
			if (checkIfImageLocalIgnite(imgreq.url)) {				
			
				image = getIgniteImage(imgreq);
			}
		
		// The locale must be non-null and non-empty here, giving asset paths such as "<locale>/" +
		// url.
		if(image == null && CoreGlobalSettings.getLocale() != null && !CoreGlobalSettings.getLocale().equals("") && checkIfImageAssetsWithBaseUrl(CoreGlobalSettings.getLocale() + "/", imgreq.url)) { //checking localized resources
				
			image = getAssetsWithBaseUrl(CoreGlobalSettings.getLocale() + "/", imgreq);			
		}
				
		// Undoes the rewrite left by getIgniteImage (full file path) and getAssetsWithBaseUrl
		// (locale prefix) before the next lookup.
		imgreq.url = originalUrl;
		
		if(image == null) { //checking in the default assets folder
		
			// The full existence check runs again, so a hit in the files folder or locale assets
			// also leads to a decode attempt from the asset root.
			if (checkIfImageLocal(imgreq.url)) {				
				
				image = getAssetsWithBaseUrl("", imgreq);
			}
		}
		
		return image;
	}
	
	/**
	 * Turns imgreq.url into an absolute path under localBaseUrl, tries the device variant, then
	 * the plain file; the request is left holding the absolute plain path, which getLocal
	 * restores.
	 */
	public static Bitmap getIgniteImage(ImageRequest imgreq) {

		Bitmap image = null;
		
		String originalUrl = localBaseUrl + imgreq.url;
		
		if (hasRetina() && !GlobalSettings.deviceIsTablet){
			imgreq.url = originalUrl + "@2x";
			image = getBitmapFromFiles(imgreq);

		} else if (GlobalSettings.deviceIsTablet) {
			imgreq.url = originalUrl + "@ipad";
			image = getBitmapFromFiles(imgreq);

		}
		
		imgreq.url = originalUrl;
		
		if (image == null) {
			image = getBitmapFromFiles(imgreq);
		}
		
		return image;
	}
	
	/**
	 * Same pattern as getIgniteImage against the asset manager; the request is left holding
	 * baseUrl + url.
	 */
	public static Bitmap getAssetsWithBaseUrl(String baseUrl, ImageRequest imgreq) {

		Bitmap image = null;
		
		String originalUrl = baseUrl + imgreq.url;
		
		if (hasRetina() && !GlobalSettings.deviceIsTablet){
			imgreq.url = originalUrl + "@2x";
			image = getBitmapFromAssets(imgreq);

		} else if (GlobalSettings.deviceIsTablet) {
			imgreq.url = originalUrl + "@ipad";
			image = getBitmapFromAssets(imgreq);

		}
		
		imgreq.url = originalUrl;
		
		if (image == null) {
			image = getBitmapFromAssets(imgreq);
		}
		
		return image;
	}
	
	/**
	 * Joined to the name with no separator, so the files-dir string must end in one; computed once
	 * when the class loads.
	 */
	private static final String localBaseUrl = CoreGlobalSettings.getIntFilesDir() + "IgniteImages/";
	
	
	/**
	 * Decodes the file at full size with default options; the SoftReference may wrap null.
	 */
	public static SoftReference<Bitmap> getPickedImage(String url) {

		Bitmap bmp = null;
		boolean ran = true;

		try {
			bmp = BitmapFactory.decodeFile(url);

		} catch (OutOfMemoryError exMemo) {

			if (ran == true && bmp != null) {
				
				bmp.recycle();				
				bmp = null;
			}

		}

		return new SoftReference<Bitmap>(bmp);
	}

	public static Bitmap getBitmap(final ImageRequest imgreq) {
		return getBitmap(imgreq, "");
	}
	
	/**
	 * The cache is checked under the unsuffixed URL. When the unsuffixed URL is not cached, the
	 * cache's putBitmap(url, suffix) is tried and its boolean result decides whether the bitmap is
	 * read from the cache or fetched over HTTP here.
	 */
	public static Bitmap getBitmap(final ImageRequest imgreq, String sufix) {		

		Bitmap bmp = null;
		boolean ran = true;

		boolean inCache = checkIfImageIsInCache(imgreq.url);

		if (inCache == false) {
			inCache = DiskLruImageCache.getInstance().putBitmap(imgreq.url, sufix);
		}
		
		if (inCache) {
			// The suffix plays no further part on this branch; the cache is read by request.
			bmp = DiskLruImageCache.getInstance().getBitmap(imgreq);
		} else {
			try {
				URL imageUrl;

				// Only spaces are escaped. Example: "a b.png" with "@2x" becomes "a%20b.png@2x".
				imageUrl = new URL((imgreq.url + sufix).replace(" ", "%20"));
				BitmapFactory.Options bfOptions = null;
				int w = imgreq.width;
				int h = imgreq.height;

				HttpURLConnection probeConn = (HttpURLConnection) imageUrl.openConnection();
				probeConn.setDoInput(true);
				// Every connection here uses a 5 second connect timeout and a 20 second read
				// timeout.
				probeConn.setConnectTimeout(5000);
				probeConn.setReadTimeout(20000);
				probeConn.connect();
				// Opening the stream on a throwaway connection makes an HTTP error throw here,
				// before any decoding is attempted; it is closed at once to free the connection.
				probeConn.getInputStream().close();

				// screenRatio takes precedence over a requested width and height; each bounds-only
				// decode uses its own connection because it consumes that stream.
				if (imgreq.screenRatio) {

					bfOptions = new BitmapFactory.Options();
					bfOptions.inJustDecodeBounds = true;
					HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
					conn.setDoInput(true);
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(20000);
					conn.connect();
					InputStream is = conn.getInputStream();

					BitmapFactory.decodeStream(is, null, bfOptions);
					is.close();
					
					// Only outWidth and outHeight are filled by the bounds pass; clearing
					// inJustDecodeBounds makes the next decode produce pixels.
					bfOptions.inSampleSize = calculateInSampleRatio(bfOptions);
					bfOptions.inJustDecodeBounds = false;

				} else if (w > 0 && h > 0) {

					bfOptions = new BitmapFactory.Options();
					bfOptions.inJustDecodeBounds = true;

					HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
					conn.setDoInput(true);
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(20000);
					conn.connect();
					InputStream is = conn.getInputStream();

					BitmapFactory.decodeStream(is, null, bfOptions);
					is.close();

					bfOptions.inSampleSize = calculateInSampleSize(bfOptions, w, h);
					bfOptions.inJustDecodeBounds = false;
				}

				// The real download; with sampling this is the third request for the same URL.
				HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
				conn.setDoInput(true);
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(20000);
				conn.connect();

				InputStream is = conn.getInputStream();

				// Still null when neither sampling branch ran, meaning a full-size decode.
				if (bfOptions == null) {
					bfOptions = new BitmapFactory.Options();
				}

				bfOptions.inDither = false;
				bfOptions.inPurgeable = true;
				bfOptions.inInputShareable = true;
				bfOptions.inTempStorage = new byte[BUFFER_SIZE];

				try {
					bmp = BitmapFactory.decodeStream(is, null, bfOptions);
				} catch (OutOfMemoryError exMemo) {
					if (ran == true && bmp != null) {
						
						bmp.recycle();						
						bmp = null;
					}
				} finally {

					if (is != null) {
						is.close();
					}
				}

			} catch (Exception ex) {
				
				// Any failure, including an HTTP error surfaced by the probe or a malformed URL,
				// is logged and gives null.
				DebugClass.Log("getBitmapOnline exception: " + ex.toString());
				
				if (bmp != null) {
					bmp.recycle();
					bmp = null;
				}
			}
		
		}

		return bmp;
	}
	
	/**
	 * imgreq.url must already be an absolute file path; decodeFile returns null for a missing or
	 * undecodable file rather than throwing.
	 */
	public static Bitmap getBitmapFromFiles(ImageRequest imgreq) {

		Bitmap bmp = null;
		BitmapFactory.Options bfOptions = null;
		boolean ran = true;

		int w = imgreq.width;
		int h = imgreq.height;

		bfOptions = new BitmapFactory.Options();

		if (imgreq.screenRatio) {

			bfOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgreq.url, bfOptions);

			bfOptions.inSampleSize = calculateInSampleRatio(bfOptions);

			bfOptions.inJustDecodeBounds = false;

		} else if (w > 0 && h > 0) {

			bfOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgreq.url, bfOptions);

			bfOptions.inSampleSize = calculateInSampleSize(bfOptions, w, h);

			bfOptions.inJustDecodeBounds = false;
		}
		
		bfOptions.inDither = false;
		bfOptions.inPurgeable = true;
		bfOptions.inInputShareable = true;
		bfOptions.inTempStorage = new byte[BUFFER_SIZE];
		
		try {

			bmp = BitmapFactory.decodeFile(imgreq.url, bfOptions);

		} catch (OutOfMemoryError exMemo) {

			if (ran == true && bmp != null) {
				
				bmp.recycle();					
				bmp = null;
			}
		}

		return bmp;
	}
	
	/**
	 * A missing asset makes open throw; the outer catch turns that and any other exception into
	 * null.
	 */
	public static Bitmap getBitmapFromAssets(ImageRequest imgreq) {

		Bitmap bmp = null;
		BitmapFactory.Options bfOptions = null;
		boolean ran = true;

		try {
			InputStream is = ACoreServices.getContext().getAssets().open(imgreq.url);
			bfOptions = new BitmapFactory.Options();
			
			int w = imgreq.width;
			int h = imgreq.height;           

			if (imgreq.screenRatio == true) {

				bfOptions.inJustDecodeBounds = true;
				
				BitmapFactory.decodeStream(is, null, bfOptions);
				
				bfOptions.inSampleSize = calculateInSampleRatio(bfOptions);
				bfOptions.inJustDecodeBounds = false;

			} else if (w > 0 && h > 0) {
				
				bfOptions.inJustDecodeBounds = true;

				BitmapFactory.decodeStream(is, null, bfOptions);
				bfOptions.inSampleSize = calculateInSampleSize(bfOptions, w, h);

				bfOptions.inJustDecodeBounds = false;
			} 
			
			// A bounds-only decode consumes the stream, so the real decode needs a fresh one.
			if (imgreq.screenRatio || (w > 0 && h > 0)) {
				is.close();
				is = ACoreServices.getContext().getAssets().open(imgreq.url);
			}
			
			bfOptions.inDither = false;
			bfOptions.inPurgeable = true;
			bfOptions.inInputShareable = true;
			bfOptions.inTempStorage = new byte[BUFFER_SIZE];

			try {

				bmp = BitmapFactory.decodeStream(is, null, bfOptions);

			} catch (OutOfMemoryError exMemo) {

				if (ran == true && bmp != null) {
					
					bmp.recycle();					
					bmp = null;
				}
			} finally {

				if (is != null) {
					is.close();
				}
			}

		} catch (Exception e) {

			if (ran == true && bmp != null) {
				
				bmp.recycle();				
				bmp = null;
			}
		}

		return bmp;
	}

	/**
	 * Doubles the factor while halving the image would keep at least one side at or above its
	 * target. Example: 4000x3000 with target 500x500 gives 2, 4, then 8, decoding about 500x375.
	 * Callers here pass targets above zero; if the bounds pass failed, outWidth and outHeight are
	 * -1 and the result stays 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		
	    final int height = options.outHeight;
	    final int width = options.outWidth;

	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	    	int wid = width;
	    	int hei = height;

	        while ((wid / 2) >= reqWidth
	                || (hei / 2) >= reqHeight) {
	        	
	        	wid /= 2;
	        	hei /= 2;

	            inSampleSize *= 2;
	        }
	    }

	    if (inSampleSize < 1) {
	        inSampleSize = 1;
	    }

	    return inSampleSize;
	}

	/**
	 * Picks a factor from a reference screen: images wider than tall compare their height to 1024
	 * (tablet), 960 (high resolution) or 480, scaled by the longer side of the main screen; other
	 * images compare their width to 768, 640 or 320, scaled by the shorter side.
	 */
	public static int calculateInSampleRatio(BitmapFactory.Options options) {

        final int height = options.outHeight;
        final int width = options.outWidth;

        float newSize;

        int inSampleSize = 1;

        if (width > height) {

            int originalScreenHeight;

            if (GlobalSettings.deviceIsTablet) {

                originalScreenHeight = 1024;

            } else {

                if (hasRetina()) {

                    originalScreenHeight = 960;
                } else {

                    originalScreenHeight = 480;
                }
            }


            // The right side is all int arithmetic, so newSize is truncated before becoming a
            // float. Example: 800x480 image on a 240x320 low-resolution phone gives newSize
            // 480*320/480 = 320, and round(480/320.0) = round(1.5) = 2.
            newSize = height * (GlobalSettings.mainWidth < GlobalSettings.mainHeight ? GlobalSettings.mainHeight : GlobalSettings.mainWidth) / originalScreenHeight;

            inSampleSize = Math.round(height / newSize);
        } else {

            int originalScreenWidth;

            if (GlobalSettings.deviceIsTablet) {

                originalScreenWidth = 768;

            } else {

                if (hasRetina()) {

                    originalScreenWidth = 640;
                } else {

                    originalScreenWidth = 320;
                }
            }

            newSize = width * (GlobalSettings.mainWidth < GlobalSettings.mainHeight ? GlobalSettings.mainWidth : GlobalSettings.mainHeight) / originalScreenWidth;

            inSampleSize = Math.round(width / newSize);
        }

        if (inSampleSize < 1) {
            inSampleSize = 1;
        }

        return inSampleSize;
    }

    /**
     * Rewrites outWidth and outHeight in place to fit size while keeping the aspect ratio, and
     * returns the same object; inSampleSize is untouched. Example: 1000x500 with size 200 gives
     * 200x100; 150x300 with size 200 gives 100x200, so an image no wider than size is scaled to
     * that height, even upward.
     */
    public static BitmapFactory.Options calculateInSampleRatioSize(BitmapFactory.Options options, int size) {

        final float height = options.outHeight;
        final float width = options.outWidth;

        if (width > size) {
            options.outWidth = size;
            options.outHeight = (int) ((height / width) * options.outWidth);
        } else {
            options.outHeight = size;
            options.outWidth = (int) ((width / height) * options.outHeight);
        }

        return options;
    }

    /**
     * Null in, null out; otherwise lossless PNG bytes, where the quality value 100 has no effect
     * for PNG.
     */
    @SuppressLint("NewApi")
	public static byte[] convertBitmaptoBlob(Bitmap bmp) {
		
		byte[]blob = null;
		
		if (bmp != null) {
			
	        ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        
	        // setHasAlpha exists from API 12, which is why the version must exceed HONEYCOMB (11);
	        // it changes the caller's bitmap.
	        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
	        	bmp.setHasAlpha(true);
	        }
	        
	        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
	        blob = stream.toByteArray();
        }
        
        return blob;
	}

	/**
	 * True when the main screen is at least 480x800 in either orientation. Example: 720x1280 and
	 * 800x480 give true, 320x480 gives false.
	 */
	public static boolean hasRetina() {
		
		if (GlobalSettings.mainWidth >= 480 &&
				GlobalSettings.mainHeight >= 800) {
			
			return true;
			
		} else if (GlobalSettings.mainWidth >= 800 &&
				GlobalSettings.mainHeight >= 480) {
			
			return true;
			
		} else {
			
			return false;
		}
	}
	
	/**
	 * Filtering is on, giving smoother results when the size changes.
	 */
	public static Bitmap scaledBitmap(Bitmap src, int dstWidth, int dstHeight) {
		
		return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
	}

	/**
	 * Draws the nine cached slices of a cap-stretched image at the given size: the corners keep
	 * their size, the edges and the centre are stretched. Null when the slices or the size are missing.
	 */
	public static Bitmap stretchedSlices(String url, int width, int height) {
		Bitmap tl = getCache(url + "_slice_tl"), br = getCache(url + "_slice_br");
		if (tl == null || br == null || width <= 0 || height <= 0)
			return null;
		// Column and row edges come from the top-left and bottom-right slice sizes only. Example:
		// width 100, tl 10 wide, br 12 wide gives xs {0, 10, 88, 100}, so slice i fills column i %
		// 3 and row i / 3 and "cc" spans x 10 to 88.
		int[] xs = { 0, tl.getWidth(), width - br.getWidth(), width }, ys = { 0, tl.getHeight(), height - br.getHeight(), height };
		String[] slices = { "tl", "tc", "tr", "cl", "cc", "cr", "bl", "bc", "br" };
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		for (int i = 0; i < 9; i++) {
			Bitmap slice = getCache(url + "_slice_" + slices[i]);
			// A missing slice is skipped and leaves that cell transparent.
			if (slice != null)
				canvas.drawBitmap(slice, null, new Rect(xs[i % 3], ys[i / 3], xs[i % 3 + 1], ys[i / 3 + 1]), new Paint(Paint.FILTER_BITMAP_FLAG));
		}
		return output;
	}

	/**
	 * Maps a short code to a scale type or a translate-only matrix; an unknown code leaves the
	 * view's scale type unchanged. Frame size comes from the layout params, not the measured size,
	 * so it must be a fixed pixel size for the offsets to line up.
	 */
	public static void setContentMode(String contentMode, RoundedImageView cont, int bitmapWidth, int bitmapHeight) {

		int frameWidth = cont.getLayoutParams().width;
		int frameHeight = cont.getLayoutParams().height;
		
        if (contentMode.equals("stf")) {
        	
        	cont.setScaleType(ImageView.ScaleType.FIT_XY);
            
        } else if (contentMode.equals("aft")) {
        	
        	cont.setScaleType(ImageView.ScaleType.FIT_CENTER);
            
        } else if (contentMode.equals("afl")) {
            
        	cont.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	
        } else if (contentMode.equals("t")) {
        	
        	cont.setScaleType(ImageView.ScaleType.MATRIX);
        	
        	Matrix matrix = new Matrix();
        	matrix.setScale(1.0f, 1.0f);

        	// Centring is clamped at zero. Example: frame 300 and bitmap 200 give x 50; a 400
        	// bitmap gives 0, so a wider image is left-aligned.
        	matrix.postTranslate(Math.max(0, (frameWidth - bitmapWidth) * 0.5f), 0.0f);
        	
        	cont.setImageMatrix(matrix);
            
        } else if (contentMode.equals("b")) {
        	
    		cont.setScaleType(ImageView.ScaleType.MATRIX);
        	
        	Matrix matrix = new Matrix();
        	matrix.setScale(1.0f, 1.0f);

        	matrix.postTranslate(Math.max(0, (frameWidth - bitmapWidth) * 0.5f), Math.max(0, frameHeight - bitmapHeight));
        	
        	cont.setImageMatrix(matrix);
            
        } else if (contentMode.equals("l")) {
        	
    		cont.setScaleType(ImageView.ScaleType.MATRIX);
        	
        	Matrix matrix = new Matrix();
        	matrix.setScale(1.0f, 1.0f);

        	matrix.postTranslate(0, Math.max(0, (frameHeight - bitmapHeight) * 0.5f));
        	
        	cont.setImageMatrix(matrix);
            
        } else if (contentMode.equals("r")) {
        	
			cont.setScaleType(ImageView.ScaleType.MATRIX);
        	
        	Matrix matrix = new Matrix();
        	matrix.setScale(1.0f, 1.0f);

        	// This offset is not clamped: frame 300 with bitmap 400 gives -100, showing the right
        	// part of the image.
        	matrix.postTranslate(frameWidth - bitmapWidth, Math.max(0, (frameHeight - bitmapHeight) * 0.5f));
        	
        	cont.setImageMatrix(matrix);
            
        } else if (contentMode.equals("tl")) {
        	
        	cont.setScaleType(ImageView.ScaleType.MATRIX);
        	Matrix matrix = new Matrix();
        	matrix.setScale(1.0f, 1.0f);
        	
        	matrix.postTranslate(0, 0);
        	
        	cont.setImageMatrix(matrix);
            
        } else if (contentMode.equals("tr")) {
        	
        	cont.setScaleType(ImageView.ScaleType.MATRIX);
        	
        	Matrix matrix = new Matrix();
        	matrix.setScale(1.0f, 1.0f);
        	
        	matrix.postTranslate(frameWidth - bitmapWidth, 0);
        	
        	cont.setImageMatrix(matrix);
            
        } else if (contentMode.equals("bl")) {
        	
        	cont.setScaleType(ImageView.ScaleType.MATRIX);
        	
        	Matrix matrix = new Matrix();
        	matrix.setScale(1.0f, 1.0f);
        	
        	matrix.postTranslate(0, frameHeight - bitmapHeight);
        	
        	cont.setImageMatrix(matrix);

        } else if (contentMode.equals("br")) {
        	
        	cont.setScaleType(ImageView.ScaleType.MATRIX);
        	
        	Matrix matrix = new Matrix();
        	matrix.setScale(1.0f, 1.0f);
        	
        	matrix.postTranslate(frameWidth - bitmapWidth, frameHeight - bitmapHeight);

        	cont.setImageMatrix(matrix);
            
        } else if (contentMode.equals("c")) {
        	
        	// CENTER keeps the bitmap at its own size, centred and cropped if larger.
        	cont.setScaleType(ImageView.ScaleType.CENTER);
        }
    }

	/**
	 * Returns a new ARGB_8888 bitmap of the same size, clipped to a rounded rectangle with radius
	 * roundPixels; the source bitmap is left as it was.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, final int roundPixels) {
		
		final int bw = bitmap.getWidth();
		final int bh = bitmap.getHeight(); 
		
		final Bitmap output = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);

		final Path path = new Path();
		path.addRoundRect(new RectF(0, 0, bw, bh), roundPixels, roundPixels, Path.Direction.CW);
		
		final Paint paint = new Paint();
		paint.setAntiAlias(true);        
	    paint.setDither(true);
	    paint.setFilterBitmap(true);
	    
		canvas.clipPath(path);
		
		canvas.drawBitmap(bitmap, new Rect(0, 0, bw, bh), new Rect(0, 0, bw, bh), paint);
		
		return output;
	}
}
