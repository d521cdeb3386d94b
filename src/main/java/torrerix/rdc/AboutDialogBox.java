/*
 * Shows the app's about screen. Construct fills the AboutLayout container with rows built by
 * AddLine: version, a fixed date, compatibility, support and website links, and feature
 * descriptions. In the free version without Google Play services it also creates an ad view in
 * adlayout. The lifecycle overrides forward pause, resume and destroy to that ad view, and
 * onConfigurationChanged rebuilds it. On the first start the OK button is disabled and finish() is
 * gated by StartTime, so leaving the screen waits until DefaultWait has passed.
 */
package torrerix.rdc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class AboutDialogBox
extends
Activity 
 {

  /**
   * Holds the ad view only as an opaque handle for the Config helpers; it stays null when no ad
   * was created, which the lifecycle methods check.
   */
  private Object adView=null;
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
	  
	  
	 // The locale is applied before setContentView so that the layout and the getString calls in
	 // Construct use it.
	 DefaultConfigValues dcv=new DefaultConfigValues(this);
	 dcv.ApplyLocale();
	 
      setContentView(R.layout.about);
     
	    Construct();
	    
	    
	    
	    //if application just starting
	    //show advertising and ignore 'back' menu button, because at this step advertising must be displayed
	    	
	    	if(Config.bFreeVersion)
	    	if(!Tools.isGooglePlayServicesAvailable(this))
	    	{
	    	// The flag is read and then cleared at once, so only the first display after it was
	    	// set takes the waiting path.
	    	boolean bApplicationStarting=dcv.IsApplicationStarting(this);
	    	dcv.SetapplicationStarting(this, false);
	    	
	    	if(bApplicationStarting){
	    			//first start - disable button 'ok'
			    	buttonOK.setEnabled(false);
			    	// This tick count gates finish(), so OK and the back key both do nothing until
			    	// DefaultWait ticks have passed; outside this path StartTime stays 0.
			    	StartTime=Tools.GetTickCount();
			    	 
			    	new CountDownTimer(DefaultWait,DefaultWait) {
			    	     public void onTick(long millisUntilFinished) {buttonOK.setEnabled(true);}
			    	     public void onFinish() {buttonOK.setEnabled(true);}
			    	}.start();
	    	}
	    		
	    	
	    	
	  }//if application is just starting

   }//Function onCreate
  
  
  
  
  
 /**
  * Parses text as HTML, adding the header in bold before it unless the header is empty, and
  * appends the row to _doc, which Construct must set first. LinkMovementMethod makes anchors
  * clickable, and bLineEnter appends a blank row as a spacer.
  */
 private void AddLine(String header,String text, boolean bLineEnter)
  {
	 
	 TextView tv;
	 
	 if(header.length()==0 )
	 {
		 tv = new TextView(this);
		 tv.setText(Html.fromHtml(text));
		 _doc.addView(tv);  
	 }
	 else
	 {
		 //header
		 tv= new TextView(this);tv.setText(Html.fromHtml("<B>"+header+"</B> "+text));_doc.addView(tv);  
	 }
	  
	 tv.setMovementMethod(LinkMovementMethod.getInstance());
	 
	 //at the end add enter line		  
	 if(bLineEnter){ TextView tv1 = new TextView(this);tv1.setText(Html.fromHtml(" "));_doc.addView(tv1);}
	 
  }
  
  
  
  /**
   * Used both as the timer length in milliseconds and as the threshold in finish().
   */
  private final int DefaultWait=1500;
  private long StartTime;
  private Button buttonOK; 
  

  @Override
  public void onConfigurationChanged(Configuration conf)
  {
      super.onConfigurationChanged(conf);

      
      
    	if(Config.bFreeVersion)
    	if(!Tools.isGooglePlayServicesAvailable(this))
    	{
        	// A configuration change reaches this method, so the activity is not recreated. The
        	// old ad view is destroyed and removed, and a new ad view replaces adView.
        	LinearLayout ll=(LinearLayout)findViewById(R.id.adlayout);
        	// The old view is destroyed before the container is cleared and a new one is created,
        	// so only one ad view is ever live in adlayout.
        	Config.DestroyAdView(adView);
        	ll.removeAllViews();
        	adView=Config.CreateAdView(this,ll,Constants.adIDForAbout);	
        	
    	}
        
  }  
 
 
  
  
  
  /**
   * Must run after setContentView because every view comes from findViewById; it also sets _doc
   * before the first AddLine call.
   */
  private void Construct()
  {
	  Resources r=getResources();
	
	  Button button = (Button)findViewById(R.id.ButtonGOPRO);	
	  buttonOK = (Button)findViewById(R.id.ButtonOK);	
	  if(Config.bFreeVersion){
		 if(!Tools.isGooglePlayServicesAvailable(this))
		 {
			LinearLayout viewById = (LinearLayout)findViewById(R.id.adlayout);
			adView = Config.CreateAdView(this, viewById, Constants.adIDForAbout);
		 }
	  }else{
		  	button.setVisibility(View.GONE);
		}
	  
	  
    	buttonOK.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			finish();
    		}
    		});
    	
    	button.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    		
    			try {
    				Intent intent=null;
    				// A Samsung build opens the store's deep link and other builds open a market
    				// URI; any failure, such as no app handling the intent, is only logged.
    				if(Constants.DESTINATION_SAMSUNGAPPS)
    				{
    				intent=new Intent();
    				intent.setData(Uri.parse("samsungapps://ProductDetail/torrerix.rdcpro"));
    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				}
    				else
    				{
    				 intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=torrerix.rdcpro"));
    		      	}
    		    	
    		    	startActivity(intent);
    		    
				} catch (Exception e) {
					Log.v("onClick",e.getMessage());
				}
    		
    		
    		}
    		});
	  
	  
	  
      
	  _doc = (LinearLayout) findViewById(R.id.AboutLayout);
      
      // The value stays "?" if the package lookup throws.
      String version="?";
      try {
      PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      version=pinfo.versionName;
      } catch (Exception ee) {}
	
      
     
      
      // For example, "1.2" in a paid Samsung build becomes "1.2 PRO  (SamsungApps)".
      if(!Config.bFreeVersion) version=version+" PRO "; 
      
      if(Constants.DESTINATION_SAMSUNGAPPS)
      {
    	  version=version+" (SamsungApps)"; 
      }
      
      // The deprecated constructor counts years from 1900 and months from zero; the date is fixed
      // in code rather than read from the build.
      @SuppressWarnings("deprecation")
	  Date d=new Date(112+10, 8, 3);
	  
      String versionDate= DateFormat.getDateInstance().format(d); 
     
      AddLine(r.getString(R.string.titleversion),version,false);
      AddLine(r.getString(R.string.titledate),versionDate,false);
      
      String scompatibility=r.getString(R.string.rdcaboutcompatibility)+":";

	      AddLine(scompatibility,"Android 4.0+ (API 14)",false);

      
   
      AddLine(r.getString(R.string.supportservice),"<a href='mailto:support@vendor.example'>support@vendor.example</a>",false);
      
      AddLine(r.getString(R.string.companywebsite),"<a href='http://vendor.example?ref=about'>http://vendor.example</a>",true);
      
 
     
      
      AddLine(r.getString(R.string.akrdcvncclient),r.getString(R.string.rdcaboutwhat),true);
	  
      AddLine(r.getString(R.string.rdcaboutprotocol)+":",r.getString(R.string.rdcaboutprotocols),true);
      
      
     
      
      AddLine(r.getString(R.string.rdcaboutfunctionsword)+":",r.getString(R.string.rdcaboutfunctions),true);
      AddLine(r.getString(R.string.rdcaboutfilestransferword)+":",r.getString(R.string.rdcaboutfilestransfer),true);    
	  
  }
  
  private LinearLayout _doc;
 
  
  @Override
  public void finish()
  {
	  // Calls that arrive early are simply dropped, so the activity stays open.
	  if(Tools.GetTickCount()>=StartTime+DefaultWait)	  
	  		super.finish();
  }  
  
  
  
 @Override
public void onPause() {
	
	 // The ad is paused before the superclass pauses and is resumed after it resumes.
	 if(adView!=null)
       	Config.onPause(adView);  	
    super.onPause();
}  
  
 
 @Override
public void onResume() {
	
	 super.onResume();
	 if(adView!=null)
       	Config.onResume(adView);
	 
}  

 
 @Override
public void onDestroy() {
	 // Only the free version destroys the ad, and it clears the reference afterwards.
	 if(Config.bFreeVersion)
       	if(adView!=null)
	 {
	 	Config.DestroyAdView(adView);
	 		adView=null;
	}
	
    super.onDestroy();
}
 
 
 @Override
public void onStart() {
    super.onStart();
}
 
 
 @Override
public void onStop() {
    super.onStop();
}

  	
}
