/*
 * Builds and posts push notifications from a parsed ObjNotification, through one shared instance
 * obtained with with(). The constructor loads a density-specific image from assets as the default
 * large icon. showNotification fills a shared builder, then posts the notification that
 * setCustomViewNotification assembles, which chooses the tap action from the item's type and link
 * and shortens long text. The notification methods are synchronized because they share the builder
 * and the stub icon.
 */
package com.lorlavex.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.androidquery.AQuery;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public final class NotificationUtils {

    private static final String TAG = NotificationUtils.class.getName();

    /**
     * Created once by with(). Later calls get this same object, so the context and asset icon from
     * the first call are kept for the whole process.
     */
    private static NotificationUtils instance;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private SharedPreferences preferences;
    private AQuery aq;
    /**
     * Default large icon. showNotification overwrites it with any non-null icon, so later
     * notifications without an icon reuse the last one given.
     */
    private Bitmap stub;
    private Context mycontext;
    Bitmap icondemo=null;
    private NotificationUtils(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        aq = new AQuery(context);
        
        
        // getFileDPI is given one asset name per density and returns the name to load.
        // decodeStream returns null when the image cannot be decoded, which leaves stub null.
        String iconFileName = AdsActivity.getFileDPI(context, "ldpi_icon_light_launch", "mdpi_icon_light_launch.png", "hdpi_icon_light_launch.png","xhdpi_icon_light_launch.png");
    	
    	
    	InputStream iconStream = AdsActivity.loadDataFromAssets(iconFileName,context);
    	
    	 stub = BitmapFactory.decodeStream(iconStream);
    	 try {
    		 if (iconStream != null) {
    			 iconStream.close();
    		 }
    	 } catch (IOException e) {
    		 e.printStackTrace();
    	 }
    	   
        mycontext=context;
        
    }

    /**
     * The first caller's context is kept. The method is synchronized so that two threads cannot
     * each create an instance.
     */
    public static synchronized NotificationUtils with(Context context) {
        return instance == null ? instance = new NotificationUtils(context) : instance;
    }

    public void deleteNotification(int id) {
        notificationManager.cancel(id);
    }

    public void deleteAll() {
        notificationManager.cancelAll();
    }

    /**
     * Does nothing when dto is null. id_push is both the posted notification id, so a repeated
     * id_push replaces the visible notification, and the request code of its tap intent.
     */
    public synchronized void showNotification(String message, Bitmap icon, String title, Long when, PendingIntent intent,  int id, int id_push,Context context,ObjNotification dto) {
    	
    	if (dto!=null){
    	
        builder.setContentText(message);
        if (icon != null) {
            builder.setLargeIcon(icon);
            stub=icon;
        }else{
        	  builder.setLargeIcon(stub);
        }
        if (title != null) {
            builder.setContentTitle(title);
        }
        if (when != null) {
            builder.setWhen(when);
        }
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        boolean isVibrate=true;
        if (isVibrate) {
            builder.setVibrate(new long[] {0, 1000});
        }
        boolean isRingTone=true;
        if (isRingTone) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        builder.setAutoCancel(true);
        // This builder result is posted only if setCustomViewNotification throws IOException.
        // Otherwise the notification built there replaces it, together with its own tap intent,
        // title and text.
        android.app.Notification build = builder.build();
   

        try {
        	build =setCustomViewNotification(icon, title, id_push, message, context, dto);
        	builder.setAutoCancel(true);
        	
			} catch (IOException e) {
				e.printStackTrace();
			}
        notificationManager.notify(id_push, build);
    }
    
    }
    
    /**
     * Type 1 with a link opens the link in an external viewer, and type 2 opens it in AdsActivity.
     * Any other type, or an empty link, leaves the notification with no tap intent. Using id as
     * the request code keeps the PendingIntents of different pushes apart, while
     * FLAG_UPDATE_CURRENT refreshes the extras when an id repeats.
     */
    private android.app.Notification setCustomViewNotification( Bitmap icon,String titleapp,int id, String messageContent,Context context, ObjNotification dto) throws IOException  
    { 
    	
    	PendingIntent result = null;
		if (dto!=null){
		// Type 1: open the link in an external viewer
		if (!TextUtils.isEmpty(dto.getLink()) && dto.getType()==1){
			String url =dto.getLink();
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			result = PendingIntent.getActivity(context, id, i,
					PendingIntent.FLAG_UPDATE_CURRENT);		
		}
		
		// Type 2: open the link inside AdsActivity
		if (!TextUtils.isEmpty(dto.getLink()) && dto.getType()==2){
			String url =dto.getLink();
			Intent i = new Intent(context, AdsActivity.class);
			i.putExtra(AdsActivity.EXTRA_OPEN_LINK, url);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			result = PendingIntent.getActivity(context, id, i,
					PendingIntent.FLAG_UPDATE_CURRENT);		
		}
		}
    	   
         Calendar calendar= Calendar.getInstance();
         // Day, 1-based month (Calendar.MONTH counts from 0) and year, joined by hyphens; it is
         // used only as the ticker of short messages.
         String date = calendar.get(Calendar.DAY_OF_MONTH)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.YEAR);
        
    
         NotificationCompat.Builder notificationBuilder=null;
          NotificationCompat.BigTextStyle bigStyle= new NotificationCompat.BigTextStyle();
         bigStyle.bigText(messageContent);
         System.out.println("Message::"+messageContent);
         System.out.println("Title::"+titleapp);
         // Messages over 40 characters collapse to their first 35 plus "...", so a 50-character
         // message shows 38, and the full text appears in the expanded big-text style. Messages of
         // 40 or fewer characters are shown whole.
         if (messageContent!=null && messageContent.length()>40){
        	 String shortMessage=messageContent.substring(0, 35)+"...";        	
         // Built on the context kept from the constructor; the context argument is used only for
         // the PendingIntent.
         notificationBuilder = new  NotificationCompat.Builder(mycontext);
         notificationBuilder.setContentTitle(titleapp);
         notificationBuilder.setContentText(shortMessage);
         notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
       
         
         notificationBuilder.setLargeIcon(stub);
         notificationBuilder.setContentIntent(result);
         notificationBuilder.setStyle(bigStyle); 
         notificationBuilder.setAutoCancel(true);
         }else{
        	 notificationBuilder = new  NotificationCompat.Builder(mycontext);
             notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
            notificationBuilder.setTicker(date);
             notificationBuilder.setContentTitle(titleapp);
             notificationBuilder.setContentText(messageContent);
             notificationBuilder.setLargeIcon(stub);
           notificationBuilder.setContentIntent(result);
             notificationBuilder.setAutoCancel(true);
         }
         
         android.app.Notification notification = notificationBuilder.build();
         // These flags are added on top of whatever the builder already set.
         notification.flags |=android.app.Notification.FLAG_AUTO_CANCEL;
         notification.flags |=android.app.Notification.FLAG_ONGOING_EVENT;
         notification.flags |=android.app.Notification.FLAG_SHOW_LIGHTS;
         return notification;
         
    }
    

    public static void addNewNotificationType(Context context, int type) {


    }

    /**
     * Only marks the device as registered on the server in GCM's local record; no request is sent.
     */
    public static void registerToObuutServer(final Context context, final String regId) {

    	GCMRegistrar.setRegisteredOnServer(context, true);
        
    }

    public static void addNotificationMessage(Context context, String messageChannelID) {

    }

    public static void addNotificationAll(Context context, String notificationID) {

    }

}
