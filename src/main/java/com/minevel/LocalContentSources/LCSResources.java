/*
 * Lists files in an app-internal directory, optionally keeping only given extensions, and turns
 * each into an element with a readable name, full path and any thumbnail before handing them to
 * respond(). params is split on "::": the first segment is the directory under the internal files
 * path, the rest are extensions, and a localized sibling directory wins when present.
 */
package com.minevel.LocalContentSources;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LCSResources extends LocalContentSource {
	@Override
	public void retrieve() {
		replaceables=new String[] {
			"n",		//Name of the file
			"url",      //Path to the file
			"i"			//Image? - this will load any _THUMB available for the file as it's good for presenting documents with help icons in lists
		};
		
		params=(params!=null?params:"");
		
		String [] listParams;
		
		// Without "::" the directory segment is empty, so the files root itself is listed with no
		// filter.
		if (params.contains("::")) listParams=params.split("::",-1);
		else listParams=new String[] {""};
		
		ArrayList<String> listParamsList=new ArrayList<String>(Arrays.asList(listParams));
		
		//Get files
		
		String applicationPath=CoreGlobalSettings.getIntFilesDir();
		String directory=listParamsList.get(0);
		String documentsDirectory=applicationPath+directory;
		
		// For example "docs" with locale "es" switches to "docs_es" when that directory exists.
		if (new File(documentsDirectory+"_"+CoreGlobalSettings.getLocale()).isDirectory()) {
			documentsDirectory+="_"+CoreGlobalSettings.getLocale();
			directory+="_"+CoreGlobalSettings.getLocale();
		}

		DebugClass.Log("Listing files from directory "+documentsDirectory);
		
		listParamsList.remove(0);
		
		ArrayList<String> files=new ArrayList<String>();
		
		if (listParamsList.size()>0) {
			
			final ArrayList<String> filters=listParamsList;
			
			DebugClass.Log("Filtering files with extensions: "+filters.toString());

			try {
				// File.list returns null when the path is not a directory; Arrays.asList then
				// throws and the catch leaves an empty list.
				String[] filesa=new File(documentsDirectory).list(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						File tempFile = new File(name);
						return filters.contains(MimeTypeMap.getFileExtensionFromUrl( Uri.fromFile(tempFile).toString()));
					}
				});
				
				files=new ArrayList<String>(Arrays.asList(filesa));
			} catch (Exception e) {
				files=new ArrayList<String>();
			}

		} else {
			try {
				String[] filesa=new File(documentsDirectory).list();
				files=new ArrayList<String>(Arrays.asList(filesa));
			} catch (Exception e) {
				files=new ArrayList<String>();
			}
		}
		
		DebugClass.Log("Files found: "+files.toString());
		
		for(int i=0;i<files.size();i++){
			String item=files.get(i);
			boolean avoid=false;
			// Thumbnail files are not listed as entries; they are attached below to the file they
			// belong to.
			if (item.contains("_THUMB")) avoid=true;
			if (!avoid) {
				// Only the last extension is dropped and underscores become spaces, so
				// "User_Guide.v2.pdf" becomes "User Guide.v2".
				ArrayList<String> split=new ArrayList<String>(Arrays.asList(item.contains(".")?item.split("\\.",-1):new String[]{item}));
				if (split.size()>1) split.remove(split.size()-1);
				
				String name="";
				for(int j=0;j<split.size();j++) name+=split.get(j)+".";
				name=name.substring(0,name.length()-1);
				
				name=name.replace("_"," ");
				
				HashMap<String, Object> hItem=new HashMap<String, Object>();
				hItem.put("url", documentsDirectory+"/"+item);
				hItem.put("n", name);
				
				if (new File(documentsDirectory+"/"+item+"_THUMB").exists()) hItem.put("i", documentsDirectory+"/"+item+"_THUMB");
				
				parsedElements.add(hItem);
			}
		}
		
		super.respond();
	}
}
