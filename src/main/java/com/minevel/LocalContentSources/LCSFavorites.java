package com.minevel.LocalContentSources;

import com.minevel.CoreServices.ACoreServices;

import java.util.ArrayList;
import java.util.HashMap;

public class LCSFavorites extends LocalContentSource {
	@Override
	public void retrieve() {
		replaceables=new String[]{"n","d","i","a","pr","prod","l","n2","itm","user","url","li","content",
				"ai","qt","unit",			//Purchasing options
		"key"};
		
		String [] cats;
		
		// Limit -1 keeps empty categories, so "a::" gives ["a",""]; the empty one reads the plain
		// "appc_favs" list.
		if (params.contains("::")) cats=params.split("::",-1);
		else cats=new String[]{params};
		
		parsedElements=new ArrayList<HashMap<String,Object>>();
		for(int i=0;i<cats.length;i++){
			String cat=cats[i];
			ArrayList<HashMap<String, Object>> results=(ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences("appc_favs"+(cat!=null?cat:""), new ArrayList<HashMap<String, Object>>());
			if (results.size()>0) {
				HashMap<String,Object> header=new HashMap<String,Object>();
				// The header goes before its items; respond() matches it only against templates
				// typed "catheader_"+cat.
				header.put("appc_favs_type", "appc_favs_catheader"+cat); //Add the category as this will allow for separation of ids in the cells grid when wanted
				parsedElements.add(header);
				for(int j=0;j<results.size();j++){
					HashMap<String, Object> element = results.get(j);
					// Missing keys become "" so a "[key]" placeholder is cleared rather than left
					// in place.
					if (element.get("appc_favs_key")!=null) element.put("key",element.get("appc_favs_key"));
					else element.put("key","");
					element.put("cat", cat); //Add the cat always so it can be differentiated for generic viewcontrollers - mainly in localcontentsource.java
				}
				parsedElements.addAll(results);
			}
		}
		super.respond();
	}
}
