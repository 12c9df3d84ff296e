/*
 * Builds the YouTube iframe page for the web-player base, taking the video id from the link.
 */
package com.minevel.overlaycontrollers;

import android.net.Uri;

// The YouTube web player for "aps_youtube_url" (a watch?v= link or a link ending in the video id).
public class APSMediaPlayerYoutubeOverlayController extends APSMediaPlayerWebPlayerOverlayController {
	@Override
	protected String page()
	{
		Uri uri = Uri.parse(string("aps_youtube_url"));
		// A watch link with v=abc gives abc from the query, and a link whose path ends in /abc
		// gives its last segment, abc.
		String id = uri.getQueryParameter("v") != null ? uri.getQueryParameter("v") : uri.getLastPathSegment();
		// Only word characters and hyphens of the id are kept. Player states 0, 1 and 2 map to
		// ended, playing and paused, and any other state sends an empty name, which the base
		// ignores. The time is polled every 500 ms.
		return "<html><body style='margin:0;background:#000'><div id='p'></div><script src='https://www.youtube.com/iframe_api'></script><script>"
				+ "var p;function onYouTubeIframeAPIReady(){p=new YT.Player('p',{width:'100%',height:'100%',videoId:'" + id.replaceAll("[^\\w-]", "") + "',"
				+ "playerVars:{playsinline:1,controls:0},events:{onReady:function(){player.ready(p.getDuration())},"
				+ "onStateChange:function(e){player.state(e.data==0?'ended':e.data==1?'playing':e.data==2?'paused':'')}}})}"
				+ "setInterval(function(){if(p&&p.getCurrentTime)player.time(p.getCurrentTime(),p.getVideoLoadedFraction())},500);"
				+ "function command(c,s){if(c=='play')p.playVideo();else if(c=='pause')p.pauseVideo();else p.seekTo(s,true)}</script></body></html>";
	}
}
