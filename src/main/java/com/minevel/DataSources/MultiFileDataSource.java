/*
 * Downloads a list of files one after another into the app's internal files directory, each with
 * an optional thumbnail, then tells a view controller through one of two methods picked by a
 * string. downloadResources seeds the queue, shows a progress HUD when there is a delegate, and
 * calls getNextResource. getNextResource takes the next request, builds its path and starts a
 * processUrl task. That task's result comes back on the main thread through dataLoaded or failed,
 * and both loop back into getNextResource until the queue is empty. The queue, the current request
 * and the shared DataRequest are instance state, so an instance runs one batch at a time.
 */
package com.minevel.DataSources;

import android.os.AsyncTask;

import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.HudManager;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.NavigatorController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MultiFileDataSource{
	
	/**
	 * Only "resourcesDownloaded" and "presentDocumentPreviewWithUrl" lead to a callback; any other
	 * value, including the default empty string, ends the batch without notifying the delegate.
	 */
	private String selector = "";
	private GenericViewController delegate;
	
	/**
	 * This is the caller's own list, not a copy: requests are removed from its end, so the last
	 * element downloads first and the list ends up empty.
	 */
	private ArrayList<FileRequest> resourcesQueue;
	private DataRequest currentDataRequest;
	private FileRequest currentRequest;
	/**
	 * Fixed when the batch starts and used as the denominator for the progress percentage.
	 */
	private int totalResourceCount;
	
    /*
     * Default constructor
     * No delegate is notified when the downloads finish
     */
    public MultiFileDataSource()
    {
    	
    }
    
    /*
     * Constructor
     * 
     * 
     * @param passedDelegate
     * The class that should receive the asynchronous callbacks
     * 
     * @param passedSelector
     * The selector (method name) that should be invoked when this object wrapper is done
     */
	public MultiFileDataSource( GenericViewController passedDelegate , String passedSelector)
	{
		delegate = passedDelegate;
		selector = passedSelector;
	}
   
	/**
	 * The list must be non-null; an empty list is only logged, with no HUD and no delegate
	 * callback.
	 */
	public void downloadResources(final ArrayList<FileRequest> resources){
		resourcesQueue = resources;
		
		if(resourcesQueue.size() == 0){
			resourcesQueue = null;
			DebugClass.Log("Empty resource list! Specify at least one resource URL to download");
		} else{
			totalResourceCount = resourcesQueue.size();
			if(delegate != null){
				HudManager.getInstance().showProgressHud(delegate.parentActivity);
			}
			currentDataRequest = new MultiFileDataSource.DataRequest();
			getNextResource();
		}
	}
	
	public void getNextResource() {
		// Percentage done from the count still queued: with 4 in total and 3 left, 100*(1-3/4)
		// gives 25, and with none left it reaches 100.
		HudManager.getInstance().updateProgress((int)(100*(1-(float)resourcesQueue.size()/(totalResourceCount))));
		
		if (resourcesQueue.size() == 0){
			HudManager.getInstance().hideHud();
			if(delegate != null){
				if (selector.equals("resourcesDownloaded")) {
					delegate.resourcesDownloaded();
				} else if (selector.equals("presentDocumentPreviewWithUrl")) {
					// This receives the path of the last document; its thumbnail is not shown.
					delegate.presentDocumentPreviewWithUrl(currentDataRequest.storeLocation);
				} 
			}
			
			// Clearing the queue and both requests ends the batch; downloadResources sets them up
			// again for the next one.
			resourcesQueue = null;
			currentDataRequest = null;
			currentRequest = null;
		}else{
			if(currentRequest != null){
				currentRequest = null;
			}
			
			currentRequest = resourcesQueue.remove(resourcesQueue.size()-1);
			currentDataRequest.urlLocation = currentRequest.url;
			String baseDir = String.valueOf(CoreGlobalSettings.getIntFilesDir());
			// folder is appended straight after the base directory, so it needs its own leading
			// separator: base /data/files, folder /docs and title a.pdf give
			// /data/files/docs/a.pdf.
			currentDataRequest.storeLocation = baseDir + currentRequest.folder + "/" + currentRequest.title;
			
			// A path that resolves outside the base directory is treated like a failed download,
			// and the batch goes on with the next request.
			if (!isInsideFolder(baseDir, currentDataRequest.storeLocation)) {
				DebugClass.Log("Invalid store location: " + currentDataRequest.storeLocation);
				failed();
				return;
			}
			
			processUrl puUrl = new processUrl();
			puUrl.execute(currentDataRequest);
		}
	}
	
	/**
	 * Canonical paths resolve ".." segments and links before the comparison. The trailing
	 * separator stops a sibling such as /data/files2 from passing as inside /data/files, and the
	 * base directory itself does not count as inside. Any I/O error counts as outside.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Called when a download completes: fetches the thumbnail if the current request has one,
	 * otherwise moves on to the next resource.
	 */
	public void dataLoaded() {
		DebugClass.Log("Writing file in: " + currentDataRequest.storeLocation);
		if(currentRequest.thumb == null){
			getNextResource();
		}else{
			// The thumbnail is stored next to the file with a "_THUMB" suffix, through its own
			// DataRequest so that currentDataRequest keeps the document's path.
			DataRequest thumbRequest = new DataRequest();
			thumbRequest.urlLocation = currentRequest.thumb;
			thumbRequest.storeLocation =  currentDataRequest.storeLocation + "_THUMB";
			processUrl puUrl = new processUrl();
			puUrl.execute(thumbRequest);
			// Clearing thumb makes the callback for the thumbnail download take the first branch
			// and move on, instead of fetching the thumbnail again.
			currentRequest.thumb = null;
		}
	}
	
	/**
	 * A failure of either a file or its thumbnail is only logged before moving on; the delegate is
	 * still called at the end, with no record of which items failed.
	 */
	public void failed() {
		DebugClass.Log("Failed to get MultiFileDataSource");
		getNextResource();
	}
	
	public static class DataRequest{
		public String urlLocation;
		
		public String storeLocation;
	}
	
	public static class FileRequest{
		public String url;
		public String folder;
		public String title;
		public String thumb;
	}
	
	
	 /**
	  * The download runs off the main thread, while onPostExecute runs on the main thread, so the
	  * callbacks and the start of the next request happen there, one download at a time.
	  */
	 private class processUrl extends AsyncTask<DataRequest, Void, Boolean>{
		 @Override
		 protected Boolean doInBackground(DataRequest... arg0) {
			 Object view = GlobalSettings.currentView;
			 if(view instanceof GenericViewController){
				 view = ((GenericViewController)view).grabParent();
			 }
			 if (view instanceof NavigatorController){
				NavigatorController navController = (NavigatorController)view;
				MainActivity parentActivity = navController.parentActivity;
			 }

			// Only the first DataRequest passed to execute is used.
			return (new XMLGetter().FileGrabTempFile(arg0[0].urlLocation, arg0[0].storeLocation));
		 }
			
		@Override
		protected void onPostExecute(Boolean result){
			if(result)
				dataLoaded();
			else
				failed();
				
		}
	 }
}
