/*
 * Loads bitmaps for RoundedImageView targets on background thread pools and places them on the
 * view through a Handler on the thread that queued the job. getImage sorts each request. A
 * nine-slice request whose top-left slice is cached is placed at once. A URL that
 * ImageUtilities.checkIfImageLocalOrCache accepts goes to the low-priority cache pool. A request
 * whose aviOfView is paused waits in pendingTasks until startProcessingQueue, and any other goes
 * to the network pool. processingTasks maps each view to the one request whose result may still be
 * shown on it, and the view's tag holds its job's Future, so a newer request for the same view
 * cancels and outdates the older one.
 */
package com.minevel.Utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TableLayout;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Dolphin.R;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class ImageManager {

	/**
	 * Created with both pools on the first getInstance call and shared by every caller afterwards.
	 */
	private static ImageManager instance=null;
	
	/**
	 * Maps a view to the request whose result the handler may place on it. Weak keys let a view
	 * that nothing else references drop out of the map.
	 */
	private final Map<RoundedImageView, ImageRequest> processingTasks = Collections.synchronizedMap(new WeakHashMap<RoundedImageView, ImageRequest>());
	
	/**
	 * Requests held back because their aviOfView is paused, keyed by view, so a newer request for
	 * the same view replaces the waiting one.
	 */
	private final Map<RoundedImageView, ImageRequest> pendingTasks = Collections.synchronizedMap(new WeakHashMap<RoundedImageView, ImageRequest>());

	/**
	 * aviOfView values currently paused. ArrayList.remove drops one occurrence, so a value added
	 * twice by stopProcessingQueue needs two startProcessingQueue calls before it stops counting
	 * as paused.
	 */
	private final ArrayList<String> pausedTasks = new ArrayList<String>();
	
	/**
	 * Pool for requests that must be fetched. Its threads run at priority 3, above the cache
	 * pool's Thread.MIN_PRIORITY.
	 */
	private static ExecutorService mThreadPoolNetwork;
	private static ExecutorService mThreadPoolCache;
	
	/**
	 * Later calls return the same instance. ClearPending replaces the pool fields afterwards, and
	 * queueJob reads them at submit time, so it always submits to the current pool.
	 */
	public static ImageManager getInstance(){
		if(instance==null){
			instance=new ImageManager();
			mThreadPoolNetwork = Executors.newCachedThreadPool(new ThreadFactory() {

				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r);                    
					thread.setPriority(3);
					return thread;
				}

			});
			mThreadPoolCache = Executors.newCachedThreadPool(new ThreadFactory() {

				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r);                    
					thread.setPriority(Thread.MIN_PRIORITY);
					return thread;
				}

			});
		}
		
		return instance;
	}
	
	/**
	 * Swaps both pools for fresh ones and shuts the old ones down, which lets their submitted jobs
	 * run but accepts no more. Clearing processingTasks means a job that still finishes finds no
	 * request mapped for its view, so its handler drops the bitmap. pendingTasks is emptied too,
	 * but pausedTasks keeps its entries.
	 */
	public void ClearPending(){
		ExecutorService oldThreadPool = mThreadPoolNetwork;
		mThreadPoolNetwork = Executors.newCachedThreadPool(new ThreadFactory() {

			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);                    
				thread.setPriority(3);
				return thread;
			}

		});  
		// The old pool is shut down only after the field points at its replacement, so the field
		// keeps naming a pool that accepts jobs.
		oldThreadPool.shutdown();
		oldThreadPool = mThreadPoolCache;
		mThreadPoolCache = Executors.newCachedThreadPool(new ThreadFactory() {

			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);                    
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			}

		});
		oldThreadPool.shutdown();
		processingTasks.clear();
		pendingTasks.clear();
	}
	
	
	//this starts processing a queue of pending tasks. 
	public void startProcessingQueue(String avi){
		// Un-pauses avi and moves every pending request with that aviOfView into processingTasks.
		// Each is queued on the network pool with checkLocation 2 and the loading indicator, the
		// same way getImage handles an uncached URL.
		pausedTasks.remove(avi);
		Iterator<Map.Entry<RoundedImageView, ImageRequest>> iterator=pendingTasks.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<RoundedImageView, ImageRequest> pairs=iterator.next();
			if(pairs.getValue().aviOfView.equals(avi)){
				ImageRequest imageRequest = pairs.getValue();
				if(imageRequest.activity==true){
					addProgressBar(imageRequest);
				}
				imageRequest.checkLocation=2;
				processingTasks.put(pairs.getKey(), imageRequest);
				// The Future is stored on the view's tag so that a later getImage for this view
				// can cancel the job.
				imageRequest.imageView.setTag(queueJob(pairs.getValue(), false));
				// Removing through the iterator keeps the iteration valid. Removing from
				// pendingTasks directly would throw ConcurrentModificationException.
				iterator.remove();
			}
		}			
	}
	
	//stops processing a queue of pending tasks. 
	public void stopProcessingQueue(String avi){
		// Only marks avi as paused. Jobs already queued keep running, and only later getImage
		// calls whose URL is neither a cached slice nor local or cached wait in pendingTasks.
		pausedTasks.add(avi);
	}
	
	
	//Main method for finding and displaying the image asynchronously.
	public void getImage(ImageRequest imageRequest){
		// Reads the Future of the job last queued for this view from its tag. A tag of any other
		// type is left alone.
		Future<?> currentTask = null;
		if(imageRequest.imageView != null){
			if(imageRequest.imageView.getTag()!=null){
				if(imageRequest.imageView.getTag() instanceof Future<?>)
					currentTask = (Future<?>) imageRequest.imageView.getTag();
			}
		}
		// Any request still waiting for this view is dropped, because the new request supersedes
		// it whichever branch runs below.
		pendingTasks.remove(imageRequest.imageView);
		ImageRequest currentRequest = processingTasks.get(imageRequest.imageView);
		String recycledImageUrl = null;
		if(currentRequest!=null){
			recycledImageUrl=processingTasks.get(imageRequest.imageView).url;
		}
		// Asking again for the URL the view is already processing returns without touching the
		// running job, so binding a view twice to one url queues a single job. A null url never
		// matches, so it goes on to the clearing branch.
		if(imageRequest.url!=null && imageRequest.url.equals(recycledImageUrl)){
			return;
		}
		else {
			// The earlier request leaves processingTasks, so if its job still finishes, its
			// handler fails the identity check, also when this request waits or clears the
			// view.
			processingTasks.remove(imageRequest.imageView);
			if(currentTask!=null){
				// The earlier job is interrupted and its Future is removed from the view's tag.
				currentTask.cancel(true);
				imageRequest.imageView.setTag(null);
			}
			if(imageRequest.url!=null && !imageRequest.url.equals("")) {
				// Because downloadImage caches the top-left slice last, finding it means the other
				// slices of that pass are cached. The request is then placed at once on this
				// thread with a null bitmap, and processImageRequest builds the image from the
				// cache.
				if(imageRequest.leftCap!=0 && ImageUtilities.checkIfImageLocalOrCache(imageRequest.url+"_slice_tl")){
					processImageRequest(imageRequest, null);
				}
				else if(ImageUtilities.checkIfImageLocalOrCache(imageRequest.url)){
					imageRequest.activity=false;
					imageRequest.fadein=false;
					imageRequest.checkLocation=1;						
					processingTasks.put(imageRequest.imageView, imageRequest);
					imageRequest.imageView.setTag(queueJob(imageRequest, true));
				}
				else if(pausedTasks.contains(imageRequest.aviOfView)){
					// The request waits without a job. The earlier job was already cancelled
					// above, and the view keeps what it shows until startProcessingQueue.
					pendingTasks.put(imageRequest.imageView, imageRequest);
				}
				else {
					// Otherwise the indicator is shown now, and the job goes to the network pool
					// with checkLocation 2.
					if(imageRequest.activity==true){
						addProgressBar(imageRequest);
					}
					imageRequest.checkLocation=2;
					processingTasks.put(imageRequest.imageView, imageRequest);
					imageRequest.imageView.setTag(queueJob(imageRequest, false));
				}
			}
			else {
				// A null or empty url clears the view. The background drawable's callback is
				// detached before the background is removed, then the image and the tag are
				// cleared.
				if(imageRequest.imageView!=null){
					if(imageRequest.imageView.getBackground()!=null) { 
						imageRequest.imageView.getBackground().setCallback(null); 
						imageRequest.imageView.setBackgroundDrawable(null);
					}
					imageRequest.imageView.setImageBitmap(null);
					imageRequest.imageView.setTag(null);
				}
			}
		}
	}
	
	/**
	 * Builds a Handler on the calling thread's Looper, so that thread must have one. It then
	 * submits downloadImage to the chosen pool and returns the Future. The handler places the
	 * result only if processingTasks still maps the view to this same request object, so callers
	 * must put the request there before calling or the result is dropped.
	 */
	@SuppressLint("HandlerLeak")
	private Future<?> queueJob(final ImageRequest imageRequest, boolean cache){
		
		Handler handler = new Handler(){
			public void handleMessage(Message msg){
				//we now have the bitmap
				imageRequest.imageView.setTag(null);
				ImageRequest imgreq=processingTasks.get(imageRequest.imageView);
				// The comparison is by identity, so a newer request for the same view fails it
				// even when its url is equal.
				if(imgreq == imageRequest){
					Bitmap bitmap = (Bitmap)msg.obj;
					// Without a backgroundLayout the slices are drawn into one image of the element's size.
					if(imageRequest.leftCap!=0 && imageRequest.backgroundLayout==null){
						bitmap=ImageUtilities.stretchedSlices(imageRequest.url, imageRequest.width, imageRequest.height);
					}
					// With a backgroundLayout, the nine cached slices go into an inflated table
					// layout, which is added as the layout's first child instead of drawing on
					// imageView.
					if(imageRequest.leftCap!=0 && imageRequest.backgroundLayout!=null){
							final LayoutInflater inflater = (LayoutInflater) ACoreServices.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							final View convertView = inflater.inflate(R.layout.tablelayout, null);
							((RoundedImageView) convertView.findViewById(R.id.tlimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url+"_slice_tl"));
							((RoundedImageView) convertView.findViewById(R.id.tcimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url+"_slice_tc"));
							((RoundedImageView) convertView.findViewById(R.id.trimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url+"_slice_tr"));
							((RoundedImageView) convertView.findViewById(R.id.climg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url+"_slice_cl"));		
							((RoundedImageView) convertView.findViewById(R.id.ccimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url+"_slice_cc"));
							((RoundedImageView) convertView.findViewById(R.id.crimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url+"_slice_cr"));
							((RoundedImageView) convertView.findViewById(R.id.blimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url+"_slice_bl"));
							((RoundedImageView) convertView.findViewById(R.id.bcimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url+"_slice_bc"));
							((RoundedImageView) convertView.findViewById(R.id.brimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url+"_slice_br"));
							//need to wait till the backgroundLayout is rendered
							imageRequest.backgroundLayout.postDelayed(new Runnable() {
							    // A TableLayout left at index 0 by an earlier pass is removed
							    // first, so repeated requests keep one slice table in the layout.
							    public void run() {
							    	if(imageRequest.backgroundLayout.getChildAt(0) instanceof TableLayout){
							    		imageRequest.backgroundLayout.removeViewAt(0);
							    	}
							    	// The middle row gets the layout height minus the top and
							    	// bottom caps, counted twice when hasRetina is true, as
							    	// downloadImage doubles caps there. For example, a 200-pixel
							    	// layout with topCap 10 gives 180, or 160 on retina. A
							    	// labelPrimitive request with fadein set counts the caps once
							    	// even on retina.
							    	if(imageRequest.labelPrimitive==true){
										if(imageRequest.fadein==false && ImageUtilities.hasRetina()){
											((RoundedImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-(imageRequest.topCap*4);
											((RoundedImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-(imageRequest.topCap*4);
											((RoundedImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-(imageRequest.topCap*4);
										}
										else {
											((RoundedImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-(imageRequest.topCap*2);
											((RoundedImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-(imageRequest.topCap*2);
											((RoundedImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-(imageRequest.topCap*2);
										}
									}
									else {
										((RoundedImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-(imageRequest.topCap*(ImageUtilities.hasRetina() ? 4 : 2));
										((RoundedImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-(imageRequest.topCap*(ImageUtilities.hasRetina() ? 4 : 2));
										((RoundedImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-(imageRequest.topCap*(ImageUtilities.hasRetina() ? 4 : 2));
									}
							    	convertView.invalidate();
									imageRequest.backgroundLayout.addView(convertView, 0);
									// The imageProcessed tag is set on backgroundLayout here, not
									// on imageView.
									imageRequest.backgroundLayout.setTag(R.id.imageProcessed, "1");
							    }
							}, 1000);
					}
					else {
						// The corner radius is applied only when a bitmap arrived.
						if(imageRequest.radius!=0 && bitmap!=null){
							imageRequest.imageView.setCornerRadius(imageRequest.radius); 
						}
						if(imageRequest.imageView!=null){
							// Detaching the callback before removing the background keeps the old
							// drawable from referring back to this view.
							if(imageRequest.imageView.getBackground()!=null) { 
								imageRequest.imageView.getBackground().setCallback(null); 
								imageRequest.imageView.setBackgroundDrawable(null);
							}
							imageRequest.imageView.setImageBitmap(null);
						}
						// A null bitmap leaves the view cleared and marks imageProcessed "0". No
						// callback or animation runs.
						if(bitmap==null){
							imageRequest.imageView.setTag(R.id.imageProcessed, "0");
						}
						else if(imageRequest.imageReceivedInterface!=null){
							if(imageRequest.overlayurl!=null){
								imageRequest.imageReceivedInterface.result(imageRequest, (imageRequest.reflection) ? getRefelection(bitmap) : bitmap, ImageUtilities.imageNamed(new ImageRequest(imageRequest.overlayurl)));
							}
							else {
								imageRequest.imageReceivedInterface.result(imageRequest, (imageRequest.reflection) ? getRefelection(bitmap) : bitmap, null);
							}
						}
						else {
							// The content mode is chosen from the loaded bitmap's own width and
							// height.
							ImageUtilities.setContentMode(imageRequest.contentMode, imageRequest.imageView, bitmap.getWidth(), bitmap.getHeight());
							// With an overlay, the loaded image becomes the background drawable.
							// The overlay, loaded on this thread through
							// ImageUtilities.imageNamed, is set as the image on top of it.
							if(imageRequest.overlayurl!=null){
								if(imageRequest.reflection){
									imageRequest.imageView.setBackgroundDrawable(new BitmapDrawable(ACoreServices.getContext().getResources(), getRefelection(bitmap))); 
								}
								else {
									imageRequest.imageView.setBackgroundDrawable(new BitmapDrawable(ACoreServices.getContext().getResources(), bitmap));
								}
								imageRequest.imageView.setImageBitmap(ImageUtilities.imageNamed(new ImageRequest(imageRequest.overlayurl)));
							}
							else {
								imageRequest.imageView.setImageBitmap((imageRequest.reflection) ? getRefelection(bitmap) : bitmap);
							}
							imageRequest.imageView.setTag(R.id.imageProcessed, "1");
							Animation imageViewAnimation=null;
							// fadein and panzoom together use the combined animation, either flag
							// alone uses its own, and with neither set no animation starts.
							if(imageRequest.fadein && imageRequest.panzoom){
								imageViewAnimation=AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.fadeinpanzoom);
								imageRequest.imageView.startAnimation(imageViewAnimation);								
							}
							else if(imageRequest.fadein){
								imageViewAnimation=AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.fadeinanimation);
								imageRequest.imageView.startAnimation(imageViewAnimation);
							}
							else if(imageRequest.panzoom){
								imageViewAnimation=AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.panzoom);
								imageRequest.imageView.startAnimation(imageViewAnimation);
							}
						}
					}
					// The mapping is removed only after placing, so a getImage for the same url
					// while the job ran returned early instead of queueing a second job.
					processingTasks.remove(imageRequest.imageView);
				}
			}
		};
		// The cache flag chooses the pool. Both jobs run the same steps and report to the same
		// handler.
		if(cache){
			return mThreadPoolCache.submit(new Runnable() {
				@Override
				public void run() {
					// cancel(true) only interrupts this thread. If downloadImage still returns,
					// the message is still sent, and the handler's identity check discards it.
					Bitmap bitmap = downloadImage(imageRequest);
					Message message = Message.obtain();
					message.obj = bitmap;
					handler.sendMessage(message);
				}
			});
		}
		else {
			return mThreadPoolNetwork.submit(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = downloadImage(imageRequest);
					Message message = Message.obtain();
					message.obj = bitmap;
					handler.sendMessage(message);
				}
			});
		}
	}
	
	/**
	 * For a request with a nonzero leftCap, cuts the image into nine cached slices and returns
	 * null, so the handler builds the result from the cache. Otherwise it returns ImageUtilities'
	 * bitmap, using imageNamedWithCheck once getImage or startProcessingQueue has set
	 * checkLocation, and imageNamed while it is still -1.
	 */
	private Bitmap downloadImage(ImageRequest currentRequest){
		Bitmap bitmap=null;
		if(currentRequest.leftCap!=0){
			//split the image into nine slices and cache them; nothing is returned in this case.
			// One request cuts at a time, so no request draws slices another is still caching.
			synchronized(this){
			// Cutting is skipped when the top-left slice is already cached. If the image fails to
			// load, nothing is cached and null is returned.
			if(!ImageUtilities.checkIfImageLocalOrCache(currentRequest.url+"_slice_tl")){
				Bitmap temp=ImageUtilities.imageNamed(currentRequest);
				if(temp!=null){
					// The caps are rewritten on the shared request object during the cut and
					// restored afterwards, so the handler and later calls see the caller's values.
					int holdleft=currentRequest.leftCap;
					int holdtop=currentRequest.topCap;
					// When hasRetina is true, the caps are doubled. For example, leftCap 10 on a
					// 100-pixel-wide image becomes 20, leaving a centre 60 wide.
					if(ImageUtilities.hasRetina()){
						currentRequest.leftCap=currentRequest.leftCap*2;
						currentRequest.topCap=currentRequest.topCap*2;
					}
					int centerwidth=temp.getWidth()-currentRequest.leftCap*2;
					int centerheight=temp.getHeight()-currentRequest.topCap*2;
					// If the caps leave no room, the cap is halved once. With retina, a leftCap of
					// 10 doubled to 20 on a 30-wide image gives -10, so it returns to 10 with a
					// centre of 10. Without retina, a leftCap of 20 on the same image is halved to
					// 10.
					if(centerwidth<0){
						currentRequest.leftCap=(currentRequest.leftCap/2);
						centerwidth=temp.getWidth()-currentRequest.leftCap*2;
					}
					if(centerheight<0){
						currentRequest.topCap=(currentRequest.topCap/2);
						centerheight=temp.getHeight()-currentRequest.topCap*2;	
					}
					// The top and bottom rows are cut only when topCap is positive, the middle
					// row only when centerheight is positive, and the middle column only when
					// centerwidth is positive. Keys for skipped slices stay absent from the cache.
					if(currentRequest.topCap>0 && centerwidth>0)
						ImageUtilities.insertImage(currentRequest.url+"_slice_tc", Bitmap.createBitmap(temp, currentRequest.leftCap, 0,centerwidth, currentRequest.topCap));
					if(currentRequest.topCap>0)
						ImageUtilities.insertImage(currentRequest.url+"_slice_tr", Bitmap.createBitmap(temp, temp.getWidth()-currentRequest.leftCap, 0, currentRequest.leftCap, currentRequest.topCap));
					if(centerheight>0)
						ImageUtilities.insertImage(currentRequest.url+"_slice_cl", Bitmap.createBitmap(temp, 0, currentRequest.topCap, currentRequest.leftCap, centerheight));
					if(centerheight>0 && centerwidth>0)
						ImageUtilities.insertImage(currentRequest.url+"_slice_cc", Bitmap.createBitmap(temp, currentRequest.leftCap, currentRequest.topCap, centerwidth, centerheight));
					if(centerheight>0)
						ImageUtilities.insertImage(currentRequest.url+"_slice_cr", Bitmap.createBitmap(temp, temp.getWidth()-currentRequest.leftCap, currentRequest.topCap, currentRequest.leftCap, centerheight));
					if(currentRequest.topCap>0)
						ImageUtilities.insertImage(currentRequest.url+"_slice_bl", Bitmap.createBitmap(temp, 0, currentRequest.topCap+centerheight, currentRequest.leftCap, currentRequest.topCap));
					if(currentRequest.topCap>0 && centerwidth>0)
						ImageUtilities.insertImage(currentRequest.url+"_slice_bc", Bitmap.createBitmap(temp, currentRequest.leftCap, currentRequest.topCap+centerheight, centerwidth,currentRequest.topCap));
					if(currentRequest.topCap>0)
						ImageUtilities.insertImage(currentRequest.url+"_slice_br", Bitmap.createBitmap(temp, temp.getWidth()-currentRequest.leftCap,currentRequest.topCap+centerheight, currentRequest.leftCap, currentRequest.topCap));
					// The slice getImage looks for is cut last, once the others are cached.
					if(currentRequest.topCap>0)
						ImageUtilities.insertImage(currentRequest.url+"_slice_tl", Bitmap.createBitmap(temp, 0, 0, currentRequest.leftCap, currentRequest.topCap));
					// Restored only in this branch, which is the only place the caps were changed.
					currentRequest.leftCap=holdleft;
					currentRequest.topCap=holdtop;
				}				
			}
			}
		}
		else {
			if(currentRequest.checkLocation!=-1){
				bitmap=ImageUtilities.imageNamedWithCheck(currentRequest); 
			}
			else {
				bitmap=ImageUtilities.imageNamed(currentRequest);
			}
		}
		return bitmap;
	}
	
	/**
	 * Places a result on the request's view from the calling thread, following the same steps as
	 * queueJob's handler but with no processingTasks check and no change to the view's Future tag.
	 * getImage calls it with a null bitmap for cached nine-slice requests, so b is either replaced
	 * by stretchedSlices or unused when a backgroundLayout is given. A request without a view does
	 * nothing.
	 */
	public void processImageRequest(final ImageRequest currentRequest, Bitmap b){
		if(currentRequest.imageView!=null){
			if(currentRequest.leftCap!=0 && currentRequest.backgroundLayout==null){
				b=ImageUtilities.stretchedSlices(currentRequest.url, currentRequest.width, currentRequest.height);
			}
			// Builds the same slice table as queueJob's handler and adds it to backgroundLayout
			// after the delay.
			if(currentRequest.leftCap!=0 && currentRequest.backgroundLayout!=null){
					final LayoutInflater inflater = (LayoutInflater) ACoreServices.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View convertView = inflater.inflate(R.layout.tablelayout, null);
					((RoundedImageView) convertView.findViewById(R.id.tlimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url+"_slice_tl"));
					((RoundedImageView) convertView.findViewById(R.id.tcimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url+"_slice_tc"));
					((RoundedImageView) convertView.findViewById(R.id.trimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url+"_slice_tr"));
					((RoundedImageView) convertView.findViewById(R.id.climg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url+"_slice_cl"));		
					((RoundedImageView) convertView.findViewById(R.id.ccimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url+"_slice_cc"));
					((RoundedImageView) convertView.findViewById(R.id.crimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url+"_slice_cr"));
					((RoundedImageView) convertView.findViewById(R.id.blimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url+"_slice_bl"));
					((RoundedImageView) convertView.findViewById(R.id.bcimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url+"_slice_bc"));
					((RoundedImageView) convertView.findViewById(R.id.brimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url+"_slice_br"));
					//need to wait till the backgroundLayout is rendered
					currentRequest.backgroundLayout.postDelayed(new Runnable() {
					    public void run() {
					    	// A slice table from an earlier pass is removed so the layout holds
					    	// only one.
					    	if(currentRequest.backgroundLayout.getChildAt(0) instanceof TableLayout){
					    		currentRequest.backgroundLayout.removeViewAt(0);
					    	}
					    	// The middle row's height follows the same cap rule as in queueJob's
					    	// handler, counting topCap four times only for the retina cases shown.
					    	if(currentRequest.labelPrimitive==true){
								if(currentRequest.fadein==false && ImageUtilities.hasRetina()){
									((RoundedImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-(currentRequest.topCap*4);
									((RoundedImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-(currentRequest.topCap*4);
									((RoundedImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-(currentRequest.topCap*4);
								}
								else {
									((RoundedImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-(currentRequest.topCap*2);
									((RoundedImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-(currentRequest.topCap*2);
									((RoundedImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-(currentRequest.topCap*2);
								}
							}
							else {
								((RoundedImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-(currentRequest.topCap*(ImageUtilities.hasRetina() ? 4 : 2));
								((RoundedImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-(currentRequest.topCap*(ImageUtilities.hasRetina() ? 4 : 2));
								((RoundedImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-(currentRequest.topCap*(ImageUtilities.hasRetina() ? 4 : 2));
							}
					    	convertView.invalidate();
							currentRequest.backgroundLayout.addView(convertView, 0);
							currentRequest.backgroundLayout.setTag(R.id.imageProcessed, "1");
					    }
					}, 1000);
			}
			else {
				if(currentRequest.radius!=0 && b!=null){
					currentRequest.imageView.setCornerRadius(currentRequest.radius); 
				}
				if(currentRequest.imageView!=null){
					if(currentRequest.imageView.getBackground()!=null) { 
						currentRequest.imageView.getBackground().setCallback(null); 
						currentRequest.imageView.setBackgroundDrawable(null);
					}
					currentRequest.imageView.setImageBitmap(null);
				}
				// A null b marks imageProcessed "0" and leaves the view cleared.
				if(b==null){
					currentRequest.imageView.setTag(R.id.imageProcessed, "0");
				}
				else if(currentRequest.imageReceivedInterface!=null){
					if(currentRequest.overlayurl!=null){
						currentRequest.imageReceivedInterface.result(currentRequest, (currentRequest.reflection) ? getRefelection(b) : b, ImageUtilities.imageNamed(new ImageRequest(currentRequest.overlayurl)));
					}
					else {
						currentRequest.imageReceivedInterface.result(currentRequest, (currentRequest.reflection) ? getRefelection(b) : b, null);
					}
				}
				else {
					// Content mode, overlay, imageProcessed tag and animation are handled as in
					// queueJob's handler.
					ImageUtilities.setContentMode(currentRequest.contentMode, currentRequest.imageView, b.getWidth(), b.getHeight());
					if(currentRequest.overlayurl!=null){
						if(currentRequest.reflection){
							currentRequest.imageView.setBackgroundDrawable(new BitmapDrawable(ACoreServices.getContext().getResources(), getRefelection(b))); 
						}
						else {
							currentRequest.imageView.setBackgroundDrawable(new BitmapDrawable(ACoreServices.getContext().getResources(), b));
						}
						currentRequest.imageView.setImageBitmap(ImageUtilities.imageNamed(new ImageRequest(currentRequest.overlayurl)));
					}
					else {
						currentRequest.imageView.setImageBitmap((currentRequest.reflection) ? getRefelection(b) : b);
					}
					currentRequest.imageView.setTag(R.id.imageProcessed, "1");
					Animation imageViewAnimation=null;
					if(currentRequest.fadein && currentRequest.panzoom){
						imageViewAnimation=AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.fadeinpanzoom);
						currentRequest.imageView.startAnimation(imageViewAnimation);								
					}
					else if(currentRequest.fadein){
						imageViewAnimation=AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.fadeinanimation);
						currentRequest.imageView.startAnimation(imageViewAnimation);
					}
					else if(currentRequest.panzoom){
						imageViewAnimation=AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.panzoom);
						currentRequest.imageView.startAnimation(imageViewAnimation);
					}
				}
			}
		}
	}
	
	/**
	 * Blocks the calling thread on get() until ImageUtilities' imageNamed task finishes, then sets
	 * the result on the view, adding content mode and corner radius when a bitmap arrived. Only
	 * the url is passed on, in a new ImageRequest with default settings. Any Exception or
	 * OutOfMemoryError during the load leaves bmp null, which clears the view.
	 */
	public void getImageAndPlace(ImageRequest currentRequest){
		Bitmap bmp = null;
		boolean outofmemory = false;
		try {
			bmp = new ImageUtilities().new imageNamed().execute(new ImageRequest(currentRequest.url)).get();
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			if(outofmemory){
				bmp.recycle();
				bmp=null;
			}
		}
		if(bmp!=null){
			ImageUtilities.setContentMode(currentRequest.contentMode, currentRequest.imageView, bmp.getWidth(), bmp.getHeight());
		}
		if(currentRequest.radius!=0 && bmp!=null){
			currentRequest.imageView.setCornerRadius(currentRequest.radius); 
		}
		currentRequest.imageView.setImageBitmap(bmp);
	}
	
	/**
	 * Returns a new ARGB_8888 bitmap 1.5 times the original height: the original on top, then its
	 * lower half flipped and faded. For example, a 100x80 image gives 100x120, with rows 80 to 119
	 * mirroring source rows 79 down to 40.
	 */
	public static Bitmap getRefelection(Bitmap originalImage) {
		// Pixels between the image and its reflection; 0 joins them directly.
		final int reflectionGap = 0;
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();
		
		Matrix matrix = new Matrix();
		// A vertical scale of -1 flips the copied half upside down.
		matrix.preScale(1, -1);
		
		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height/2, width, height/2, matrix, false);
		
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height/2), Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(originalImage, 0, 0, null);
		canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0,  bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
		
		paint.setShader(shader);
		// DST_IN keeps the pixels already drawn and scales them by the paint's alpha, so only the
		// gradient's alpha matters, not its white colour.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);
		
		return bitmapWithReflection;
    }
	
	/**
	 * Shows the loading drawable when activity is set, and starts it through a post on the view's
	 * queue only if the drawable is an AnimationDrawable. An OutOfMemoryError while setting the
	 * resource is swallowed, and the request goes on without an indicator.
	 */
	public void addProgressBar(final ImageRequest currentRequest){
		if(currentRequest.activity==true){
			try {
				currentRequest.imageView.setScaleTypeForResources();
				currentRequest.imageView.setImageResource(R.drawable.loading);
				currentRequest.imageView.post(new Runnable() {
					@Override
					public void run() {
						if(currentRequest.imageView.getDrawable() instanceof AnimationDrawable) {
							((AnimationDrawable)currentRequest.imageView.getDrawable()).start();
						}
					}
				});
			} catch (OutOfMemoryError e) {}

		}
	}

	/**
	 * Mutable settings for one load, read on pool threads and on the handler's thread.
	 * downloadImage rewrites leftCap and topCap while cutting and then restores them. By default
	 * it has the loading indicator and fade on, no view, width and height of -1, and checkLocation
	 * -1 until getImage or startProcessingQueue sets it to 1 or 2.
	 */
	public static class ImageRequest {
		public String url;
		/**
		 * Passed to ImageUtilities.setContentMode together with the bitmap's size.
		 */
		public String contentMode="aft";
		public boolean activity=true;
		public boolean fadein=true;
		public boolean reflection=false;
		public boolean panzoom=false;
		public int radius=0;
		public int width=-1;
		public int height=-1;
		/**
		 * A nonzero value selects the nine-slice path throughout ImageManager, with topCap giving
		 * the height of the top and bottom rows.
		 */
		public int leftCap=0;
		public int topCap=0;
		public int checkLocation=-1;
		public boolean labelPrimitive=false;
		public boolean screenRatio=false;
		/**
		 * Matched against the names in pausedTasks by getImage and startProcessingQueue.
		 */
		public String aviOfView="";
		public boolean eraseable=false;
		public String overlayurl;
		public RoundedImageView imageView;
		/**
		 * When set on a nine-slice request, receives the slice table instead of imageView.
		 */
		public ViewGroup backgroundLayout;
		public ImageReceivedInterface imageReceivedInterface=null;
		public ImageRequest(){}
		public ImageRequest(String url){
			this.url=url;
		}
		/**
		 * width and height are the size stretchedSlices draws a nine-slice image to when no
		 * backgroundLayout is given.
		 */
		public ImageRequest(String url, int imageWidth, int imageHeight){
			this.url=url;
			width=imageWidth;
			height=imageHeight;
		}
		public ImageRequest(String url, RoundedImageView imageView){
			this.url=url;
			this.imageView=imageView;
		}
		/**
		 * This form also switches off the loading indicator and the fade.
		 */
		public ImageRequest(String url, RoundedImageView imageView, boolean screenRatio){
			this.url=url;
			this.imageView=imageView;
			this.screenRatio=screenRatio;
			activity=false;
			fadein=false;
		}
	}	
}
