package com.zalnovio.app.data;

import com.zalnovio.app.LocalizationManager;

/**
 * Sharing texts; several getters fall back to another field when their own is null, but an empty
 * string is returned as is.
 */
public class SocialInfo {
	 
	 // The dialog title
	 private String dialogTitle;
	 // OPTIONAL - The title for twitter sharing . if empty , title will be used
	 private String twitterTitle;
	 // OPTIONAL - The description for facebook sharing . if empty , short description will be used
	 private String fbDesc;
	 // OPTIONAL - The subject for email sharing . if empty , title will be used
	 private String emailSubject;
	 // OPTIONAL - The email body . if empty , short description will be used
	 private String emailBody;
	 // OPTIONAL - The twitter from (@<<user>>)
	 private String twitterFrom;
	 // OPTIONAL - the title for the short description that will be use for twitteer
	 private String title;
	 // OPTIONAL - A string that shows the short description of the application / site that appears when the link is posted
	 private String shortDesc;
	 // OPTIONAL- The URL to the page being shared.
	 private String url;
	 
	 
	 
	 
	 public String getTwitterFrom() {
		return this.twitterFrom;
	}
	 
	 public String getTitle() {
		 return this.title;
	 }
	 
	 public String getEmailBody()
	 {
		 // Falls back to shortDesc only on null, not on empty, despite the field comment.
		 return this.emailBody == null ? this.shortDesc : this.emailBody;
	 }
	 
	 public String getTwitterTitle()
	 {
		 // Same null-only fallback, here to title.
		 return this.twitterTitle == null ? this.title :this.twitterTitle;
	 }
	 
	 public String getFbDesc()
	 {
		 return this.fbDesc == null ? this.shortDesc : this.fbDesc;
	 }
	 
	 public String getEmailSubject()
	 {
		 return this.emailSubject == null ? this.title : this.emailSubject;
	 }
	 
	 public String getUrl()
	 {
		 return this.url; 
	 }
	 
	 public String getDialogTitle()
	 {
		 // With no dialog title set, the localized "TitleShareVia" string is used each time it is
		 // read.
		 return this.dialogTitle == null ?  LocalizationManager.getInstance().getTranslatedString("TitleShareVia",null) : this.dialogTitle;
	 } 
	 
	 public String getShortDesc(){
		 return shortDesc;
	 }
	 
	// Setter Methods 

	public void setTwitterFrom( String twitterFrom )
	{
	    this.twitterFrom = twitterFrom;
	}

	public void setTitle( String title )
	{
	    this.title = title;
	}

	public void setEmailBody( String emailBody )
	{
	    this.emailBody = emailBody;
	}

	public void setTwitterTitle( String twitterTitle )
	{
	    this.twitterTitle = twitterTitle;
	}

	public void setFbDesc( String fbDesc )
	{
	    this.fbDesc = fbDesc;
	}

	public void setEmailSubject( String emailSubject )
	{
	    this.emailSubject = emailSubject;
	}

	public void setUrl( String url )
	{
	    this.url = url;
	}

	public void setDialogTitle( String dialogTitle )
	{
	    this.dialogTitle = dialogTitle;
	}
	
	public void setShortDesc( String shortDesc)
	{
		this.shortDesc = shortDesc;
	}
}
