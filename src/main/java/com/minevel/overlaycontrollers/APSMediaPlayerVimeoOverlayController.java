/*
 * Supplies the page for the web-player base, built on the Vimeo player API with its own controls
 * off.
 */
package com.minevel.overlaycontrollers;

// The Vimeo web player for "aps_vimeo_url".
public class APSMediaPlayerVimeoOverlayController extends APSMediaPlayerWebPlayerOverlayController {
	@Override
	protected String page()
	{
		// The page keeps the last load percent in f and sends it with each time update, and
		// command plays, pauses or seeks in seconds. Single quotes in the URL become %27 so it
		// stays inside the quoted script string.
		return "<html><body style='margin:0;background:#000'><div id='p' style='width:100%;height:100%'></div>"
				+ "<script src='https://player.vimeo.com/api/player.js'></script><script>"
				+ "var f=0,p=new Vimeo.Player('p',{url:'" + string("aps_vimeo_url").replace("'", "%27") + "',controls:false,responsive:true});"
				+ "p.ready().then(function(){return p.getDuration()}).then(function(d){player.ready(d)});"
				+ "p.on('progress',function(d){f=d.percent});p.on('timeupdate',function(d){player.time(d.seconds,f)});"
				+ "p.on('play',function(){player.state('playing')});p.on('pause',function(){player.state('paused')});p.on('ended',function(){player.state('ended')});"
				+ "function command(c,s){if(c=='play')p.play();else if(c=='pause')p.pause();else p.setCurrentTime(s)}</script></body></html>";
	}
}
