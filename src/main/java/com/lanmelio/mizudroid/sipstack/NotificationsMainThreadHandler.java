/*
 * Runs on the given Looper's thread and passes the string stored under the "sipnotification" key
 * of each message's Bundle to SipEngine.instance.handleNotification. A null message, an empty
 * string or a missing engine instance is skipped. Any Throwable is logged with the step reached
 * instead of reaching the looper.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class NotificationsMainThreadHandler extends Handler {

    public NotificationsMainThreadHandler(Looper looper) {
    	super(looper); 
    }

    public void handleMessage( Message msg ) {
    	int step = 1;
    	String notification = null;

    	try{
	        if( msg != null && msg.getData() != null){
	    		
	        	Bundle bundle = msg.getData();
	        	if(bundle==null)
	        		return;
	        	
	        	step = 2;
	        	notification = bundle.getString("sipnotification" );
	        	if( notification != null && notification.length()>0 ){
	        		step = 3;
	        		if(SipEngine.instance!=null){
	        			step = 4;
		        		SipEngine.instance.handleNotification(notification);
	        		}
	        	}
	        }
    	}
    	catch (Throwable th){
    		SipEngine.logDirect("ERROR, catch in NotificationsMainThreadHandler ("+Integer.toString(step)+") "+th.getMessage());
    	}
    }
}
