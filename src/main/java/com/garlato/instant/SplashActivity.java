/*
 * Shows the splash layout and, when a network connection is available, stores the server base URL
 * and after a delay opens the login screen if no user id is stored or the home screen otherwise.
 * Navigation runs from one Runnable posted on a Handler, and the back key, destruction and a
 * failed GCM check each cancel that same Runnable so a pending navigation is dropped. Without a
 * connection it shows a toast and finishes.
 */
package com.garlato.instant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import utilities.Utils;

public class SplashActivity extends Activity{
	Handler handler;
    Runnable runnable;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        handler = new Handler();
        
        
        // The base URL is written on each online launch, before the delayed Runnable starts any
        // later screen that reads "server_url".
        if (Utils.isConnectingToInternet(getApplicationContext())) {
        	Utils.setValue(this, "server_url", "https://api.feedback-service.example/msgr/?q=");
        	
			// An empty stored "uid" (also the default when none was saved) leads to login after
			// 3000 ms; a stored id goes to home after 2000 ms.
			if (Utils.getValue(this, "uid", "").equals("")) {
				runnable = new Runnable() {
		             @Override
		             public void run() {
		            	 Intent i = new Intent(SplashActivity.this, LoginActivity.class);
		                 startActivity(i);
		                 finish();
		             }
		         };
		         
		         handler.postDelayed(runnable, 3000);
		         
			} else {
				runnable = new Runnable() {
		             @Override
		             public void run() {
		            	 Intent i = new Intent(SplashActivity.this, HomeActivity.class);
		                 startActivity(i);
		                 finish();
		             }
		         };
		         
		         handler.postDelayed(runnable, 2000);
			}
			
		}else{
			Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
			finish();
		}
        // Runs on both paths, including right after finish() in the offline case.
        checkForGCMSupport();
       
    }
	@Override
    public void onStart() {
		
		super.onStart();
		Utils.sendInfoToGoogleAnalytics(this, "Screen", "Splash Screen", "Splash Screen Label", null, "Splash Screen"); 
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Removing the posted Runnable stops the delayed startActivity, so backing out of the
		// splash does not launch the next screen later; the event still goes to super for normal
		// back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handler.removeCallbacks(runnable);
		}
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// A destroyed splash, e.g. after a rotation, must not open the next screen as well.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	/*
     * GCM related functions starts
     */
    private void checkForGCMSupport() {
    	try {
    		// check whether device supports GCM  
    		GCMRegistrar.checkDevice(getApplicationContext());
        	  
        	// check whether Manifest supports GCM or not
        	GCMRegistrar.checkManifest(getApplicationContext());
    		
    	}catch (Exception e) {
    		
    		// Either check throws when GCM cannot work here; the pending navigation is cancelled
    		// first so the finishing splash does not still open the next screen.
    		handler.removeCallbacks(runnable);
            Toast.makeText(this, "GCM is not supported in this device", Toast.LENGTH_SHORT).show();
            finish();
		}
    }
    /*
     * GCM related functions ends
     */
}
