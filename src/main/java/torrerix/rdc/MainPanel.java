/*
 * Shows saved remote-desktop bookmarks as a grid of preview images with name and address text, and
 * stores them in the "sites" SharedPreferences plus one "previewN.png" file per position.
 * ReadConfig loads the stored entries into _BookmarksList and builds each cell through
 * AddFavoriteToLayout. WriteConfig writes the list back in order and renumbers each bookmark's
 * index, so list position, "siteN" keys, preview file and grid cell always line up. Edits go
 * through child activities started for result, and onActivityResult merges their results, redraws
 * and saves. Import runs continueDeserialize off the UI thread and posts each step to the UI
 * thread through m_handler, waiting on a semaphore until that step finishes.
 */
package torrerix.rdc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.StrictMode;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;

/**
 * The activity is itself the click and long-click listener of every cell view; each of those views
 * carries its Bookmark as tag, so the handlers need no lookup.
 */
public class MainPanel extends Activity implements View.OnClickListener , View.OnLongClickListener
{
	/**
	 * Holds two table rows per grid row: first a row wrapping a horizontal LinearLayout of cells,
	 * then a one-pixel separator row. RedisplayFavorites empties and rebuilds it.
	 */
	private TableLayout 			_FavoriteLayouts;
	/**
	 * Position i here must match the "site"+i preference keys, "preview"+i+".png" and the i-th
	 * grid cell. Several methods lock on this list while reading or changing it.
	 */
	private ArrayList<Bookmark>   	_BookmarksList = new ArrayList<Bookmark>();
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	final int ACTIVITY_CONFIGUREBOOKMARK = 10001;
	final int ACTIVITY_REMOTEDESKTOP = 10002;
	final int ACTIVITY_DEFAULTCONFIG= 10003;
	/**
	 * Snapshot taken in onCreate; its PreferedLang is compared with a fresh load after the
	 * settings screen closes to detect a language change.
	 */
	private DefaultConfigValues  	_StartupConfigValues;
	/**
	 * Created with the activity, so it posts to the main thread; continueDeserialize relies on
	 * that to run list and view changes there.
	 */
	private Handler 				m_handler = new Handler();
	/**
	 * Flipped after each successful sort, so repeated Sort picks alternate between ascending and
	 * descending order.
	 */
	private boolean                 sortAscending = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.v("akrdcstart","akrdcstart");
		// Allows disk and network work on the main thread, which ReadConfig and WriteConfig do
		// directly.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		
		super.onCreate(savedInstanceState);
		// Logs every system locale before the app applies its own configured locale below.
		LocaleList list =getResources().getConfiguration().getLocales();
		for(int i=0;i<list.size();i++)
		{
			Log.v("Configuration locale: ",list.get(i).getDisplayName()+"-tag="+list.get(i).toLanguageTag()); 	
		}
		
		_StartupConfigValues = new DefaultConfigValues(this);
		// The starting flag is set here and cleared at the end of onCreate, except when the
		// interstitial path is taken.
		_StartupConfigValues.SetapplicationStarting(this,true);
		
		_StartupConfigValues.ApplyLocale();		
		
