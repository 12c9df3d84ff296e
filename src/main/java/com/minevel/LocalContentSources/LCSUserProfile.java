package com.minevel.LocalContentSources;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.UtilitiesClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LCSUserProfile extends LocalContentSource {
	
	/**
	 * Every group added here is followed by its section entry, whose elementsCount says how many
	 * of the preceding elements it holds, so both lists must grow in step.
	 */
	public void buildOwnProfile(){
		if (GlobalSettings.userManager.isLogged()){
			//Parse logged data
			HashMap<String, Object> temp=new HashMap<String,Object>();
			temp.put("n", GlobalSettings.userManager.userData.get("name"));
			temp.put("i", GlobalSettings.userManager.userData.get("pic"));
			parsedElements.add(temp);
			
			temp=new HashMap<String,Object>();
			temp.put("elementsCount", "1");
			parsedSections.add(temp);
		}
		
		// "justlogin" leaves out the favorites entry.
		if (!params.equals("justlogin")){
			HashMap<String, Object> temp;
			//Add favorites element
			temp=new HashMap<String,Object>();
			temp.put("n", "Your favorites");
			temp.put("i", GlobalSettings.shareParams.get("alfvi"));
			temp.put("a", "sfavourites");
			parsedElements.add(temp);
			
			temp=new HashMap<String,Object>();
			temp.put("elementsCount", "1");
			parsedSections.add(temp);
		}
		
		//Add the login for each adapter
		for(int i=0;i<GlobalSettings.userManager.adapters.size();i++){
			UserManagerAdapter userAdapt=GlobalSettings.userManager.adapters.get(i);
			
			HashMap<String, Object> temp=new HashMap<String,Object>();
			
			// The text flips between login and logout per adapter; the "tl:" action takes the
			// adapter's uidName as parameter.
			temp.put("n", (!userAdapt.isLogged?userAdapt.loginText():userAdapt.logoutText()));
			temp.put("i", userAdapt.descriptiveImage());
			temp.put("a", "tl:");
			temp.put("pr", userAdapt.uidName());
			parsedElements.add(temp);
		}
		// This section is always added, with elementsCount "0" when there are no adapters.
		HashMap<String, Object> temp=new HashMap<String,Object>();
		temp.put("elementsCount", GlobalSettings.userManager.adapters.size()+"");
		
		temp.put("scs", "yes");
		
		temp.put("sn","Login options");
		
		parsedSections.add(temp);
		
		// super.retrieve() goes straight on to respond().
		super.retrieve();
	}
	
	public void buildUserProfile(){
		//Download and parse the XML of the user
		XMLGetter xmlClass=new XMLGetter();
		
		// "dyn:" is stripped from params, so "dyn:42" requests xml/user/42.
		String path=com.minevel.CoreServices.CoreGlobalSettings.getXUrl()+"?type=xaction&act=getfile&path=xml/user/"+params.replace("dyn:", "")+"&appid="+ACoreServices.getAppID();
		
		byte[] data=xmlClass.FileGrab(new DataRequest(path,null,null),null).response;
		
		// Missing data is parsed as an empty document instead of failing here.
		String response=data!=null?(new String(data)):"";
		
		DebugClass.Log("Finished loading, data received: "+response);
		
		HashMap<String, Object> contents=xmlClass.XMLParser("main.xml", response,new ArrayList<String>(Arrays.asList(new String[]{"cfg","e"}))).responseHashMap;
		
		xmlClass.cleanup();
		
		// with no cfg (a profile the server does not have) the configs are empty
		ArrayList<HashMap<String, Object>> cfg=UtilitiesClass.getWrapper(contents, "cfg");
		HashMap<String, Object> parsedConfigs=cfg.size()>0?cfg.get(0):new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> parsedActivities=UtilitiesClass.getWrapper(contents, "e");
		
		HashMap<String, Object> temp;
		
		temp=new HashMap<String,Object>();
		temp.put("n", parsedConfigs.get("usrn"));
		temp.put("i", GenericViewController.getVarValueString(parsedConfigs, parsedConfigs, "usri", ""));
		parsedElements.add(temp);
		
		temp=new HashMap<String,Object>();
		temp.put("elementsCount", "1");
		parsedSections.add(temp);
		
		for(int i=0;i<parsedActivities.size();i++){
			HashMap<String, Object> activity=parsedActivities.get(i);
			
			temp=new HashMap<String,Object>();
			temp.put("n", activity.get("n"));
			parsedElements.add(temp);
		}
		temp=new HashMap<String,Object>();
		temp.put("elementsCount", parsedActivities.size()+"");
		parsedSections.add(temp);
		//Add the profile links
		
		int linksFound=0;
		for(int i=0;i<GlobalSettings.userManager.adapters.size();i++){
			UserManagerAdapter userAdapt=GlobalSettings.userManager.adapters.get(i);
			
			// A link appears only for adapters whose uidName is a key in the first cfg entry; its
			// value becomes the "surl:" parameter.
			if (parsedConfigs.get(userAdapt.uidName())!=null) {
				temp=new HashMap<String,Object>();
				temp.put("n", userAdapt.userProfileText());
				temp.put("i", userAdapt.descriptiveImage());
				temp.put("a", "surl:");
				temp.put("pr", parsedConfigs.get(userAdapt.uidName()));
				parsedElements.add(temp);
				linksFound++;
			}
		}
		
		// No section is added when no adapter link was found.
		if (linksFound>0) {
			temp=new HashMap<String,Object>();
			temp.put("elementsCount", linksFound);
			temp.put("scs", "yes");
			temp.put("sn","Profile links");
			parsedSections.add(temp);
		}
		
		super.retrieve();
		
	}

	@Override
	/**This is not a traditional source, which differs a bit from the normal behavior of the rest of sources. In this case, a separate function will parse the contents for them and return the splitted parsed elements here.
	 * The source used in this case is the source which the UserProfile GView makes use of.
	 * */
	public void retrieve() {
		replaceables=new String[] {
			"n",		//Name of the element
			"d",		//Description of the element (if available)
			"i",		//Image to show for the element
			"a",		//Action of the element
			"pr",		//Parameter for the action
			"prod",		//Product ID in case it's needed
			"l",		//Parameter for price (only in case it needs to be replaced...)
			"bdg"		//Badge to apply to the element
		};
		
		// Any source other than "own" is read as another user's profile, named by params.
		if (source.equals("own")) buildOwnProfile();
		else buildUserProfile();
	}
}
