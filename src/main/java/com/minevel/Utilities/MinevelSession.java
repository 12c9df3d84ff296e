/*
 * Records one usage session, its start time and the names of pages shown, and hands them to
 * AnalyticsService when the session ends. addPages appends during use, doOnResume restarts the
 * clock and empties the list, and doxActionOnExit reads everything at that moment and starts the
 * service, so only data since the last resume is reported.
 */
package com.minevel.Utilities;

import android.content.Intent;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.Main.AnalyticsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Session tracking
 */
public class MinevelSession {

	private Date sessionStart;
	private ArrayList<String> pages;
	
	/**
	 * Constructor
	 */
	public MinevelSession() {
		this.sessionStart = new Date();
		this.pages = new ArrayList<String>();
	}
	
	/**
	 * Get session start
	 */
	public String getSessionStart() {
		// Times use day-month-year with a 24-hour clock in the US locale, so the output does not
		// vary with device language.
		SimpleDateFormat dt1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
		return dt1.format(sessionStart);
	}
	
	/**
	 * Get session end
	 */
	public String getSessionEnd() {
		SimpleDateFormat dt1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
		// The end time is not stored; it is the time of this call.
		return dt1.format(new Date());
	}
	
	/**
	 * Get pages visited as JSON
	 */
	public String getJSONPages() {
		// Gives the names in visit order as a JSON array string, duplicates kept.
		return new JSONArray(pages).toString();
	}
	
	/**
	 * Get number of pages visited
	 */
	public String getNumberPages() {
		return String.valueOf(pages.size());
	}
	
	/**
	 * Action on resume
	 */
	public void doOnResume() {
		// Resetting both start and pages keeps a report from mixing pages shown before the app was
		// paused.
		sessionStart = null;
		//Set start
		sessionStart = new Date();
		
		//Clear already tracked pages
		pages.clear();
		
	}
	
	/**
	 * Action on exit
	 */
	public void doxActionOnExit() {
		//Call as service
		Intent analyticsService = new Intent(ACoreServices.getContext(), AnalyticsService.class);
        analyticsService.putExtra("appId", ACoreServices.getAppID());
        analyticsService.putExtra("pages", getJSONPages());
        analyticsService.putExtra("page_count", getNumberPages());
        analyticsService.putExtra("session_start", getSessionStart());
        analyticsService.putExtra("session_end", getSessionEnd());
        analyticsService.putExtra("xurl", CoreGlobalSettings.getXUrl());
        // All extras are strings, the page count included, and the app's context starts the
        // service.
        ACoreServices.getContext().startService(analyticsService);
	}
	
	/**
	 * Log page
	 */
	public void addPages(String pageName) {
		//Log page array
		this.pages.add(pageName);
	}

}