		// A nonzero logLevel switches debug logging on; the toast tells whether Log.setDebugMode
		// succeeded and shows the level in parentheses.
		if(_StartupConfigValues.logLevel != 0)
		{
			if(Log.setDebugMode(true, _StartupConfigValues.logLevel))
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.debugmodeactivated)+" ("+_StartupConfigValues.logLevel+")", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.debugmodeerror)+" ("+_StartupConfigValues.logLevel+")", Toast.LENGTH_LONG).show();
		}
		Log.v("current API",String.format("%1$d",android.os.Build.VERSION.SDK_INT));
		// The version name is only logged; "unknow" is used when the package lookup fails.
		String sVersionName="";
		try 
		{			
			sVersionName	= this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (Exception e)
		{
			Log.v("onCreate get version",e.toString());
			sVersionName="unknow";
		}
		
		if(Config.bFreeVersion)
			Log.v("AKRDC","Free "+sVersionName);
		else
			Log.v("AKRDC","PRO"+sVersionName);
		// Vibrator settings are applied once here and again when the settings screen is closed
		// without RESULT_OK.
		Tools.EnableVibrator(_StartupConfigValues.bVibrator);
		Tools.EnableAudioVibrator(_StartupConfigValues.bAudioVibrator);

		setContentView(R.layout.mainpanel);
		
		// Must be looked up before DisplayFavorites, because AddFavoriteToLayout adds its rows to
		// this table.
		_FavoriteLayouts = (TableLayout)findViewById(R.id.tableLayout1);	
		DisplayFavorites();
		boolean bDisplayinterstitialAd = false;
		if(Config.bFreeVersion)
		{
			try
			{
				Config.InitializeAds(this);
			}catch(Exception e){Log.v("Config.InitializeAds","exp");}

			// The forced display happens only when more than FORCEABOUTBOXDISPLAYMS has passed
			// since the first start and at least DONTDISPLAYABOUTBOXBEFOREMS since the last forced
			// display.
			long   currentOpenedNb = _StartupConfigValues.ApplicationFirstStartDate;
			if( Tools.DateTimeNow() > currentOpenedNb + Constants.FORCEABOUTBOXDISPLAYMS
			        && Tools.DateTimeNow() >=  _StartupConfigValues.LastAboutForcedDate + Constants.DONTDISPLAYABOUTBOXBEFOREMS )
		    {
		        try
		        {
		            // The interstitial is only created when Google Play services are available; a
		            // progress dialog is passed along while it loads. Failures are logged and the
		            // forced time is still recorded.
		            if(Tools.isGooglePlayServicesAvailable(this))
					{
						Config.CreateInterstitialView(this,(ProgressDialog) ProgressDialog.show(this, "", getResources().getString(R.string.loadingpleasewait), false));	    	   
					}
		        }catch(Exception e)
		        {
		        	Log.v("bInterstitielAvaiable",e.toString());
		        }
		    	// Recording the time now makes the next launch wait at least
		    	// DONTDISPLAYABOUTBOXBEFOREMS before forcing it again.
		    	DefaultConfigValues  	tempConfig = new DefaultConfigValues(this);
		    	tempConfig.SetLastAboutForcedTimeNow(this);     
		    	bDisplayinterstitialAd = true;
		    }
		}
		// On the interstitial path the starting flag stays set; otherwise startup is marked
		// finished here.
		if(!bDisplayinterstitialAd)
			_StartupConfigValues.SetapplicationStarting(this,false);
		showNotification();
	}
	
	public void onMenuAddSite()
	{
		{
		    // Placeholder for a new site: default name, port 5900, empty host and credentials,
		    // gray preview. It is not added to _BookmarksList here; it only travels to
		    // ConfigureBookmark, and the dummy flag makes FillText show it as a new site.
		    Bookmark _TheBookmark = new Bookmark(getResources().getString(R.string.newshortcutdefaultname) , 
					                         "",
					                         5900,
					                         "",
					                         "",
					                         "",
					                         CreateDefaultBookmarkBitmap(),
					                         true);  
		    _TheBookmark.SetDummy(true);
		    ConfigureBookmark(_TheBookmark);               
		}
	}
	
	public void onMenuConfiguration()
	{	
		// The result comes back under ACTIVITY_DEFAULTCONFIG, where a language change restarts
		// this activity.
		Intent i = new Intent(this,DefaultConfigActivity.class);	
	    startActivityForResult(i,ACTIVITY_DEFAULTCONFIG);         
	}

	public void onMenuHelp()
	{
		Intent i = new Intent(this,AboutDialogBox.class);		
	    startActivity(i);	
	}
	
	private void onImportSettings()
	{
        // Reading the file is done by ImportExport, which calls back into continueDeserialize.
        new ImportExport(this).Import();
	}
	
	private void onExportSettings()
	{
	    // The live list is passed, so the export reflects the current order and contents.
	    new ImportExport(this).export(_BookmarksList);
	}

	
	/**
	 * Must run on a thread other than the main one: each step is posted to m_handler and this
	 * thread blocks on a zero-permit Semaphore until the posted runnable releases it. Steps: save
	 * then clear the current list, read the site count, deserialize each site in its own posted
	 * runnable, then either redraw and save, or reload the saved list and throw. Errors inside
	 * posted steps come back as text in the ThreadBridge.
	 */
	public void continueDeserialize(final ImportExport importer,FileInputStream inputStream,int version) throws Exception
	{
	    Log.v("continueDeserialize","step1");
	    // Final copies let the anonymous runnables capture the stream and version.
	    final FileInputStream   currentInputStream=inputStream;
	    // Zero permits, so acquire below blocks until the runnable's release.
	    Semaphore			mutex = new Semaphore(0);
        final ThreadBridge    		bridge = new ThreadBridge(mutex);
        final int  					fversion = version;
        m_handler.post(new Runnable() {
            public void run() 
            {
            	try
            	{
            		continueDeserializePrivateSaveAndClearCurrent(importer,currentInputStream);
            	}catch(Exception e)
            	{
            		Log.v("continueDeserialize",e.toString());
            		bridge.m_errorString = e.toString();
            	}        
                bridge.m_sem.release();
            }  
        });
        // Waits for save-and-clear; the preferences now hold the pre-import list, which the
        // failure branch later reloads.
        mutex.acquire();	
        // An error from saving or clearing stops the import before the site count is read from the
        // stream.
        if(bridge.m_errorString!="")
        {
            throw new Exception(bridge.m_errorString);
        }
        
        Log.v("continueDeserialize","step2");
        	
        // Read on this thread, between UI steps; the site data itself is read inside each posted
        // runnable. A count of zero or less skips the loop, so the cleared list is saved and no
        // sites remain.
        int nSitesCount = ImportExport.readINT32(currentInputStream);
        Log.v("continueDeserialize","sites to deserialize:"+nSitesCount);		
        String errorString="";
    	if(nSitesCount >=0)
        {
            for(int i=0;i<nSitesCount;i++)
            {           
                Semaphore           mutex2 = new Semaphore(0);
                final ThreadBridge        bridge2 = new ThreadBridge(mutex2);
                // One-based so the progress text reads like "1 of 3" through "3 of 3".
                final int finali = i+1;
                final int		fnSitesCount = nSitesCount;
                m_handler.post(new Runnable() {
                    public void run() 
                    {            	
                    	
                    	try
                    	{	 
                             continueDeserializePrivateDeserializeSite(importer,currentInputStream,finali,fnSitesCount,fversion);
                    	}catch(Exception e)
                    	{
                    		Log.v("continueDeserialize EX1",e.toString());
                            bridge2.m_errorString =  e.toString();
                    	}
                         
                        bridge2.m_sem.release();
                    }
                });
                // Sites must be read strictly one after another because each one advances the same
                // stream; this wait enforces that.
                mutex2.acquire();
                if(bridge2.m_errorString!= "")
                {
                    errorString = bridge2.m_errorString;
                    // The first failing site ends the loop; sites read before it are dropped when
                    // the failure branch reloads the saved list.
                    break;
                }
            }
        }
    	Log.v("continueDeserialize","step3 "+errorString);
    	if (errorString.length() == 0)
        {
            Log.v("continueDeserialize","step redisplay and save ");
            Semaphore           mutex3 = new Semaphore(0);
            final ThreadBridge        bridge3 = new ThreadBridge(mutex3);
            // Success: redraws and writes the imported list. Exceptions here are only logged and
            // do not reach the caller.
            m_handler.post(new Runnable() {
            public void run() 
            {
                try
                {	 
                   continueDeserializePrivateRedisplayAndSave();
                }
                catch(Exception e)
                {
                	Log.v("continueDeserialize  EX3",e.toString());
                }
                bridge3.m_sem.release();
            }
            });
            mutex3.acquire();
            Log.v("continueDeserialize","step end");
        }
        else
        {
            // Failure: the list is reloaded from preferences, which still hold what save-and-clear
            // wrote, and the site error is thrown to the caller afterwards.
            Semaphore           mutex4 = new Semaphore(0);
            final ThreadBridge        bridge4 = new ThreadBridge(mutex4);            
            m_handler.post(new Runnable() {
                public void run() 
                {
                	try
                	{
                		continueDeserializePrivateRestoreLatest();
                	}catch(Exception e)
                	{
                		Log.v("continueDeserialize EX2",e.toString());
                		bridge4.m_errorString =  e.toString();
                	}
                	bridge4.m_sem.release();
                }
            });
            mutex4.acquire();	 
            
            throw new Exception(errorString);
        }
	}

	
	/**
	 * ReadConfig adds cells to the grid without removing the existing rows, so RedisplayFavorites
	 * afterwards rebuilds the grid from the reloaded list alone.
	 */
	public void continueDeserializePrivateRestoreLatest()
	{
		_BookmarksList.clear();
		ReadConfig();
		RedisplayFavorites();
	}
	
	public void continueDeserializePrivateRedisplayAndSave()
	{
        RedisplayFavorites();
        WriteConfig();
	}
	/**
	 * Writes the current list before clearing it so the preferences keep a copy to restore if a
	 * later site fails; the importer and stream arguments are not read here.
	 */
	public void continueDeserializePrivateSaveAndClearCurrent(ImportExport importer,FileInputStream inputStream) throws Exception
	{
		 synchronized(_BookmarksList)
	        {
	            WriteConfig();   
	            _BookmarksList.clear();
	            RedisplayFavorites();
	        }
	}
	
	/**
	 * Reads one bookmark from the stream in the given format version, appends it and reports
	 * "nIndex of nSitesCount". On any failure the list is reloaded from preferences and the
	 * exception rethrown wrapped.
	 */
	public void continueDeserializePrivateDeserializeSite(ImportExport importer,FileInputStream inputStream,int nIndex,int nSitesCount,int version) throws Exception
	{
		synchronized(_BookmarksList)
		{
	    	try
	    	{	    		
	    		Bookmark _TheBookmark = new Bookmark();      		
	    		_TheBookmark.Serialize(this,inputStream,version); 	    
	    		
	    		_BookmarksList.add(_TheBookmark);	    		
	    		String sName = _TheBookmark.GetName()+" "+_TheBookmark.GetHost();
	    		importer.setProgressMessage(String.format(getResources().getString(R.string.restoredsite),sName,nIndex,nSitesCount));
	        }
	        catch(Exception e) 
	        {
	            _BookmarksList.clear();
	            ReadConfig();
	            RedisplayFavorites();	            
	            throw new Exception(e);            
	        }
	        // Redisplayed after every site; the preferences keep the former list until the last
	        // site is read, so a failure can restore it.
	        RedisplayFavorites();
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.mainviewmanu, menu);
	    // Sets the item icons in code after inflating the menu.
	    menu.findItem(R.id.newsite).setIcon(R.drawable.add);
	    menu.findItem(R.id.configuration).setIcon(R.drawable.settings);
	    menu.findItem(R.id.help).setIcon(R.drawable.help);
	    menu.findItem(R.id.sort).setIcon(android.R.drawable.ic_menu_sort_alphabetically);
	    menu.findItem(R.id.quit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	    menu.findItem(R.id.importexport).setIcon(android.R.drawable.ic_menu_save);
	    
		return true;
	}

	  @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		  try 
		  {
			  // Exceptions from any handler are logged and the item then falls through to the
			  // default handling.
			  switch(item.getItemId()) 
			  {
			  	case R.id.newsite: onMenuAddSite();return true;
			    case R.id.configuration: 	onMenuConfiguration(); 		return true;
			    case R.id.help: 	onMenuHelp();return true;
			    case R.id.quit: finish();	return true;
		  		case R.id.exportsettings: onExportSettings();return true;   
		    	case R.id.importsettings: onImportSettings();return true;
		    	// Saving after the sort renumbers the preference keys and rewrites the preview
		    	// files in the new order, so the sort persists.
		    	case R.id.sort: sortBookmarks();RedisplayFavorites();WriteConfig();return true;
			  }
		  } catch (Exception e) 
		  {
			  Log.v("MainPanel.onOptionsItemSelected",e.toString());
		  }
		  return super.onOptionsItemSelected(item);
	}

	  
	/**
	 * Initial load: ReadConfig fills both the list and the grid, then the empty-list explanation
	 * is shown or hidden.
	 */
	private void DisplayFavorites()
	{
		Tools.doGC();  
		ReadConfig();     
		onFavoriteCountChanged();
	}
	
	/**
	 * Gray 220x182 RGB_565 placeholder used when no preview exists. On OutOfMemoryError it shows a
	 * toast and returns null.
	 */
	private Bitmap CreateDefaultBookmarkBitmap()
	{
	    Tools.doGC();  
		try
		{
		    Bitmap theBm = Bitmap.createBitmap(220,182,Bitmap.Config.RGB_565);
		    theBm.eraseColor(Color.GRAY);
		    return theBm;
		} catch(java.lang.OutOfMemoryError e)
		{
		    Tools.ToastExceptionMessage(this,e.getMessage());
		}
		return null;
	}
	
	public void onClickToolbar(View v)
	{

	}
	
	/**
	 * Builds one grid cell (preview button above or beside a text column) and places it by the
	 * bookmark's list position, or by the list size when it is not in the list yet. Cells must be
	 * added in position order from 0, since a cell that does not start a row is put into the row
	 * at position/nColumns*2, which must already exist. It appends the bookmark if missing and
	 * saves only when saveTheBookMark is true.
	 */
	boolean AddFavoriteToLayout(Bookmark _TheBookmark,boolean saveTheBookMark)
	{
		DefaultConfigValues  	_CurrentConfig = new DefaultConfigValues(this);  
		ImageButton previewButton 	= new ImageButton(this); 
		previewButton.setTag(_TheBookmark);
		previewButton.setOnClickListener(this);
		previewButton.setOnLongClickListener(this);
		// Beside-text layout uses the plain preview size; the stacked layout widens to at least
		// 180dp so the 180dp text column fits under it.
		if(_CurrentConfig.bDisplayOnRight)
			previewButton.setMinimumWidth(_CurrentConfig.PreviewDisplaySize);	      
		else
			previewButton.setMinimumWidth(Math.max(_CurrentConfig.PreviewDisplaySize, Tools.DPToPixels(this,180)));
		previewButton.setMinimumHeight(_CurrentConfig.PreviewDisplaySize); 
		
		  
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setOnClickListener(this);
        linearLayout.setOnLongClickListener(this);
        linearLayout.setTag(_TheBookmark);
        
        TextView theName = null;
        TextView theExplanation = null;
        // A dummy cell has only the name line; theExplanation stays null and FillText writes no
        // address for it.
        if(_TheBookmark.IsDummy())
        {
            theName = new TextView(this);   
            linearLayout.addView(theName,new ViewGroup.LayoutParams(Tools.DPToPixels(this,180),ViewGroup.LayoutParams.WRAP_CONTENT));
     
        }else
        {
            theName = new TextView(this);   
            linearLayout.addView(theName,new ViewGroup.LayoutParams(Tools.DPToPixels(this,180),ViewGroup.LayoutParams.WRAP_CONTENT));
            theExplanation = new TextView(this);
            linearLayout.addView(theExplanation,new ViewGroup.LayoutParams(Tools.DPToPixels(this,180),ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        

        // DisplayColumns must be positive, because it is used as a divisor and modulus below.
        int nColumns =_CurrentConfig.DisplayColumns;    
        LinearLayout TheParentLayout = null;
        int nIndex =  _BookmarksList.indexOf(_TheBookmark);
        if(nIndex<0)
            nIndex = _BookmarksList.size();

         // Example with 3 columns: position 3 gives 3%3==0, so a new cells row and separator row
         // are added; position 4 goes into table child 4/3*2=2, the cells row of that second grid
         // row.
         if((nIndex)%nColumns  == 0)
         {
            TableRow rowLayout = new TableRow(this);
            rowLayout.setGravity(Gravity.CENTER);
            _FavoriteLayouts.addView(rowLayout);  
            TheParentLayout = new LinearLayout(this);
            TheParentLayout.setOrientation(LinearLayout.HORIZONTAL);;
            rowLayout.addView(TheParentLayout);

            rowLayout = new TableRow(this);
            View TheSeparator = new View(this); 
            TheSeparator.setBackgroundColor(0x90909090);
            rowLayout.addView(TheSeparator,new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1));
            // Adds 4dp below the separator to space the grid rows apart.
            rowLayout.setPadding(rowLayout.getPaddingLeft(), rowLayout.getPaddingTop(), rowLayout.getPaddingRight(), rowLayout.getPaddingBottom()+Tools.DPToPixels(this,4));               
            _FavoriteLayouts.addView(rowLayout);
         }
        else
        {
            // each bookmark row is followed by a separator row, hence the *2
            TheParentLayout = (LinearLayout)( ( (TableRow) _FavoriteLayouts.getChildAt( (nIndex)/nColumns*2) )
                                                         .getChildAt(0) );
        }
        
        // bDisplayOnRight puts the text to the right of the preview; otherwise the text sits below
        // it.
        if(_CurrentConfig.bDisplayOnRight)
        {
	        LinearLayout horizontalLayout = new LinearLayout(this);
	        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
	        horizontalLayout.addView(previewButton);
	        horizontalLayout.addView(linearLayout);
	        TheParentLayout.addView(horizontalLayout); 
        }
        else
        {
        	
        	LinearLayout verticalLayout = new LinearLayout(this);
        	verticalLayout.setOrientation(LinearLayout.VERTICAL);
        	verticalLayout.addView(previewButton);
        	verticalLayout.addView(linearLayout);
        	TheParentLayout.addView(verticalLayout); 
        }
        // The UI holder lets FillText and later updates reach this cell's views through the
        // bookmark.
        _TheBookmark.SetUI(new BookmarkUI(null,previewButton,theName,theExplanation));
        FillText(_TheBookmark,_CurrentConfig);
        // Bookmarks already in the list, as during RedisplayFavorites, are not added twice.
        synchronized(_BookmarksList)
        {
	        if(!_BookmarksList.contains(_TheBookmark))
	            _BookmarksList.add(_TheBookmark);
	        if(saveTheBookMark)
	        	WriteConfig();
	        
        }
		return true;
	}

	
	/**
	 * Sets name, address and preview of a bookmark's cell. A null config is reloaded; a bookmark
	 * without UI is left alone. The preview is scaled to fit a box of PreviewDisplaySize, or 3/4
	 * of that height when bDisplay43, keeping the aspect ratio.
	 */
	private void FillText(Bookmark _theBookmark, DefaultConfigValues _CurrentConfig)
	{	
	    Tools.doGC();
	    {
            if(_CurrentConfig == null)
                _CurrentConfig = new DefaultConfigValues(this); 
            
            if(_theBookmark != null && _theBookmark.GetUI() != null)
            {
                BookmarkUI theUI = _theBookmark.GetUI();              
                if(_theBookmark.IsDummy())
                {
                    theUI._NameTexview.setText(R.string.newsite);
                }
                else
                {
	                // The name is shown in bold; with a proxy the address line is followed by a
	                // second line naming the proxy host and port.
	                theUI._NameTexview.setText(Html.fromHtml("<B>"+_theBookmark.GetName()+"</B>"));
	                if(_theBookmark.isUsingProxy()!=0)
	                {
	                	String sProxyExplain = String.format(getResources().getString(R.string.viaproxy),_theBookmark.getProxyHost(),_theBookmark.getProxyPort());
	                	theUI._ExplainTextview.setText(String.format("%1$s:%2$d", _theBookmark.GetHost(), _theBookmark.GetPort())+"\n"+sProxyExplain);
	                }
	                else
	                	theUI._ExplainTextview.setText(String.format("%1$s:%2$d", _theBookmark.GetHost(), _theBookmark.GetPort()));
	                
	                if(_theBookmark.GetBitmap()!=null)   
	                {   
	                    // Example: PreviewDisplaySize 200 with bDisplay43 gives a 200x150 box.
	                    float nWidth = _CurrentConfig.PreviewDisplaySize;
	                    float nHeight = _CurrentConfig.PreviewDisplaySize;
	                    if(_CurrentConfig.bDisplay43)
	                        nHeight *= 0.75f;
	                    
	                    Bitmap resizedBitmap = null;
	                    Bitmap testResize = _theBookmark.GetBitmap();
	                    // A zero-width or zero-height bitmap is replaced by a red placeholder
	                    // filling the whole box.
	                    if(testResize == null || testResize.getWidth()==0 || testResize.getHeight()==0)
	                    {	                   
	                    	
	                        try
	                        {
	                            testResize = Bitmap.createBitmap((int)nWidth,(int)nHeight,Bitmap.Config.RGB_565);
	                        	testResize.eraseColor(Color.RED);
	                        	resizedBitmap = testResize;
	                        }catch(Exception e){Log.v("FillText3",e.toString());Tools.ToastExceptionMessage(this,e.toString());}           
	                    }
	                    else
	                    {
	                        int nOrigWidth=testResize.getWidth();
	                        int nOrigHeight=testResize.getHeight();
	                        // Image fits: it is scaled up by the smaller factor. Box 200x150 and
	                        // image 100x50 give factors 2 and 3, so 200x100.
	                        if(nOrigWidth<=nWidth && nOrigHeight<=nHeight)
	                        {
	                           float scaleWidth = nWidth / nOrigWidth;
	                           float scaleHeight = nHeight / nOrigHeight;
	                           try
	                           {
	                               float minfactor = Math.min(scaleWidth, scaleHeight);
	                               resizedBitmap = Bitmap.createScaledBitmap(_theBookmark.GetBitmap(),(int)(nOrigWidth*minfactor), (int)(nOrigHeight*minfactor) , true);
	                           }catch(Exception e){Log.v("FillText1",e.toString());Tools.ToastExceptionMessage(this,e.toString());}    
	                                        
	                        }
	                        else
	                        {
	                           // Image too large in some direction: it is divided by the larger
	                           // ratio. Box 200x150 and image 100x300 give ratios 0.5 and 2, so
	                           // 50x150.
	                           float scaleWidth = ((float) nOrigWidth) / nWidth;
	                           float scaleHeight = ((float) nOrigHeight) / nHeight;
	                           try
	                           {	                            
	                               float maxfactor = Math.max(scaleWidth, scaleHeight);
	                               resizedBitmap = Bitmap.createScaledBitmap(_theBookmark.GetBitmap(),(int)(nOrigWidth/maxfactor), (int)(nOrigHeight/maxfactor) , true);
	                           }catch(Exception e){Log.v("FillText2",e.toString());Tools.ToastExceptionMessage(this,e.toString());}
	                           catch(java.lang.OutOfMemoryError e){Log.v("FillText21",e.toString());Tools.ToastExceptionMessage(this,e.toString());}
	                           
	                        }
	                    }                    
	                       

	                    // If scaling failed, resizedBitmap is null and the button's image is
	                    // cleared.
	                    theUI._PreviouButton.setImageBitmap(resizedBitmap);
	                    theUI._PreviouButton.setAdjustViewBounds(false); 
	                }
                }
             
            }
        }
	}
	   
      
    /**
     * A long press starts the remote session directly without the bookmark menu; exceptions are
     * swallowed and the event is always consumed.
     */
    public boolean onLongClick(View v)
	{
    	try
    	{
		    Bookmark theBookmark = null;
		    if(v.getTag()!=null)
		        theBookmark = (Bookmark)v.getTag();
		    if(theBookmark != null)
		    	RunBookmark(theBookmark);
    	}catch(Exception e){}
		return true;
	}
    
    
	public void onClick(View v)
	{
	   // The static flag keeps a second BookmarkMenu from opening while one is already shown.
	   if(!BookmarkMenu.BookmarkMenualreadOpen)
	   {
		    Bookmark theBookmark = null;
		    if(v.getTag()!=null)
		        theBookmark = (Bookmark)v.getTag();
		    if(theBookmark != null)
		        new BookmarkMenu(this,theBookmark);
	   }
	}

	/**
	 * The bookmark goes to the viewer as a Bundle; the returned "index" and "screenshot" are
	 * handled under ACTIVITY_REMOTEDESKTOP.
	 */
	public void RunBookmark(Bookmark _TheBookmark)
	{	    
		Intent i = new Intent(this,RemoteDesktopViewer.class);
		Bundle bundle = new Bundle();        
		_TheBookmark.Serialize(bundle,true); 
		i.putExtras(bundle);
	
		startActivityForResult(i,ACTIVITY_REMOTEDESKTOP);
	}
	
    public void ConfigureBookmark(Bookmark _TheBookmark)
    {   
    	Intent i = new Intent(this,ConfigureBookmark.class);
    	Bundle bundle = new Bundle();        
        // The serialized bookmark carries its index, which onActivityResult uses to decide whether
        // to update an existing entry or add a new one.
        _TheBookmark.Serialize(bundle,true); 
    	i.putExtras(bundle);    	
    	startActivityForResult(i,ACTIVITY_CONFIGUREBOOKMARK);     	        	
    }

    /**
     * Copies a bookmark by serializing it to a Bundle and reading that into a new object, appends
     * "_2" to the name and inserts the copy directly after the original. Nothing happens when the
     * original is not in the list.
     */
    public void DuplicateBookmark(Bookmark _TheBookmark)
    {
    	try
    	{
	    	synchronized(this)
	    	{
	    		if(_BookmarksList.contains(_TheBookmark))
		        {
	    			Tools.doGC();
			        Bundle bundle = new Bundle();   		    		    
					_TheBookmark.Serialize(bundle,true);      
					Bookmark _DuplicatedBookmark = new Bookmark();
					_DuplicatedBookmark.Serialize(bundle,false);				
					_DuplicatedBookmark.SetName(_DuplicatedBookmark.GetName()+"_2");
					Tools.ToastLongMessage(this,_DuplicatedBookmark.GetName());
					try
					{
						// The preview is set separately; a failure here only loses the copy's
						// preview, which then has no image.
						_DuplicatedBookmark.SetBitmap(_TheBookmark.GetBitmap());
					}catch(Exception e)
					{
						Log.v("DuplicateBookmark",e.toString());
					}
					catch(OutOfMemoryError e)
					{
						Log.v("DuplicateBookmark",e.toString());
						Tools.ToastExceptionMessage(this,e.getMessage());
					}
			        int nLastIndex = _BookmarksList.indexOf(_TheBookmark);		
			        if(nLastIndex>=0)				        
			        	_BookmarksList.add(nLastIndex+1, _DuplicatedBookmark);
			        else
			        {	    
			        	_BookmarksList.add(_DuplicatedBookmark);
			        }							
					// Saving before redrawing gives the copy its own "siteN" keys and preview file
					// at its new position.
					WriteConfig();
					RedisplayFavorites();
					onFavoriteCountChanged();
		        }
	    	}
    	}catch(Exception e)
    	{
    		Log.v("DuplicateBookmark2",e.toString());
    	}
    }
    
    /**
     * Removes the bookmark and rebuilds the grid. Preferences are rewritten only when
     * bDisplayMessage is true; otherwise the removal lasts only until the next WriteConfig or
     * reload.
     */
    public void DeleteBookmark(Bookmark _TheBookmark,boolean bDisplayMessage)
    {	    
        synchronized(this)
        {
            if(_BookmarksList.contains(_TheBookmark))
            {
    			_BookmarksList.remove(_TheBookmark);    

    			RedisplayFavorites();
    			if(bDisplayMessage)
    			{
    				WriteConfig();
    				onFavoriteCountChanged();
    			}
            }
        }
	}
    
    /**
     * Rebuilds the grid from scratch in list order. setIndex(i) runs before each add so every
     * bookmark's index matches its position, which onActivityResult relies on.
     */
    private void RedisplayFavorites()
	{
		_FavoriteLayouts.removeAllViews();
		Tools.doGC();
		for(int i=0;i<_BookmarksList.size();i++)
		{
			Bookmark aBookmark = _BookmarksList.get(i);
			aBookmark.setIndex(i);
			AddFavoriteToLayout(aBookmark,false);			
		}  
	    onFavoriteCountChanged();
	}

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.v("onActivityResult","code:"+resultCode);
    	super.onActivityResult(requestCode, resultCode, data);
    	switch(requestCode)
    	{
    	case ACTIVITY_CONFIGUREBOOKMARK:
    		Log.v("onActivityResult","ACTIVITY_CONFIGUREBOOKMARK");
    		// Anything but RESULT_OK discards the edit.
    		if(resultCode == Activity.RESULT_OK)
    		{
                Log.v("onActivityResult","resultCode == RESULT_OK");
    			if(data!=null)   
    			{
    			  Log.v("onActivityResult","has data");
    		 	 if(data.getExtras()!=null)    
    		 	 {
    		 	   Log.v("onActivityResult","has extras");
		    	   Bundle extras = data.getExtras();
		    	   if(extras.containsKey("bookmark"))
		    	   {
		    		   Log.v("onActivityResult","contains bookmark");
			    	   try
			    	   {
				    	   Bundle bookmarkBundle = extras.getBundle("bookmark");
				    	   if(bookmarkBundle == null)
				    		   Log.v("onActivityResult","bundle is null (should not)");
			    	       synchronized(this)
			    	       {            		
			    		       if(bookmarkBundle != null)  
			    		       {
			    		    	   Log.v("onActivityResult","has bundle");
			    		    	   
				                    Bookmark _TheBookmark = new Bookmark();
				                    _TheBookmark.Serialize(bookmarkBundle,false);
				                    // An index of -9999 or one past the list end means a new site.
				                    // Example with 3 bookmarks: index 1 updates the second entry
				                    // in place, index 5 is treated as new.
				                    if(_TheBookmark.index()!=-9999 && _TheBookmark.index()<_BookmarksList.size())
				                    {
				                        // The existing object is updated rather than replaced, so
				                        // it keeps its cell views and FillText can refresh them.
				                        _BookmarksList.get(_TheBookmark.index()).Serialize(bookmarkBundle,false);
				                                   
				                        _TheBookmark= _BookmarksList.get(_TheBookmark.index());
				                    }
				                    else
				                    {
				                        // The dummy flag only routes the bookmark into the add
				                        // branch below, where it is cleared before the cell is
				                        // built.
				                        _TheBookmark.SetDummy(true);  
				                        _TheBookmark.SetBitmap( CreateDefaultBookmarkBitmap());
				                    }
				                    
				                    Log.v("onActivityResult","bookmark index = "+_TheBookmark.index());
				                    
				                    if(_TheBookmark.IsDummy())
				                    {
				                    	_TheBookmark.SetDummy(false);
				                        // Appended at the end of the grid and saved right away.
				                        AddFavoriteToLayout(_TheBookmark,true);
				                        onFavoriteCountChanged();
				                    }
				                    else
				                    {
				                        FillText(_TheBookmark,null);   
				                        WriteConfig();
				                    }   
			    		       } 
			    	       }        
			    	   }catch(Exception e){Log.v("onActivityResult",e.toString());}
		    	   }
    		 	 }
    			}
    		}
    		break;
    	case ACTIVITY_REMOTEDESKTOP:
    		Log.v("onActivityResult","ACTIVITY_REMOTEDESKTOP");
    		try
    		{
    			Tools.doGC();
	    		if(resultCode == Activity.RESULT_OK)
	    		{
	                Log.v("onActivityResult","resultCode==RESULT_OK");
	                if(data!=null && data.getExtras()!=null)    
	                {
	                    Bundle extras = data.getExtras(); 
	                    // getInt yields 0 when "index" is absent; an index past the list end is
	                    // only logged, and a negative one throws into the outer catch.
	                    int nIndex = extras.getInt("index");
	                    if(nIndex<_BookmarksList.size())
                        {
                            Bitmap theBitmap=null;
                            try
                            {
                                theBitmap = (Bitmap)extras.getParcelable("screenshot");
                            }catch(Exception e)
                            {
                                Log.v("Exception",e.toString());
                               
                            }
                            catch(OutOfMemoryError e)
                            {
                                Log.v("OutOfMemoryError",e.toString());
                                Tools.ToastExceptionMessage(this,e.getMessage());
                               
                            }
                            
                            if(theBitmap!= null)
                            {
                                // The returned screenshot becomes the new preview, is drawn into
                                // the cell and saved to that position's PNG.
                                _BookmarksList.get(nIndex).SetBitmap(theBitmap);
                                FillText(_BookmarksList.get(nIndex),null);                            
                                WriteConfig();
                            }
                            else
                                Log.v("onActivityResult","error: the bitmap is null");
                        }
                        else
                            Log.v("onActivityResult","error: bookmark index out of range");   
	                }
	                else
	                    Log.v("onActivityResult","error: no data or no extra data");
	    		}
    		}catch(Exception e)
    		{
    			Log.v("onActivityResult",e.toString());;
    		}
    		catch(OutOfMemoryError e)
    		{
				Tools.ToastExceptionMessage(this,e.getMessage());
    			Log.v("onActivityResult OutOfMemoryError",e.toString());;
    		}
    		break;
    	case ACTIVITY_DEFAULTCONFIG:
    		Log.v("onActivityResult","ACTIVITY_DEFAULTCONFIG");    		
    		if(resultCode == Activity.RESULT_OK)
    		{
                Log.v("onActivityResult","resultCode==RESULT_OK");
                // RESULT_OK reopens the settings screen immediately; any other result ends the
                // loop and applies the settings.
                startActivityForResult(new Intent(this,DefaultConfigActivity.class),ACTIVITY_DEFAULTCONFIG);           
    		}
    		else
    		{
                Log.v("onActivityResult","resultCode!=RESULT_OK");
                DefaultConfigValues  	configValue = new DefaultConfigValues(this);
                if(configValue.PreferedLang != _StartupConfigValues.PreferedLang)
                {
                	// Finishing and starting a fresh MainPanel reruns onCreate, which applies the
                	// new locale.
                	Log.v("onActivityResult","language changed, restart Intent");
                	finish();
                	Intent i = new Intent(this,MainPanel.class);
                    startActivity(i);
                }
                else
                {
                    Log.v("onActivityResult","RedisplayFavorites");
                	// Rebuilding applies changed column count, preview size and layout settings to
                	// all cells.
                	RedisplayFavorites();
                    Tools.EnableVibrator(configValue.bVibrator);
                    Tools.EnableAudioVibrator(configValue.bAudioVibrator);
                }
    		}
    		break;
    	}
    }


    /**
     * Reads the "sites" count (0 when absent) and rebuilds each bookmark from its "siteN_" keys
     * and preview file, adding each cell without saving. It neither clears the list nor the grid,
     * so callers start from an empty list. Returns false, with a toast, when an exception occurs.
     */
    boolean ReadConfig()
    {
     	  Log.v("ReadConfig","start");
         Tools.doGC();
         boolean bResult = true;
         Resources resources = getResources();
         if(_BookmarksList!= null)
         {
         Log.v("ReadConfig","has bookmark");
          synchronized(_BookmarksList)
          {
        	  Log.v("ReadConfig","mutex locked");
               Exception theException = null;   
               try       
               {                   
                   SharedPreferences StoredConfig = getSharedPreferences("sites", MODE_PRIVATE);
                   if(StoredConfig!=null)
                   {
                       
                       int nbShortcuts = StoredConfig.getInt("sites", 0);
                       Log.v("ReadConfig","has preferences for count="+nbShortcuts);
                       
                       for(int i=0;i<nbShortcuts;i++)
                       {                           
	                       String prefixName = "site"+Integer.toString(i);
	                       
	                       String sName = StoredConfig.getString(prefixName+"_name","?");
	                       String sHost = StoredConfig.getString(prefixName+"_host","");
	                       // Defaults for missing keys: name "?", port 8080, proxy port 5901, JPEG
	                       // limit from Bookmark.
	                       int nPort = StoredConfig.getInt(prefixName+"_port",8080);
	                       int nProtocol = StoredConfig.getInt(prefixName+"_protocol", 0);
	                       int nLastDisplayedAuth = StoredConfig.getInt(prefixName+"_lastdisplayedauth", 0);
	                       int nJPGCompressionMax = StoredConfig.getInt(prefixName+"_jpgcompressionmax", Bookmark.Default_JPGCompressionMax);
	                       int nUseProxy = StoredConfig.getInt(prefixName+"_bUseProxy", 0);
	                       int nProxyPort = StoredConfig.getInt(prefixName+"_ProxyPort", 5901);
	                       String sProxyHost = StoredConfig.getString(prefixName+"_ProxyHost", "");
	                       // Older keys "_login" and "_password" are still read first; WriteConfig
	                       // removes them and stores "_mslogonuser" and "_vncpassword", which are
	                       // used when the older ones are empty.
	                       String mSLogonUser = StoredConfig.getString(prefixName+"_login", "");
	                       if(mSLogonUser.length()==0)
	                    	   mSLogonUser = StoredConfig.getString(prefixName+"_mslogonuser", "");
	                       String mSPassword = StoredConfig.getString(prefixName+"_mslogonpassword", "");
	                       String vncPassword = StoredConfig.getString(prefixName+"_password", "");
	                       if(vncPassword.length()==0)
	                    	   vncPassword = StoredConfig.getString(prefixName+"_vncpassword", "");
	                       
	                       boolean	wantFTCompression = StoredConfig.getBoolean(prefixName+"_useftcompression", true);	                    
	                       boolean	bHardwareAccelerated = StoredConfig.getBoolean(prefixName+"_bHardwareAccelerated", false);	
		                                                   
		                   String PreviewFileName = "preview"+Integer.toString(i)+".png";               
		                   Bitmap thePreviewBitmap=null;
		                   boolean bError =false;
		                   try 
		                   {
		                       FileInputStream  PreviewFileInputStream = openFileInput(PreviewFileName);            
		                       thePreviewBitmap = BitmapFactory.decodeStream(PreviewFileInputStream); 
		                       PreviewFileInputStream.close();
		                       // A file that decodes to null makes this log line throw
		                       // NullPointerException, which lands in the first catch and leads to
		                       // the gray placeholder.
		                       Log.v("->Read file OK",  String.format("%1$s %2$d*%3$d compression=%4$d",PreviewFileName,thePreviewBitmap.getWidth(),thePreviewBitmap.getHeight(),wantFTCompression?1:0) );}  
		                   catch (Exception e) 
		                   {
		                       Log.v("->Read file ERROR1",  e.toString());Tools.ToastExceptionMessage(this.getApplicationContext(),e.getMessage());bError=true;}
		                   catch(OutOfMemoryError e) 
		                   {
		                       Log.v("->Read file ERROR2",  e.toString());Tools.ToastExceptionMessage(this.getApplicationContext(),e.getMessage());bError=true;}
		                   if(bError)
		                       thePreviewBitmap = null;
		                   if(thePreviewBitmap==null)
		                   {
		                       try
		                       {
		                           Tools.doGC();
		                           thePreviewBitmap = CreateDefaultBookmarkBitmap(); 
		                       }
		                       catch(Exception e)
		                       {
		                    	   Log.v("->Read file ERROR3",  e.toString());Tools.ToastExceptionMessage(this.getApplicationContext(),e.getMessage());
		                       }
		                       catch(java.lang.OutOfMemoryError e)
		                       {
		                           Log.v("->Read file ERROR4",  e.toString());Tools.ToastExceptionMessage(this.getApplicationContext(),e.getMessage());
		                       }
		                   }
		                    
	                       Bookmark _TheBookmark = new Bookmark( sName,
	                                                             sHost,
	                                                             nPort,
	                                                             vncPassword,
	                                                             mSLogonUser,
	                                                             mSPassword,
	                                                             thePreviewBitmap,
	                                                             wantFTCompression);
	                       _TheBookmark.SetProtocolID(nProtocol);
	                       _TheBookmark.setLastDisplayedAuth(nLastDisplayedAuth);
	                       _TheBookmark.setJPGCompressionMax(nJPGCompressionMax);
	                       _TheBookmark.setUseProxy(nUseProxy);	
		                   // The proxy port is stored as an int but passed to the bookmark as
		                   // text.
		                   _TheBookmark.setProxyPort(String.format("%1$d", nProxyPort));
		                   _TheBookmark.SetProxyHost(sProxyHost);
		                   _TheBookmark.SetHardwareAccelerated(bHardwareAccelerated);
		                   _TheBookmark.setIndex(i);
	                        // With the list empty at the start, indexOf misses and the list size
	                        // equals i, so each cell lands at position i.
	                        AddFavoriteToLayout(_TheBookmark,false);          
                       }                   
                   }
                   else
                       bResult = false;
               }catch(Exception e) 
                   {bResult = false;theException = e;}
                
               if (theException != null) 
               {
                   Log.v("ReadConfig",theException.toString() );
                   Toast.makeText(getApplicationContext(),resources.getString(R.string.error)+": "+theException.getMessage(), Toast.LENGTH_LONG).show();
               }
         }   
         }
         else {bResult = false;}
         if(!bResult)Toast.makeText(getApplicationContext(),resources.getString(R.string.error), Toast.LENGTH_LONG).show();
         
         onFavoriteCountChanged();
         return bResult;
    }

    /**
     * Sorts by name with String.compareTo, which is case-sensitive: "B" sorts before "a". The
     * comparator is negated for descending order; a failed sort, such as one on a null name, is
     * logged and leaves the direction unchanged.
     */
    void sortBookmarks()
    {
    	final boolean ascending = sortAscending;
    	try
    	{
	    	Collections.sort(_BookmarksList, new Comparator<Bookmark>()
	    	{
	    		  public int compare(Bookmark a, Bookmark b) 
	    		  {
	    		     return (ascending?1:-1)*a.GetName().compareTo(b.GetName());
	    		  }
	    	});
	    	sortAscending = !sortAscending;
    	}catch(Exception e)
    	{
    		Log.v("sortBookmarks",e.toString());
    	}
    }
    
    /**
     * Writes the count and each bookmark's fields under "site"+i, renumbers indexes and writes
     * each existing preview as "preview"+i+".png". Keys of positions at or past the new count stay
     * stored, but ReadConfig stops at the count. The editor is committed once, after all entries.
     */
    boolean WriteConfig()
    {
       boolean bResult = true;
       if(_BookmarksList!= null)
       {
           synchronized(_BookmarksList)
           {
	           Exception theException = null;   
	           try       
	           {                   
	               SharedPreferences StoredConfig = getSharedPreferences("sites", MODE_PRIVATE);
	               if(StoredConfig!=null)
	               {                       
	                   int nbShortcuts = _BookmarksList.size();
	                   SharedPreferences.Editor theActualEditor = StoredConfig.edit();
	                   if(theActualEditor!=null)
	                   {
	                       theActualEditor.putInt("sites", Math.max(0,nbShortcuts));
	                       for(int i=0;i<nbShortcuts;i++)
	                       {
	                           Bookmark _TheBookmark = _BookmarksList.get(i);
	                           _TheBookmark.setIndex(i);
	                           
	                           String prefixName = "site"+Integer.toString(i);
	                           theActualEditor.putString(prefixName+"_name", _TheBookmark.GetName());
	                           theActualEditor.putString(prefixName+"_host", _TheBookmark.GetHost());
	                           theActualEditor.putInt(prefixName+"_port", _TheBookmark.GetPort());
	                           theActualEditor.putInt(prefixName+"_protocol", _TheBookmark.GetProtocolID());
	                           theActualEditor.putInt(prefixName+"_lastdisplayedauth", _TheBookmark.getLastDisplayedAuth());
	                           theActualEditor.putInt(prefixName+"_jpgcompressionmax", _TheBookmark.getJPGCompressionMax());
	                           // The older "_login" and "_password" keys are dropped, so only the
	                           // newer keys remain for this position.
	                           theActualEditor.remove(prefixName+"_login");
	                           theActualEditor.remove(prefixName+"_password");
	                           theActualEditor.putString(prefixName+"_mslogonuser", _TheBookmark.GetMSLogonUser());
	                           theActualEditor.putString(prefixName+"_vncpassword", _TheBookmark.GetVNCPassword());
	                           theActualEditor.putString(prefixName+"_mslogonpassword", _TheBookmark.GetMSLogonPassword());
	                           theActualEditor.putBoolean(prefixName+"_useftcompression", _TheBookmark.WantFTCompression());
	                           theActualEditor.putBoolean(prefixName+"_bHardwareAccelerated", _TheBookmark.getHardwareAccelerated());
	                           theActualEditor.putInt(prefixName+"_bUseProxy", _TheBookmark.isUsingProxy());
		                       theActualEditor.putInt(prefixName+"_ProxyPort", _TheBookmark.getProxyPort());
		                       theActualEditor.putString(prefixName+"_ProxyHost", _TheBookmark.getProxyHost());
	                           
	                           if(_TheBookmark.GetBitmap()!=null)
	                           {
	                               String PreviewFileName = "preview"+Integer.toString(i)+".png";              
	                               try 
	                               {
	                                   FileOutputStream  PreviewFileOutputStream = openFileOutput(PreviewFileName,MODE_PRIVATE);
	                                   Bitmap PreviewBitmap = _TheBookmark.GetBitmap();
	                                   // PNG is lossless, so the quality value 90 does not affect
	                                   // the output. A preview that fails to save is only logged
	                                   // and the rest is still written.
	                                   PreviewBitmap.compress(Bitmap.CompressFormat.PNG,90,PreviewFileOutputStream); 
	                                   PreviewFileOutputStream.close();
	                                  Log.v("WriteConfig","writed "+PreviewFileName+" "+Integer.toString(PreviewBitmap.getWidth())+"*"+Integer.toString(PreviewBitmap.getHeight()));
	                               }catch (Exception e) 
	                               {Log.v("WriteConfig","Unable to save "+PreviewFileName+" "+e.toString());}   
	                               
	                           }
	                       }     

	                       // commit writes synchronously, so the preferences are on disk when
	                       // WriteConfig returns.
	                       theActualEditor.commit();
	                   }
	               }
	               else
	                   bResult = false;
	           }catch(Exception e) 
	               {bResult = false;theException = e;}
	            
	           if (theException != null) 
	           {
	        	   Log.v("sortBookmarks",theException.toString());
	           }
           }
       }
       else 
    	   bResult = false;
       if(!bResult)Toast.makeText(getApplicationContext(),"Error while updating the configuration.", Toast.LENGTH_LONG).show();
       return bResult;
    }

    
    /**
     * Shows the explanation panel only while the list is empty and hides it otherwise, or when
     * checking fails. Does nothing if the layout has no such panel.
     */
    void onFavoriteCountChanged()
    {
        LinearLayout linearExplain =  (LinearLayout)findViewById(R.id.linearexplain); 
        if(linearExplain != null)
        {
	    	synchronized(_BookmarksList)
	    	{
	        	try
	        	{
		            boolean bMustBeHidden = _BookmarksList.size()==0 ? false :true;
		            if(bMustBeHidden)
		            	linearExplain.setVisibility(View.GONE);
		            else
		            	linearExplain.setVisibility(View.VISIBLE);
	        	} catch(Exception e)
	        	{
	        		linearExplain.setVisibility(View.GONE);
	        		Log.v("onFavoriteCountChanged",e.toString());;
	        	}
	    	}
        }
    }
    @Override
	public void onStart()
	{
		super.onStart();
	}
    
	@Override
	public void onStop()
	{
		super.onStop();
	}

    protected void onDraw(Canvas canvas)
    {
    }
    
    
    private void showNotification() 
    { 
    } 
    	              
}
