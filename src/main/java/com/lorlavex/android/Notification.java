/*
 * Registers the device for GCM push messages, reports it to a push server, and provides
 * shared-preference helpers and status broadcasts. initPushNotification registers
 * mHandleMessageReceiver for DISPLAY_MESSAGE_ACTION and gets the GCM registration id. When an id
 * is available, it hands it to registerServer, which posts device identifiers on a background
 * AsyncTask with retries and stores the accepted id and an optional "time" value through saveKey.
 * unregisterServer posts the id to the removal endpoint. Progress and results go out as broadcasts
 * through displayMessage, so mHandleMessageReceiver sees them only after initPushNotification has
 * registered it.
 */
package com.lorlavex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Notification {
       
	 /**
	  * The base URL comes from the "push.api" system property, with the built-in default as
	  * fallback. Both endpoints below are built from it once, when the class loads, so the
	  * property must be set before this class is first used.
	  */
	 public static final String LINK_API=System.getProperty("push.api", "http://api-android.push-host.example/");	
	    public static final String LINK_REGISTER_REGID=LINK_API+"push/add";
	    public static final String LINK_UNREGID= LINK_API+"device/del";

	    /**
	     * Each holds its running task and is cleared in that task's onPostExecute, which AsyncTask
	     * runs on the main thread.
	     */
	    static AsyncTask<Void, Void, Void> mRegisterTask;
	    static AsyncTask<Void, Void, Void> mUnRegisterTask;
	    /**
	     * Passed to GCMRegistrar.register in initPushNotification. It is a non-final static, so it
	     * must be assigned before that call to take effect.
	     */
	    public static String SENDER_ID="YOUR_GCM_SENDER_ID";
	    /**
	     * Intent used to display a message in the screen.
	     */
	    public static String DISPLAY_MESSAGE_ACTION =
	            "."+"DISPLAY_MESSAGE";
	    public static final String EXTRA_MESSAGE = "message";
	    /**
	     * Preference keys: KEY_DEVICE_REG_ID stores the id the server accepted, and
	     * KEY_TIME_START_ADS stores the server's optional "time" value as an int.
	     */
	    public static final String KEY_DEVICE_REG_ID="KEY_DEVICE_REG_ID";
	    public static final String KEY_TIME_START_ADS="KEY_TIME_START_ADS";
	    public static final String KEY_TIME_INSTALLED_APP="KEY_TIME_INSTALLED_APP";
	    /**
	     * These four names are also the form field names sent to the register endpoint.
	     */
	    public static final String KEY_MAC_ADD="MacAdd";
	    public static final String KEY_ANDROID_ID="AndroidID";
	    public static final String KEY_DEVICE_ID="DeviceID";
	    public static final String KEY_OS_VERSION="OSVersion";
	    
	    
	    
	    /**
	     * Maximum number of retries to attempt when trying to
	     * register the device.
	     */
	    private static final int MAX_ATTEMPTS = 5;

	    /**
	     * Default delay (in milliseconds) between consecutive registration
	     * attempts.
	     */
	    private static final int BACKOFF_MILLI_SECONDS = 2000;

	    /**
	     * Tag used on logging statements.
	     */
	    public static final String TAG_GCM = "GCMIntentService";
	    
	    /**
	     * Shared source of the 0-999 ms jitter added to the first retry delay.
	     */
	    private static final Random random = new Random();

		/**
		 * Holds the same text as DISPLAY_MESSAGE_ACTION.
		 */
		public static final String MESSAGE_ACTION = "."
				+ "DISPLAY_MESSAGE";
	    /**
	     * Message used when the server registered the device.
	     */
	    public static final String SERVER_REGISTERED =
	            "From Demo Server: successfully added device!";

	    /**
	     * Message used when the server unregistered the device.
	     */
	    public static final String SERVER_UNREGISTERED =
	            "From Demo Server: successfully removed device!";

	    /**
	     * Message used when an error occurred trying to register the device on
	     * the server.
	     */
	    public static final String SERVER_REGISTERED_ERROR =
	            "Could not register device on Demo Server after %1$d attempts.";

	    /**
	     * Message used when an error occurred trying to unregister the device on
	     * the server.
	     */
	    public static final String SERVER_UNREGISTERED_ERROR =
	            "Could not unregister device on Demo Server (%1$s).";

	    /**
	     * Message used when the device is trying to register on the server (to
	     * display on the screen only).
	     */
	    public static final String SERVER_REGISTERING =
	            "Trying (attempt %1$d/%2$d) to register device on Demo Server.";

	    /**
	     * Message used when messages on GCM were deleted (to display on the
	     * screen only).
	     */
	    public static final String GCM_DELETED =
	            "From GCM: server deleted %1$d pending messages!";

	    /**
	     * Message used when an unrecoverable error occurred on GCM (to display
	     * on the screen only).
	     */
	    public static final String GCM_ERROR = "From GCM: error (%1$s).";

	    /**
	     * Message used when a recoverable error occurred on GCM (to display on
	     * the screen only).
	     */
	    public static final String GCM_RECOVERABLE_ERROR =
	            "From GCM: recoverable error (%1$s).";
	    
	    
	    
	    
	    /**
	     * The startsWith check is case-sensitive and avoids repeating the maker. For example,
	     * maker "HTC" with model "HTC One" gives "HTC One", while maker "samsung" with model
	     * "SM-G900F" gives "Samsung SM-G900F".
	     */
	    public static String getDeviceName() {
		    String manufacturer = Build.MANUFACTURER;
		    String model = Build.MODEL;
		    if (model.startsWith(manufacturer)) {
		      return capitalize(model);
		    } else {
		      return capitalize(manufacturer) + " " + model;
		    }
		}
		
		/**
		 * Null or empty input gives an empty string. A string that already starts upper-case is
		 * returned unchanged, so only the first character is ever altered.
		 */
		private static String capitalize(String s) {
		    if (s == null || s.length() == 0) {
		      return "";
		    }
		    char first = s.charAt(0);
		    if (Character.isUpperCase(first)) {
		      return s;
		    } else {
		      return Character.toUpperCase(first) + s.substring(1);
		    }
		  }
	    
	    /**
	     * Sends the text under EXTRA_MESSAGE with DISPLAY_MESSAGE_ACTION. registerServer calls
	     * this from its background thread, which sendBroadcast permits.
	     */
	    public static void displayMessage(Context context, String message) {
	    Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
	               intent.putExtra(EXTRA_MESSAGE, message);
	               context.sendBroadcast(intent);
	    }
	    
	    
	    /**
	     * Registered in initPushNotification for DISPLAY_MESSAGE_ACTION. On each broadcast it
	     * acquires and then immediately releases WakeLocker, and it does not read EXTRA_MESSAGE.
	     */
	    public final static BroadcastReceiver mHandleMessageReceiver =
	    		new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	WakeLocker.acquire(context);
	    	WakeLocker.release();
	}
	    };
		    
	  /**
	   * Filled by initPushNotification and read by unregisterServer. registerServer takes its own
	   * deviceName parameter, which hides this field inside that method.
	   */
	  static String deviceName="";
	  /**
	   * commit() writes synchronously on the caller's thread. The overloads store the value as
	   * String, long or int, and getKey must later be called with the same type, since
	   * SharedPreferences throws ClassCastException on a type mismatch.
	   */
	  public static void saveKey(final Context context,String key,String value) {
		  
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			final SharedPreferences.Editor prefEditor = pref.edit();
			prefEditor.putString(key, value);
			prefEditor.commit();	
			
	}
	  public static void saveKey(final Context context,String key,long value) {
		  
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				final SharedPreferences.Editor prefEditor = pref.edit();
				prefEditor.putLong(key, value);
				prefEditor.commit();	
				
		}
	  public static void saveKey(final Context context,String key,int value) {
		  
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				final SharedPreferences.Editor prefEditor = pref.edit();
				prefEditor.putInt(key, value);
				prefEditor.commit();	
				
		}
	   /**
	    * Returns defvalue when the key is absent. For example, KEY_TIME_START_ADS is stored as an
	    * int, so it must be read with the int overload, not the long one.
	    */
	   public static String getKey(final Context context,String key,String defvalue) {
		   
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				return pref.getString(key, defvalue);
		}
		public static long getKey(final Context context,String key,long defvalue) {
			   
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				return pref.getLong(key, defvalue);
		}
		public static int getKey(final Context context,String key,int defvalue) {
			   
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				return pref.getInt(key, defvalue);
		}

			  //UNREGISTER PUSH
			    public static void unregisterServer(final Context context,final String regID) {

		        
			    	    // Queues a background POST of DeviceRegID, the static deviceName and the
			    	    // package name to the removal endpoint; the response is not read.
			    	    Log.i(TAG_GCM, "unregistering device (regId = " + regID + ")");
			    	    try {
			    	    	mUnRegisterTask = new AsyncTask<Void, Void, Void>() {

			    	    	    @Override
			    	    	    protected Void doInBackground(Void... params) {
			    	    	    	
			    	                  
			    	    	    	 List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			    	    	    	 
			    	    	    	 params1.add(new BasicNameValuePair("DeviceRegID", regID));
			    	    	    	 params1.add(new BasicNameValuePair("DeviceName", deviceName));
			    	    	    	 params1.add(new BasicNameValuePair("PackageName", context.getPackageName()));
			    	    	    	 
			    	    	    	 JSONParser parser = new JSONParser();

				    	    	    	parser.makeHttpRequest(LINK_UNREGID, "POST", params1);
				    	    	    		    	    	    	

			    	    	     return null;
			    	    	    }


			    	    	    @Override
			    	    	    protected void onPostExecute(Void result) {
			    	    	        mUnRegisterTask = null;
			    	    	    }


			    	    	};
			    	    	// execute returns at once, so the flag reset and the success broadcast
			    	    	// below happen without waiting for the POST. The catch sees only
			    	    	// exceptions thrown on this thread while building or starting the
			    	    	// task.
			    	    	mUnRegisterTask.execute(null, null, null);

			    	        GCMRegistrar.setRegisteredOnServer(context, false);
			    	        displayMessage(context, SERVER_UNREGISTERED);
			    	    } catch (Exception e) {
			    	    	 displayMessage(context, String.format(
			                         SERVER_UNREGISTERED_ERROR, e.getMessage()));
			    	        
			    	    }
			    	    
			    }
			    //REGISTER PUSH
			    public static void registerServer(final Context context, final String regID,final String deviceName) {

		        
			    	System.out.println("cccccccccccccc::"+regID);
			         // Returns to the caller right away; the outcome is reported only through
			         // broadcasts, the GCM registered-on-server flag and saved preferences.
			         mRegisterTask = new AsyncTask<Void, Void, Void>() {

			    	    @Override
			    	    protected Void doInBackground(Void... params) {
			    	        // The first delay is 2000 ms plus 0-999 ms of jitter, and it doubles
			    	        // after each failed attempt. With jitter 500 the waits are 2500, 5000,
			    	        // 10000 and 20000 ms: four waits for five attempts, because the last
			    	        // failure breaks before sleeping.
			    	        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
			    	        
			    	        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			    	            Log.d(TAG_GCM, "Attempt #" + i + " to register");
			    	            
			    	            try {
			    	            	
			    	            	displayMessage(context, String.format(
			    	            			SERVER_REGISTERING, i, MAX_ATTEMPTS));
			    	               
			    	            		// The identifiers are read again on every attempt and sent
			    	            		// with the OS API level, regID, deviceName and package
			    	            		// name as form fields.
			    	            		String androidID=Utilities.getAndroidId(context);
			    	            		String deviceID=Utilities.getDeviceId(context);
			    	            		String mac= Utilities.getMacAddress(context);
			    	                	 List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				    	    	    	 params1.add(new BasicNameValuePair(KEY_MAC_ADD,mac));
				    	    	    	 params1.add(new BasicNameValuePair(KEY_ANDROID_ID, androidID));
				    	    	    	 params1.add(new BasicNameValuePair(KEY_DEVICE_ID, deviceID));
				    	    	    	 params1.add(new BasicNameValuePair(KEY_OS_VERSION, String.valueOf(Build.VERSION.SDK_INT)));
				    	    	    	 params1.add(new BasicNameValuePair("DeviceRegID", regID));
				    	    	    	 params1.add(new BasicNameValuePair("DeviceName", deviceName));
				    	    	    	 params1.add(new BasicNameValuePair("PackageName", context.getPackageName()));
				    	    	    	 
				    	    	    	 JSONParser parser = new JSONParser();

				    	    	    	// A null result skips straight to the throw below, so it
				    	    	    	// counts as a failed attempt.
				    	    	    	String resultRegister= parser.makeHttpRequest(LINK_REGISTER_REGID, "POST", params1);
				    	    	    				    	                    
				    	    	    	
			    	                    System.out.println("ResultRegister::"+resultRegister);
			    	            	if (resultRegister!=null){
			    	            		JSONObject jsonResponse= new JSONObject(resultRegister);
			    	            		
			    	            		// getBoolean throws if "status" is missing or not a
			    	            		// boolean, which also lands in the catch and retries. A
			    	            		// false status falls through to the throw.
			    	            		boolean status=jsonResponse.getBoolean("status");
					    	            if(status) {
						    	            	// On success the GCM flag is set, the id is saved,
						    	            	// and the optional "time" integer is stored under
						    	            	// KEY_TIME_START_ADS. The method then returns, so no
						    	            	// further attempts run.
						    	            	GCMRegistrar.setRegisteredOnServer(context, true);
						    	            	saveKey(context, KEY_DEVICE_REG_ID,regID);
						    	            	
						    	            	if(jsonResponse.has("time")){
						    	            	int time=jsonResponse.getInt("time");
						    	            	saveKey(context, KEY_TIME_START_ADS, time);
						    	            	}
						    	                displayMessage(context, SERVER_REGISTERED);			    	              
						    	                return null;
					    	            }
			    	            	
			    	            	
			    	            	}
			    	            	// Thrown deliberately so that every non-success outcome shares
			    	            	// the logging and retry path in the catch.
			    	            	throw new Exception("Server did not register the device: " + resultRegister);
			    	            } catch (Exception e) {
			    	            	
			    	                Log.e(TAG_GCM, "Failed to register on attempt " + i + ":" + e);
			    	            
			    	                    // No sleep follows the final attempt; breaking leads to
			    	                    // the failure broadcast, which reads "after 5 attempts".
			    	                    if (i == MAX_ATTEMPTS) {
			    	                        break;
			    	                    }
			    	                    try {
			    	                    	
			    	                        Log.d(TAG_GCM, "Sleeping for " + backoff + " ms before retry");
			    	                        Thread.sleep(backoff);
			    	                        
			    	                    } catch (InterruptedException e1) {
			    	                        Log.d(TAG_GCM, "Thread interrupted: abort remaining retries!");
			    	                        // Restores the interrupt flag and stops without
			    	                        // sending the failure broadcast.
			    	                        Thread.currentThread().interrupt();
			    	                        return null;
			    	                    }
			    	                    // increase backoff exponentially
			    	                    backoff *= 2;
			    	                
			    	                
			    	            }
			    	        }
			    	        displayMessage(context, String.format(SERVER_REGISTERED_ERROR, MAX_ATTEMPTS));
			    	        
			    	        return null;
			    	    }

			    	    @Override
			    	    protected void onPostExecute(Void result) {
			    	        mRegisterTask = null;
			    	    }

			    	};
			    	mRegisterTask.execute(null, null, null);
			    }
			    
			    /**
			     * Records whether mHandleMessageReceiver is registered, so a repeat call can
			     * remove it before registering again and receivers do not pile up.
			     */
			    static boolean isReceiverRegistered=false;
			    
			    /**
			     * The receiver is registered on the given context, so it lives only as long as
			     * that context. checkDevice and checkManifest run first, so device or manifest
			     * problems surface before any registration work.
			     */
			    public static void initPushNotification(Context context){
			    	
			        GCMRegistrar.checkDevice(context);
			    	GCMRegistrar.checkManifest(context);
			    	// Exceptions from unregisterReceiver are ignored. Such an exception occurs,
			    	// for example, when the earlier registration was made on a different context.
			    	try{
			    		if(isReceiverRegistered){
			    		context.unregisterReceiver(mHandleMessageReceiver);
			    		}		    	
			    	}catch (Exception e) {
					}
			    	context.registerReceiver(mHandleMessageReceiver,
			    	         new IntentFilter(DISPLAY_MESSAGE_ACTION));
			    	isReceiverRegistered=true;
					    	// Get GCM registration id
			    	    String regId = GCMRegistrar.getRegistrationId(context);
			    	    Log.d("GCMRegistrar.getRegistrationId(this)==>:",regId);
			    	    
			    	    System.out.println("aaaaaaaaaaaaaaaaaa555555"+regId);
			    	    // Stores the readable name in the static field, so a later
			    	    // unregisterServer call can send it.
			    	    if(getDeviceName()!=null){
			    	    	deviceName=getDeviceName();
			    	    }
			    	    // Check if regid already presents
			    	    if (TextUtils.isEmpty(regId)) {
			    	     // Device is not registered on GCM
			    	    	GCMRegistrar.register(context, SENDER_ID);
			    	    	// register only requests an id, so it is read again here. If it is
			    	    	// still empty, the block below is skipped and no server call is made
			    	    	// from this call.
			    	    	regId = GCMRegistrar.getRegistrationId(context);
			    	        }
			    	    	System.out.println("aaaaaaaaaaaaaaaaaa6666"+regId);
			    	    	// Both branches call registerServer, so the id is posted to the server
			    	    	// on every call, even when GCM already records it as registered there.
			    	    	if (!TextUtils.isEmpty(regId)) {
			    	        	
			    	        	//ADD TO SERVER
			    	        	if(GCMRegistrar.isRegisteredOnServer(context)){
			    	        		
			    	        		registerServer(context, regId,deviceName);
						    	    } else {
						    	        // Register on the server; it retries a few
						    	        // times and displays a message on failure.
						    	    	System.out.println("aaaaaaaaaaaaaaaaaa66666666"+regId);
						    	    	registerServer(context, regId,deviceName);
						    	        
						    	    }
		    			    }
			    	
			    }
	    
  }
