/*
 * Keeps images in a size-bounded least-recently-used store under the app's cache directory, with
 * each entry named by the SHA-1 hex digest of its URL or key. A lazily created single instance
 * wraps one DiskLruCache. Writes go through an editor that is committed only after the image data
 * is fully written and is aborted otherwise. Reads open a snapshot whose stream is decoded into a
 * Bitmap. Images enter either as an in-memory Bitmap re-encoded as PNG, or as the raw bytes
 * downloaded from a URL after a bounds-only check shows they decode. The cache methods catch their
 * own exceptions and report failure as null, false or no effect.
 */
package com.minevel.DiskCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public class DiskLruImageCache {
	/**
	 * Stays null if opening fails; every later cache call then throws inside its try block and
	 * yields null, false or nothing.
	 */
	private DiskLruCache mDiskCache;
	private static DiskLruImageCache instance = null;
    /**
     * DiskLruCache discards entries whose journal was written under a different app version, so
     * changing this empties the cache on the next open.
     */
    private static final int APP_VERSION = 1;
    /**
     * One value per entry, always written and read at index 0.
     */
    private static final int VALUE_COUNT = 1;
    private static final int BUFFER_SIZE = 8192;
    
    public static DiskLruImageCache getInstance() {
    	if(instance == null) {
    		// 20971520 bytes is 20 MiB (20*1024*1024), the total size past which the least
    		// recently used entries are evicted.
    		instance = new DiskLruImageCache(ACoreServices.getContext(), 20971520);
    	}
    	return instance;
    }
    
    private DiskLruImageCache(Context context, int maxsize) {
        try 
        {
            mDiskCache = DiskLruCache.open(context.getCacheDir(), APP_VERSION, VALUE_COUNT, maxsize);
        } 
        catch (Exception e) 
        {  
        }
    }

    /**
     * PNG is lossless, so the quality argument 100 has no effect; the compress result decides
     * whether the caller commits or aborts.
     */
    private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException, FileNotFoundException
    {
        OutputStream out = null;
        try 
        {
            out = new BufferedOutputStream(editor.newOutputStream(0), BUFFER_SIZE);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } 
        finally 
        {
            if (out != null) 
            {
                out.close();
            }
        }
    }

    public void putBitmap(String key, Bitmap data)
    {
    	DiskLruCache.Editor editor = null;
        try 
        {
        	// edit returns null while another editor is open on the same key, and in that case the
        	// bitmap is dropped without being written.
        	editor = mDiskCache.edit(convertToSHA(key));
            if (editor == null) 
            {
                return;
            }
            else 
            {
                if (writeBitmapToFile(data, editor)) 
                {
                    mDiskCache.flush();
                    editor.commit();
                } 
                else 
                {
                	editor.abort();
                }
            } 
        } 
        catch (Exception e) 
        {
        	// Aborting releases the entry, so a later edit of the same key can succeed instead of
        	// getting null.
        	if(editor != null)
        	{
        		try
        		{
        			editor.abort();
        		}
        		catch(Exception ex)
        		{}
        	}
        } 
    }
    
    /**
     * Returns true only when the URL yields an image with positive width and height and all its
     * bytes are copied. Any exception, network errors included, is swallowed and gives false once
     * the streams are closed.
     */
    private boolean writeBitmapToFile(String imageUrl, DiskLruCache.Editor editor) throws MalformedURLException, IOException
    {
    	// Only spaces are percent-encoded; every other character is used as given.
    	URL imgURL = new URL(imageUrl.replace(" ", "%20"));
        InputStream in = null;
        OutputStream out = null;
        try
        {
        	BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            // Bounds-only decoding reads the image header without allocating pixels, so a
            // non-image response is rejected before anything reaches the editor.
            bfOptions.inJustDecodeBounds = true;
        	HttpURLConnection connection;
        	
        	// First pass only checks that the URL points to a decodable image
        	connection = (HttpURLConnection) imgURL.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(20000);
            connection.connect();
            in = new ImageUtilities.FlushedInputStream(connection.getInputStream());
            BitmapFactory.decodeStream(in, null, bfOptions);
            
            // Setting in to null after closing keeps the finally block from closing this stream a
            // second time.
            in.close();
            in = null;

            if ( bfOptions.outHeight <= 0 || bfOptions.outWidth <= 0 ){
                return false;
            }else{
            	// A second request is needed because the bounds check used up the first stream.
            	// These bytes are stored unchanged, so the entry keeps the server's format instead
            	// of being re-encoded.
            	connection = (HttpURLConnection) imgURL.openConnection();
                connection.setDoInput(true);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(20000);
                connection.connect();
                in = new ImageUtilities.FlushedInputStream(connection.getInputStream());
                out = new BufferedOutputStream(editor.newOutputStream(0), BUFFER_SIZE);
            }
            
            int length;
            byte[] buffer = new byte[BUFFER_SIZE];
            
            // Copies in 8192-byte chunks until read returns -1 at end of stream.
            while( (length = in.read(buffer)) != -1 ){
               out.write(buffer, 0, length);
            }
            
            return true;
        }
        catch(Exception e)
        {}
        finally
        {
            if(out != null){
               out.close();
            }
            
            if(in != null){
               in.close();
            }
        }
        return false;
    }
    
    /**
     * The key is the hash of imageUrl alone, so whichever variant succeeds is later found by the
     * plain URL. For example, imageUrl ".../a.png" with sufix "_big" first fetches
     * ".../a.png_big". If that fails, the plain URL is fetched into the same editor, which opens
     * index 0 again.
     */
    public boolean putBitmap(String imageUrl, String sufix)
    {
    	boolean result = false;
    	DiskLruCache.Editor editor = null;
        try 
        {
        	editor = mDiskCache.edit(convertToSHA(imageUrl));
            if (editor == null) 
            {
                return result;
            }
            else 
            {
                if(writeBitmapToFile(imageUrl+sufix, editor)){
                	mDiskCache.flush();
                	editor.commit();
	                result = true;
                }
                else if(writeBitmapToFile(imageUrl, editor)){
					mDiskCache.flush();
					editor.commit();
					result = true;
				}
				else 
                {
                	// Neither URL gave a decodable image, so the edit is discarded and no entry is
                	// created.
                	editor.abort();
                }
            } 
        } 
        catch (Exception e) 
        {
        	if(editor != null)
        	{
        		try
        		{
        			editor.abort();
        		}
        		catch(Exception ex)
        		{}
        	}
        } 
        
        return result;
    }

    /**
     * Returns null on a miss, on any read error, or when the stored bytes do not decode.
     */
    public Bitmap getBitmap(String url)
    {
        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        boolean closeBuffIn = false;
        BufferedInputStream buffIn = null;
        try 
        {
        	snapshot = mDiskCache.get(convertToSHA(url));
            if (snapshot == null) 
            {
                return null;
            }
            else
            {
            	InputStream in = snapshot.getInputStream(0);
                if (in != null) 
                {
                	closeBuffIn = true;
                    buffIn = new BufferedInputStream(in, BUFFER_SIZE);
                    bitmap = BitmapFactory.decodeStream(buffIn);
                }
            } 
        } 
        catch (Exception e) 
        {
        } 
        finally 
        {
            // The snapshot and the buffered wrapper are both closed here on every path; on a miss
            // neither was opened, so nothing is closed.
            if (snapshot != null) 
            {
                snapshot.close();
            }
            if(closeBuffIn)
    		{
    			try 
    			{
    				buffIn.close();
    			}
    			catch (Exception e) 
    			{
    			}
    		}
        }
        return bitmap;
    }

    /**
     * Each decode pass opens a new snapshot because a snapshot stream can be read only once. The
     * first get only proves that the entry exists and is closed at once. screenRatio takes
     * precedence over width and height; with neither, inSampleSize stays at its default and the
     * full image is decoded.
     */
    public Bitmap getBitmap(ImageManager.ImageRequest imgreq)
    {
        Bitmap bmp = null;
        DiskLruCache.Snapshot snapshot = null;
        boolean closeBuffIn = false;
        BufferedInputStream buffIn = null;

        try
        {
            snapshot = mDiskCache.get(convertToSHA(imgreq.url));
            if (snapshot != null)
            {
                InputStream ins =  snapshot.getInputStream(0);
                if(ins != null){
                    ins.close();
                    snapshot.close();
                    snapshot = null;

                    // Preprocess bitmap
                    BitmapFactory.Options bfOptions = new BitmapFactory.Options();

                    // inSampleSize n keeps every nth pixel in each dimension; for example, 2 turns
                    // a 2000x1000 image into 1000x500 using a quarter of the memory.
                    if(imgreq.screenRatio){
                        bfOptions.inJustDecodeBounds = true;
                        snapshot = mDiskCache.get(convertToSHA(imgreq.url));
                        InputStream in = snapshot.getInputStream(0);
                        closeBuffIn = true;
                        buffIn = new BufferedInputStream(in, BUFFER_SIZE);
                        BitmapFactory.decodeStream(buffIn, null, bfOptions);
                        buffIn.close();
                        buffIn = null;

                        snapshot.close();
                        snapshot = null;

                        bfOptions.inSampleSize = ImageUtilities.calculateInSampleRatio(bfOptions);
                        bfOptions.inJustDecodeBounds = false;
                    }else if(imgreq.width > 0 && imgreq.height > 0){
                        bfOptions.inJustDecodeBounds = true;
                        snapshot = mDiskCache.get(convertToSHA(imgreq.url));
                        InputStream in = snapshot.getInputStream(0);
                        closeBuffIn = true;
                        buffIn = new BufferedInputStream(in, BUFFER_SIZE);
                        BitmapFactory.decodeStream(buffIn, null, bfOptions);
                        buffIn.close();
                        buffIn = null;

                        snapshot.close();
                        snapshot = null;

                        bfOptions.inSampleSize = ImageUtilities.calculateInSampleSize(bfOptions, imgreq.width, imgreq.height);
                        bfOptions.inJustDecodeBounds = false;
                    }

                    snapshot = mDiskCache.get(convertToSHA(imgreq.url));
                    InputStream in = snapshot.getInputStream(0);
                    closeBuffIn = true;
                    buffIn = new BufferedInputStream(in, BUFFER_SIZE);

                    bfOptions.inDither = false;
                    bfOptions.inPurgeable = true;
                    bfOptions.inInputShareable = true;
                    bfOptions.inTempStorage = new byte[BUFFER_SIZE];

                    // An OutOfMemoryError from this decode is caught below, so an image too large
                    // to decode yields null instead of ending the process.
                    bmp = BitmapFactory.decodeStream(in, null, bfOptions);
                }
            }
        }
        catch(OutOfMemoryError err){
            // Not enough memory to decode the image
        }catch (Exception e)
        {
        }
        finally
        {
            if (snapshot != null)
            {
                snapshot.close();
            }
            if(closeBuffIn)
            {
                try
                {
                    buffIn.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        return bmp;
    }

    /**
     * Opening a snapshot is the existence test; it counts as an access, so the entry also becomes
     * the most recently used.
     */
    public boolean containsBitmap(String url)
    {
    	boolean result = false;
    	DiskLruCache.Snapshot snapshot = null;
        try 
        {
        	snapshot = mDiskCache.get(convertToSHA(url));
            result = (snapshot != null); 
        } 
        catch (Exception e) 
        {
        } 
        finally 
        {
            if (snapshot != null) 
            {
                snapshot.close();
            }
        }
        
        return result;
    }
    
    /**
     * The string goes to DiskLruCache.remove unchanged, so it must already be a cache key such as
     * a convertToSHA result.
     */
    public void removeFile(String file){
    	try{
    		mDiskCache.remove(file);
    	}catch(Exception e){
    	}
    }

    /**
     * DiskLruCache.delete closes the cache and removes its stored entries. mDiskCache is not
     * reopened, so later calls on this instance fail and return null, false or nothing.
     */
    public void clearCache() 
    {
        try 
        {
            mDiskCache.delete();
        } 
        catch (Exception e) 
        {
        }
    }

    /**
     * SHA-1 over the UTF-8 bytes gives 20 bytes, which become 40 lowercase hex characters. These
     * are valid DiskLruCache keys, and the same string always maps to the same key.
     */
    public static String convertToSHA(String input)
    {
    	String digest = "";
    	try
    	{
    		MessageDigest crypt = java.security.MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(input.getBytes("UTF-8"));
            digest = byteToHex(crypt.digest());
    	}
    	catch(NoSuchAlgorithmException e)
    	{
    	}
    	catch (UnsupportedEncodingException e)
    	{
    	}
    	return digest;
    }

    private static String byteToHex(final byte[] hash)
    {
        Formatter formatter = new Formatter();
        for (byte b : hash)
        {
            // %02x formats a negative byte as its unsigned value, so (byte)-1 gives "ff" and 10
            // gives "0a", always two characters per byte.
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }
}
