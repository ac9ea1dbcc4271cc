/*
 * Holds one push item with plain getters and setters, filled from a JSON object by
 * parserObjNotification using the key constants defined here. NotificationUtils reads its type and
 * link to decide what tapping the notification does.
 */
package com.lorlavex.android;

import org.json.JSONObject;

public class ObjNotification {

	private int mID;
    private String mIcon;
    private String mLink;
    private String mTitle;
    private String mMessage;
    /**
     * Stays 0 unless set. parserObjNotification always sets it, using 1 when the key is absent.
     */
    private int mType;
	private String mPackageName;
	private String mAmount;

	/**
	 * JSON keys read by parserObjNotification; the message text comes from the "Content" key.
	 */
	public static final String NOTIFICATION_ID = "ID";
	public static final String NOTIFICATION_PACKAGE = "Package";
	public static final String NOTIFICATION_LINK = "Link";
	public static final String NOTIFICATION_TITLE = "Title";
	public static final String NOTIFICATION_MESSAGE = "Content";
	public static final String NOTIFICATION_AMOUNT = "Amount";
	public static final String NOTIFICATION_ICON = "Icon";
	public static final String NOTIFICATION_TYPE = "Type";
	
	public void setType(int type) {
		mType = type;
	} 	
	public int getType() {
		return mType;
	} 
	
	public void setID(int id) {
		mID = id;
	} 
	public int getID() {
		return mID;
	} 
	
    public void setTitle(final String title) {
        this.mTitle  = title ;
    }
    public String getTitle() {
        return this.mTitle;
    }
    
    public void setIcon(final String icon) {
        this.mIcon  = icon ;
    }
    public String getIcon() {
        return this.mIcon;
    }
    
    public void setLink(final String link) {
        this.mLink  = link ;
    }
    public String getLink() {
        return this.mLink;
    }
    
    public void setMessage(final String message) {
        this.mMessage  = message ;
    }
    public String getMessage() {
        return this.mMessage;
    }
    
    public void setPackageName(final String packageName) {
        this.mPackageName  = packageName ;
    }
    public String getPackageName() {
        return this.mPackageName;
    }

    public void setAmount(final String amount) {
        this.mAmount  = amount ;
    }
    public String getAmount() {
        return this.mAmount;
    }
    
    /**
     * Every key except Type is required. A missing or wrongly typed key makes the whole result
     * null, for example an object without "Amount". Callers must check for null; showNotification
     * skips a null item.
     */
    public static ObjNotification parserObjNotification(JSONObject jsonObject) {
    	ObjNotification dto = new ObjNotification();
        try {
        	dto.setID( jsonObject.getInt(NOTIFICATION_ID));
			dto.setIcon( jsonObject.getString(NOTIFICATION_ICON));
			dto.setLink( jsonObject.getString(NOTIFICATION_LINK));
			dto.setTitle( jsonObject.getString(NOTIFICATION_TITLE));
			if (jsonObject.has(NOTIFICATION_TYPE)){
			dto.setType( jsonObject.getInt(NOTIFICATION_TYPE));
			}else{
				// The default of 1 makes the link open in an external viewer in NotificationUtils.
				dto.setType(1);
			}
			dto.setMessage( jsonObject.getString(NOTIFICATION_MESSAGE));
			dto.setPackageName( jsonObject.getString(NOTIFICATION_PACKAGE));
			dto.setAmount( jsonObject.getString(NOTIFICATION_AMOUNT));
        	
        } catch (Exception e) {
        	dto = null;            
        }

        return dto;
	}
    
}
