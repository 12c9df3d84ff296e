/*
 * Relays messages between the app and a remote server over ZeroMQ, using one background thread.
 * Callers hand strings to an in-process PAIR socket. The thread reads them and either reconnects
 * to a new host (text starting with "REBIND") or forwards them through a DEALER socket. Messages
 * arriving on the server's SUB feed or on the DEALER socket are parsed as JSON into an Action,
 * which is performed on the thread that first called getInstance. Until the first rebind,
 * forwarded messages are dropped, because no DEALER socket exists yet.
 */
package com.minevel.Utilities;

import android.os.Handler;

import com.minevel.CoreServices.ACoreServices;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONObject;
import org.zeromq.ZMQ;

public class NotificationManager 
{
	/**
	 * Bound to the looper of the thread that first calls getInstance, and received actions run
	 * there. That first call must therefore come from a thread with a Looper.
	 */
	static Handler mMainThreadHandler = null;
	static ZMQ.Context logger_context;    
    /**
     * Bound end of the in-process pair: rebind, send and log write into it, and the worker thread
     * reads the other end.
     */
    private static ZMQ.Socket notifier;
    
    private static NotificationManager instance = null;
    
    /**
     * The first call creates the instance, the sockets and the worker thread; later calls return
     * the same instance.
     */
    public static NotificationManager getInstance()
    {
    	if (instance == null)
    	{
    		instance = new NotificationManager();
    		mMainThreadHandler = new Handler();
    		
			logger_context = ZMQ.context(1);
	        
			notifier = logger_context.socket(ZMQ.PAIR);
			// Bound here, before the worker thread starts and connects its end.
			notifier.bind("inproc://logging");
	        		
			
			Thread t = new Thread(new Runnable() {
			     @Override
			     public void run() {
			    	 ZMQ.Socket notified = logger_context.socket(ZMQ.PAIR);
			    	 notified.connect("inproc://logging");
			         
			    	 ZMQ.Socket emitter = null;
			    	 ZMQ.Socket subscriber = null;
			    	 
			         // Poll slots follow the order of registration: 0 is the in-process pair, 1
			         // the SUB socket and 2 the DEALER socket.
			         ZMQ.Poller items = new ZMQ.Poller (3);
			         items.register(notified, ZMQ.Poller.POLLIN);
			         
			    	 // Only slot 0 is registered until the first REBIND, so slots 1 and 2 are
			    	 // checked only once items_count becomes 3.
			    	 int items_count = 1;
			    	 String s = null;
			    	 
			         while (true) 
			         {
			             // Blocks until some registered socket has input.
			             items.poll();
			             
			             if (items.pollin(0))
			             {
			            	 try {                                                  
				            	 s = new String (notified.recv(0), "UTF-8");   
							} catch (UnsupportedEncodingException e1) {         
								s = null;                             
							}
			            	 
			            	 if (s != null && s.startsWith("REBIND"))
			            	 {
			            		 s = s.replace("REBIND","");
			            		 
			            		 // Old sockets are unregistered and closed first, so only one pair
			            		 // of connections exists at a time.
			            		 if (emitter != null)
			            		 {
			            			 items.unregister(emitter);
			            			 
			            			 emitter.close();
			            			 
			            			 emitter = null;
			            		 }
			            		 
			            		 emitter = logger_context.socket(ZMQ.DEALER);
			            		 try {                                                  
				            		 // The DEALER identity is UDID + "|" + appID, with appID taken
				            		 // as "1" when it is null.
				            		 emitter.setIdentity(new String (ACoreServices.getUDID() + "|" + (ACoreServices.getAppID()!=null?ACoreServices.getAppID():"1")).getBytes("UTF-8"));   
				            	 } catch (UnsupportedEncodingException e) {         
				            	 }
			            		 
			            		 if (subscriber != null)
			            		 {
			            			 items.unregister(subscriber);
			            			 
			            			 subscriber.close();
			            			 
			            			 subscriber = null;
			            		 }
			            		 
			            		 subscriber = logger_context.socket(ZMQ.SUB);
			            		 
			            		 try {                                                  
				            		 // The SUB socket only receives messages whose topic starts
				            		 // with the app id or with the device UDID.
				            		 subscriber.subscribe((ACoreServices.getAppID()!=null?ACoreServices.getAppID():"1").getBytes("UTF-8"));
			            		 } catch (UnsupportedEncodingException e) {  
								} 
			            		 try {                                                  
				            		 subscriber.subscribe(ACoreServices.getUDID().getBytes("UTF-8"));   
				            	 } catch (UnsupportedEncodingException e) {       
				            	 }
			            		 
			            		 emitter.connect("tcp://" + s + ":7002");
			            		 subscriber.connect("tcp://" + s + ":7001");
			            		 
			            		 items.register(subscriber, ZMQ.Poller.POLLIN);
			            		 items.register(emitter, ZMQ.Poller.POLLIN);
			            		 
			            		 items_count = 3;
			            	 }
			            	 else if (emitter != null)
			            	 {
			            		 try
								{
			            			 JSONObject jo = new JSONObject();
			            			 jo.put("appID", (ACoreServices.getAppID()!=null?ACoreServices.getAppID():"1"));
			            			 jo.put("udid", ACoreServices.getUDID());
			            			 
									 emitter.send(jo.toString().getBytes("UTF-8"),ZMQ.SNDMORE);
				                	 emitter.send(s, 0);	
								} catch (Exception e) {
								}
			            	 }
			             }
			     
			             // A SUB message is a topic frame followed by a JSON payload, which
			             // becomes an Action posted to the handler's thread. Payloads that can't
			             // be parsed are only printed.
			             if (items_count > 1 && items.pollin(1))
			             {
			            	 // first frame is the topic, the payload follows
			            	 subscriber.recv(0);
			            	 
			            	 try { 
			            		 final Action action = ActionManager.actionFromDictionary(new Gson().fromJson(new String (subscriber.recv(0), "UTF-8"), HashMap.class));
								
								 if (action != null)
								 {
									mMainThreadHandler.post(new Runnable() 
									{
					    				@Override
					    				public void run() {
					    					 ActionManager.getInstance().performAction(action);										
					    				}
										
									});
								 }
			            	 } catch (Exception e) {                         
			            		 e.printStackTrace();
			            	 }			            	 
			             }

			             
			             // Replies on the DEALER socket arrive as a single JSON frame and are
			             // handled the same way.
			             if (items_count > 1 && items.pollin(2))
						 {
						    try { 
						    	final Action action = ActionManager.actionFromDictionary(new Gson().fromJson(new String (emitter.recv(0), "UTF-8"), HashMap.class));
					            
					            
								 if (action != null)
								 {
									mMainThreadHandler.post(new Runnable() 
									{
					    				@Override
					    				public void run() {
					    					 ActionManager.getInstance().performAction(action);										
					    				}
										
									});
								 }
			            	} catch (Exception e) {                         
			            		 e.printStackTrace();
			            	}						
						}
			         }
			     }
			});
			
			// The loop never exits, so the thread lives as long as the process.
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
    	}
    	
    	return instance;
    }
    
    /**
     * Asks the worker to reconnect to address. It takes effect later, on the worker thread.
     */
    public void rebind(String address)
    {
        try {                                                  
        	notifier.send(new String ("REBIND" + address).getBytes("UTF-8"),0);   
	    } catch (UnsupportedEncodingException e) {         
	    }
    }
    
    /**
     * Queues a message for the server. It is sent only after a rebind has created the DEALER
     * socket, and the worker drops it before that. Text beginning with "REBIND" is taken as a
     * reconnect.
     */
    public void send(String message)
    {
    	try {                                                  
        	notifier.send(new String (message).getBytes("UTF-8"),0);   
	    } catch (UnsupportedEncodingException e) {         
	    }
    }
    
    /**
     * Sends exactly the same frame as send.
     */
    public void log(String message)
    {
    	try {                                                  
    		notifier.send(new String (message).getBytes("UTF-8"),0);           
	    } catch (UnsupportedEncodingException e) {
	    }
    }
}
