/*
 * Browses the drives and directories exposed by a FilesManager, lets the user tick files (and
 * directories when allowed), and drives delete, rename, create-directory and transfer actions on
 * them. Launch parameters arrive through the static FilesManager.ActivityParameters, which
 * onCreate takes and clears. The drive list and each directory listing are fetched on worker
 * threads, then posted back to the UI thread (OnReadingDrivesListEnded, OnEnumFilesEnded), which
 * sorts, rebuilds the rows and breadcrumb, refreshes the info label and re-enables the tool
 * buttons. The location is _CurrentDrive plus _PathSubDirectories joined by ComputeSubPath, and
 * the selection lives in _SelectedFiles, kept in step with the row checkboxes. A chosen
 * destination comes back through onActivityResult and starts FilesTransfertActivity via the static
 * _FilesTransfertActivityParameters; instances register on a static stack that finish pops.
 */
package torrerix.rdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FilesManagerActivity extends Activity implements AdapterView.OnItemSelectedListener
{
	
	/**
	 * One-shot hand-off of the transfer job: onActivityResult assigns it immediately before
	 * starting FilesTransfertActivity; this class only writes it.
	 */
	public static FilesJobTransfert _FilesTransfertActivityParameters     = null ;
	/**
	 * Stack of live browser instances, top at the end; every access synchronizes on the list
	 * itself. onCreate pushes, finish pops.
	 */
	public static ArrayList<FilesManagerActivity> CurrentFilesManagerActivity = new ArrayList<FilesManagerActivity> () ;
	
	/**
	 * Returns the most recently pushed instance, or null when the stack is empty.
	 */
	public static FilesManagerActivity GetCurrentFilesManagerActivity ()
	{
		synchronized (FilesManagerActivity.CurrentFilesManagerActivity)
		{
			if ( FilesManagerActivity.CurrentFilesManagerActivity.size() > 0 )
				return FilesManagerActivity.CurrentFilesManagerActivity.get(FilesManagerActivity.CurrentFilesManagerActivity.size() - 1) ;
			
			return null ;
		}
	}
	
	/**
	 * Appends without a duplicate check, so an instance pushed twice needs two pops to leave.
	 */
	public static void PushCurrentFilesManagerActivity (FilesManagerActivity CurrentActivity)
	{
		synchronized (FilesManagerActivity.CurrentFilesManagerActivity)
		{
			FilesManagerActivity.CurrentFilesManagerActivity.add(CurrentActivity) ;
		}
	}
	
	/**
	 * Removes the top entry whichever instance asks; on an empty stack it does nothing.
	 */
	public static void PopCurrentFilesManagerActivity ()
	{
		synchronized (FilesManagerActivity.CurrentFilesManagerActivity)
		{
			if ( FilesManagerActivity.CurrentFilesManagerActivity.size() > 0 )
				FilesManagerActivity.CurrentFilesManagerActivity.remove(FilesManagerActivity.CurrentFilesManagerActivity.size() - 1) ;
		}
	}
	
	/**
	 * The first item of the inflated menu is the one shown only when files are selectable, so this
	 * relies on the item order in filetransferactivitymenu. New-directory is disabled while the
	 * drive is in error. Any exception is logged and the menu is still shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// With no menu there is nothing to inflate, but returning true still lets the menu be
		// displayed.
		if (menu == null)
			return true ;
		
		try
		{
			MenuInflater inflater =  getMenuInflater() ;

			inflater.inflate(R.menu.filetransferactivitymenu, menu) ;
			
			// Seulement si on peut effectuer une sélection
			menu.getItem(0).setVisible(this._ActivityParameters.bFilesSelectable) ;

			menu.findItem(R.id.sort).setIcon(android.R.drawable.ic_menu_sort_alphabetically) ;
			
			menu.findItem(R.id.znewdirectory).setIcon(R.drawable.newdir) ;
			menu.findItem(R.id.znewdirectory).setEnabled(this._bDriveInError == false) ;
		}
		catch (Exception ex)
		{
			Log.v("onCreateOptionsMenu", ex.toString()) ;
		}
		
		return true ;
	}
    
	/**
	 * New directory and select all return true as consumed; quit and the two sort cases perform
	 * their action and then break out to the final return false. Exceptions are logged and also
	 * yield false.
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		try
		{
			switch (item.getItemId()) 
			{
				case R.id.znewdirectory :
					Createdirectory() ;
					return true ;

				case R.id.quitfilesmanager :
					finish() ;
					break ;
					
				case R.id.selectall :
					if ( this._ActivityParameters.bFilesSelectable == true )
					{
						// Only rows already built in the list are visited; rows without a checkbox
						// (directories that cannot be selected) or with a disabled one are skipped.
						int iNbCheckboxes = this._FilesList.getChildCount() ;
						if ( iNbCheckboxes != 0 )
						{
							// Si tous sont checkés, je les décocher tous, sinon je les cocher tous
							boolean bCheckThemAll = (this._SelectedFiles.size() != ((this._ActivityParameters.bDirectoriesSelectable ? this._Dirs.size() : 0) + this._Files.size())) ;
							// getChildCount counts rows in _FilesList, directory rows first, in
							// DisplayFiles order.
							for (int i = 0 ; i < iNbCheckboxes ; i++)
							{
								ViewGroup VG = (ViewGroup) this._FilesList.getChildAt(i) ;
								// Every row built by CreateLine with a checkbox places it at child
								// index 0; a directory row without one starts with its icon.
								CheckBox Cb = (VG.getChildAt(0) instanceof CheckBox) ? (CheckBox) VG.getChildAt(0) : null ;
								if ( (Cb != null)&&(Cb.isEnabled() == true) )
								{
									// Only boxes whose state really changes go through
									// onManageCheckboxAfterClick, so an already ticked file is not
									// added twice. The call is needed because setChecked does not
									// fire the click listener that normally keeps _SelectedFiles
									// in step.
									if ( Cb.isChecked() != bCheckThemAll )
									{
										Cb.setChecked(bCheckThemAll) ;
										this.onManageCheckboxAfterClick(Cb) ;
									}
								}
							}
						}
					}
					return true ;
					
				case R.id.sortbyname :
					// A refresh happens only when the mode changes. RefreshView lists the
					// directory again through EnumFiles, which also empties the selection.
					if ( this._sortByName == false )
					{
						this._sortByName = true ;
						this.RefreshView() ;
					}
					break ;
					
				case R.id.sortbysize :
					// Switching to size order re-lists too; the directories stay sorted by name in
					// either mode.
					if ( this._sortByName == true )
					{
						this._sortByName = false ;
						this.RefreshView() ;
					}
					break ;
			} 
		}
		catch (Exception ex)
		{
			Log.v("FilesManagerActivity.onOptionsItemSelected", ex.toString()) ;
		}
		
		return false ;
	}

	
	/**
	 * Taken from FilesManager.ActivityParameters in onCreate; when that is null the activity
	 * finishes at once and the rest of onCreate is skipped.
	 */
	private FilesManagerActivityParameters _ActivityParameters = null ;
	/**
	 * Source manager: every listing, delete, rename, directory creation, size query and error
	 * message goes through it.
	 */
	private FilesManager _FilesManager   = null ;
	/**
	 * Destination manager for transfers; when null the Next button stays disabled.
	 */
	private FilesManager _ToFilesManager = null ;
	
	private String filesManagerTitle ;
	
	/**
	 * Set when reading the drives or listing a directory reports an error, cleared by a successful
	 * read. While set, New directory, Next, Rename and the transfer button are disabled; Delete is
	 * not.
	 */
	private boolean _bDriveInError = false ;

	// Chemin courant sous forme de liste de répertoires courant. Le lecteur est à part
	private ArrayList<String> _PathSubDirectories = new ArrayList<String> () ;
	/**
	 * Drive picked in the spinner; null until the first onItemSelected, and the transfer button
	 * cancels the activity while it is still null.
	 */
	private FilesManagerDrive _CurrentDrive = null ;
	private Spinner _DrivesSpinner ;							// Champs des drives
	private LinearLayout _NavigationLayout ;
	private LinearLayout _FilesList ;							// Vue des fichiers
	private ArrayList<FilesManagerDrive> _Drives = null ;		// Liste des drives
	private ArrayList<FilesManagerFile> _Files   = new ArrayList<FilesManagerFile> () ;
	private ArrayList<FilesManagerFile> _Dirs    = new ArrayList<FilesManagerFile> () ;
	private ArrayList<FilesManagerFile> _SelectedFiles = new ArrayList<FilesManagerFile> () ;
	private CheckBox _LastSelectedCheckBox = null ;				// En sélection simple, la dernière checkbox sélectionnée, pour la fermer
	/**
	 * The single waiting dialog; ShowWaitingDialog dismisses it before showing another or hiding
	 * it.
	 */
	private ProgressDialog _CurrentProgressDialog = null ;
	
	// Handler du thread graphique
	private Handler _PostHandler = new Handler() ;
	
	// Si vrai, je classe alphabétiquement, sinon par taille
	private boolean _sortByName = true ;
	
    /** Called when the activity is first created. */
    @SuppressWarnings("unchecked")
	@Override
    public void onCreate (Bundle savedInstanceState) 
    {
        // Every later step, including both early-finish paths, needs the base class initialised
        // first.
        super.onCreate(savedInstanceState) ;
        
    	// The static field is cleared right after being read so each parameter set is consumed by
    	// one activity only.
    	this._ActivityParameters = FilesManager.ActivityParameters;  
    	FilesManager.ActivityParameters = null ;
    	if ( this._ActivityParameters == null )
    		super.finish() ;	// never pushed on the browsers' stack, so nothing to pop
    	else
    	{
    		// Called here and again in each callback and dialog below before resource strings are
    		// read.
    		DefaultConfigValues.StaticApplyLocale(this) ;
    		
	        // Main View
	        setContentView(R.layout.filesmanageractivity) ;
				
	        this.filesManagerTitle = getResources().getString(R.string.filesmanagertitle) ;
	        this._FilesList       = (LinearLayout) findViewById(R.id.fileslist) ;
	        this._NavigationLayout = (LinearLayout) findViewById(R.id.navigation) ;
	        // Both managers come from the parameters and are not replaced for the life of the
	        // activity.
	        this._FilesManager      = this._ActivityParameters.FromfilesManagerInstance ;
	        this._ToFilesManager    = this._ActivityParameters.TofilesManagerInstance ;
	        // Enregistrement de l'activité courante
	        synchronized (FilesManagerActivity.CurrentFilesManagerActivity)
	        {
	        	// Same effect as PushCurrentFilesManagerActivity; finish pops it again.
	        	FilesManagerActivity.CurrentFilesManagerActivity.add(this) ;
	        }
	        
	        // Je mets ne place les drives systèmes :
	        {
		        {
		        	// This dialog stays up until OnReadingDrivesListEnded hides it.
		        	this.ShowWaitingDialog(R.string.readingdriveslist) ;
		
			        // Création d'un handler qui servira à notifier à partir du de ce thread
		        	Handler PostHandler = new Handler() ;
					// Worker body: Run fills _Drives from GetDrives and catches its own
					// exceptions, so the completion is still posted when GetDrives throws. The
					// Handler was created on the UI thread, so OnReadingDrivesListEnded runs there
					// and reads any failure through GetLastError.
					Runnable GetDrivesRunnable = new Runnable()
					{
						@Override
						public void run()
						{
					        try
					        {
						        this.Run() ;
						        // Notifier au thread graphique que c'est fini
						        PostHandler.post(new Runnable()
												{public void run() {OnReadingDrivesListEnded();}}) ;
					        }
					        catch (Exception ex)
					        {
					        	Log.v("GetDrives", ex.toString()) ;
					        }
						}
				
						public void Run ()
						{
							try
							{
								// When GetDrives throws, _Drives keeps its previous value, null at
								// first, and OnReadingDrivesListEnded reports that no drive was
								// found.
								FilesManagerActivity.this._Drives = FilesManagerActivity.this._FilesManager.GetDrives() ;
							}
							catch (Exception ex)
							{
								Log.v("GetDrives", ex.toString()) ;
							}
						}
					} ;
					
					(new Thread(GetDrivesRunnable)).start() ;
		        }
	        }
	        
	        // Without the command bar none of the button listeners below are attached, and the
	        // whole bar is hidden.
	        if (this._ActivityParameters.bShowCommandBar == true)
	        {
		        Button transfertButton = (Button) findViewById(R.id.buttontransfer) ;
		        Button nextButton = (Button) findViewById(R.id.buttonnext) ;
		        Button prevButton = (Button) findViewById(R.id.buttonprev) ;
		        Button cancelButton = (Button) findViewById(R.id.buttoncancel) ;
		        Button deleteButton = (Button) findViewById(R.id.buttondelete) ;
		        Button renameButton = (Button) findViewById(R.id.buttonrename) ;
		        	
		        // Only buttons that stay visible are collected here, so the weights applied at the
		        // end are shared among them alone.
		        ArrayList<View> ToolsViews = new ArrayList<View> () ;
		        
		        // Rename
		        ToolsViews.add(renameButton) ;
		        // Rename asks for a new name for the single selected entry; ManageToolsButtons
		        // enables this button only when exactly one entry is selected.
		        renameButton.setOnClickListener
		        (
		        	new View.OnClickListener() 
		        	{
		        		public void onClick(View ViewClicked)
		        		{
		        			FilesManagerActivity.this.Rename() ;
		        		}
		        	}
		        ) ;
		        
		        // Remove
		        ToolsViews.add(deleteButton) ;
		        // Kept so the dialog listener can reach the resources of this activity.
		        final FilesManagerActivity CurrentActivity = this ;
		        deleteButton.setOnClickListener
		        (
		        	new View.OnClickListener() 
		        	{
		        		public void onClick(View ViewClicked)
		        		{
		        			DefaultConfigValues.StaticApplyLocale(FilesManagerActivity.this) ;
		        			
		        			// Confirmation
		        			AlertDialog.Builder builder = new AlertDialog.Builder(FilesManagerActivity.this);  
		
		        			// Deletion runs only after the user confirms with the positive button.
		        			builder.setMessage(R.string.reallywanttodelete).setTitle(R.string.wanttodeletetitle)
		        	 			.setIcon(android.R.drawable.ic_dialog_info)
		        				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
		        				{
		        					public void onClick(DialogInterface dialog, int which) 
		        					{
		        						dialog.dismiss();
		        						// Deletion stops at the first file the manager refuses;
		        						// entries removed before it still trigger a refresh.
		        						boolean bAu_Moins_un_efface = false ;
		        						ArrayList<FilesManagerFile> ToDelete = new ArrayList<FilesManagerFile> () ;
		        						ToDelete.addAll(FilesManagerActivity.this._SelectedFiles) ;
		        						for (int i = 0 ; i < ToDelete.size() ; i++)
		        						{
		        							if (FilesManagerActivity.this._FilesManager.DeleteFile(FilesManagerActivity.this._CurrentDrive, FilesManagerActivity.this._FilesManager.ComputeSubPath(FilesManagerActivity.this._PathSubDirectories), FilesManagerActivity.this._SelectedFiles.get(i)) == false)
		        							{
		        								String ErrorString = FilesManagerActivity.this._FilesManager.GetLastError() ;
		        								// When the manager gives no reason, a generic
		        								// message naming the file is shown instead.
		        								if (ErrorString.length() == 0)
		        									ErrorString = CurrentActivity.getResources().getString(R.string.unabletodelete) + " " + FilesManagerActivity.this._SelectedFiles.get(i).GetName() ;
		        								
		        								Tools.AlertMessageBox(FilesManagerActivity.this, FilesManagerActivity.this.filesManagerTitle, ErrorString, false) ;
		        								break ;
		        							}
		        							
		        							bAu_Moins_un_efface = true ;
		        						}
		        						
		        						// RefreshView lists the directory again, which also
		        						// empties the selection and updates the buttons.
		        						if (bAu_Moins_un_efface == true)
		        						{
			        						// Enumérer
											FilesManagerActivity.this.RefreshView() ;
		        						}
									}
		        				})
		        				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		        				{
		        					public void onClick(DialogInterface dialog, int theButtonID) 
		        					{
		        						dialog.dismiss();
		        					}
		        				}
		        			) ;
		        			AlertDialog alertTransaction = builder.create() ;
		        			alertTransaction.show() ;
		        		}
		        	}
		        ) ;
		        
		        // Previous and Cancel both close with RESULT_CANCELED and no data.
		        if (this._ActivityParameters.bShowPrevButton == true)
		        {
			        ToolsViews.add(prevButton) ;
		            prevButton.setOnClickListener
		            (
		            	new View.OnClickListener() 
		            	{
		            		public void onClick(View ViewClicked)
		            		{
		            			FilesManagerActivity.this.setResult(RESULT_CANCELED) ;
		                		FilesManagerActivity.this.finish() ;
		            		}
		            	}
		            ) ;
		        }
		        else
		        	prevButton.setVisibility(View.GONE) ;
		        
		        if (this._ActivityParameters.bShowNextButton == true)
		        {
			        ToolsViews.add(nextButton) ;
			        // With no destination manager the button is disabled and gets no listener, so
			        // it can never start a transfer.
			        if (this._ToFilesManager == null)
			        	Tools.EnableButton(nextButton, false);
			        else
			        {
			            nextButton.setOnClickListener
			            (
			            	new View.OnClickListener() 
			            	{
			            		public void onClick(View ViewClicked)
			            		{
			            			try
			            			{
				            			// The destination dialog opens only when both managers
				            			// exist, something is selected and a RemoteDesktopViewer
				            			// instance is current; otherwise the click does nothing.
				            			if (    FilesManagerActivity.this._FilesManager                   != null
					        			     && FilesManagerActivity.this._ToFilesManager             != null
					        			     && FilesManagerActivity.this._SelectedFiles.size() != 0
					        			     && RemoteDesktopViewer._CurrentInstance != null
					        			)
					        			{
				            				DefaultConfigValues.StaticApplyLocale(FilesManagerActivity.this) ;
				            				
				            				// Choix du répertoire
				            				FilesManagerActivity.this._ToFilesManager.ShowChooseDirectory(CurrentActivity) ;
					        			}
			            			}
			            			catch (Exception ex)
			            			{
			            				Log.v("FilesManagerActivity.onCreate", ex.toString()) ;
			            			}
			            		}
			            	}
			            ) ;
			        }
		        }
		        else
		        	nextButton.setVisibility(View.GONE) ;
		        
		        if (this._ActivityParameters.bShowCancelButton == true)
		        {
			        ToolsViews.add(cancelButton) ;
		            cancelButton.setOnClickListener
		            (
		            	new View.OnClickListener() 
		            	{
		            		public void onClick(View ViewClicked)
		            		{
		            			FilesManagerActivity.this.setResult(RESULT_CANCELED) ;
		                		FilesManagerActivity.this.finish() ;
		            		}
		            	}
		            ) ;
		        }
		        else
		        	cancelButton.setVisibility(View.GONE) ;
		        
		        // Transfer returns the browsed location to the caller once the source manager
		        // accepts transfers; the acceptance check runs off the UI thread.
		        if (this._ActivityParameters.bShowTransferButton == true)
		        {
			        ToolsViews.add(transfertButton) ;
			        transfertButton.setOnClickListener
			        (
			           	new View.OnClickListener() 
			           	{
			           		public void onClick(View ViewClicked)
			           		{
			           			// Without a current drive there is no location to return, so the
			           			// activity cancels at once.
			           			if (FilesManagerActivity.this._CurrentDrive != null)
			            		{
			            			FilesManagerActivity.this.ShowWaitingDialog(R.string.asktransfertautorisation) ;
									
									// Création d'un handler qui servira à notifier à partir du de ce thread
									final Handler PostHandler = new Handler() ;
									Runnable AskForAuthorisationInBackGroundThread = new Runnable()
									{
										@Override
										public void run()
										{
									        boolean bResult ;
									        final boolean bResult1 ;
											try
									        {
												// A thrown exception counts as a refusal.
												bResult = FilesManagerActivity.this._FilesManager.AcceptFileTransfert() ;
									        }
									        catch (Exception ex)
									        {
									        	Log.v("EnumFiles", ex.toString()) ;
									        	// The exception text is stored only when the manager
									        	// has no error of its own, so a more specific
									        	// message is kept.
									        	if (FilesManagerActivity.this._FilesManager.PeekLastError() == "")
									        	{
									        		FilesManagerActivity.this._FilesManager.SetLastError(ex.toString()) ;
									        	}
									        	bResult = false ;
									        }
									        // The final copy exists so the posted Runnable can
									        // capture the result.
									        bResult1 = bResult ;
									        // Notifier au thread graphique que c'est fini
									        PostHandler.post
									        (
									        	new Runnable()
									        	{public void run() {OnAskForFTAuthorisationEnded(bResult1);}}
									        ) ;
										}
									} ;
									
									(new Thread(AskForAuthorisationInBackGroundThread)).start() ;
			            		}
			           			else
			           			{
			           				// Erreur, je retourne à l'appelant
		            				FilesManagerActivity.this.setResult(RESULT_CANCELED) ;
		        	        		FilesManagerActivity.this.finish() ;
			           			}
			           		}
			           	}
			        ) ;
		        }
		        else
		        	transfertButton.setVisibility(View.GONE) ;
		        
		        // Je distribue les poids
		        Tools.SetControlsWeightInLinearLayout(ToolsViews) ;
	        }
	        else
	        	findViewById(R.id.commandbarlayout).setVisibility(View.GONE) ;
	        
	        // The title comes from the launch parameters, not from resources.
	        this.setTitle( this._ActivityParameters.Title ) ;

	        // Enable or disable tools buttons
	        this.ManageToolsButtons();
    	}
    }
    
    /**
     * Re-lists the current drive and path; through EnumFiles this empties the selection and
     * rebuilds every row.
     */
    private void RefreshView ()
    {
    	this.EnumFiles(this._CurrentDrive ,  this._FilesManager.ComputeSubPath(this._PathSubDirectories)) ;
    }
    
 	// Notification par le callback de la fin de la demande d'autorisation de transfert
 	private void OnAskForFTAuthorisationEnded(boolean bResult)
 	{
 		// Suppression de la boite d'attente
 		this.ShowWaitingDialog((String)null) ;
 		
 		// A manager error takes priority over bResult: the alert is shown, the result is set to
 		// cancelled and the activity stays open.
 		try 
 		{
 			DefaultConfigValues.StaticApplyLocale(this) ;
 			
 			// Fin de la procédure, je regarde s'il y a une erreur
 			String ErrorString = this._FilesManager.GetLastError() ;
 			if (ErrorString.length() != 0)
 			{
 				Tools.AlertMessageBox(this, this.filesManagerTitle, ErrorString, false) ;
       			this.setResult(RESULT_CANCELED) ;
 			}
 			else
 			{
 				// SI autorisé, il ferme la boite de dialogue en retournant les paramètres
 	 			if (bResult == false)
 	 			{
 					// A plain refusal leaves the activity open with RESULT_CANCELED set for when
 					// it later closes.
 					Tools.AlertMessageBox(this, this.filesManagerTitle, getResources().getString(R.string.filetransferdisabled), false) ;
          			this.setResult(RESULT_CANCELED) ;
 	 			}
 	 			else
 				{
 					// Fermer en retournant OK
 	 				String PathSubDirectories = this._FilesManager.ComputeSubPath(this._PathSubDirectories) ; 
 					Intent data = new Intent() ;
 					
 	 				data.putExtra("drivename", this._CurrentDrive.GetName()) ;
 	 				data.putExtra("browsed" , PathSubDirectories) ;
 	 				this.setResult(RESULT_OK, data) ;
 					this.finish() ;
 				}
 			}
 		} 
 		catch (Exception ex) 
 		{
			Log.v("OnReadingDrivesListEnded", ex.toString()) ;
 		}
 		// A second hide is harmless: with the reference already null, ShowWaitingDialog only
 		// clears it again.
 		this.ShowWaitingDialog((String)null) ;
 	}
 	
	// Adapter tools button
	private void ManageToolsButtons() 
	{
	    // Next button
		if (this._ActivityParameters.bShowNextButton == true)
		{
			Button nextButton = (Button) findViewById(R.id.buttonnext) ;
			// Next needs a selection, a destination manager and a drive that is not in error.
			if (this._SelectedFiles.size() == 0)
				Tools.EnableButton(nextButton, false) ;
			else
				Tools.EnableButton(nextButton, ((this._ToFilesManager != null)&&(this._bDriveInError == false))) ;
		}
		
		// Delete button
		Button deleteButton = (Button) findViewById(R.id.buttondelete) ;
		// Delete depends only on having a selection, not on the drive error flag.
		if (this._SelectedFiles.size() == 0)
			Tools.EnableButton(deleteButton, false) ;
		else
			Tools.EnableButton(deleteButton, true) ;

		// Rename button
		Button renameButton = (Button) findViewById(R.id.buttonrename) ;
		if (null != renameButton)
		{
			boolean bEnabled = false ;
			
			// Example: one directory selected, AcceptFileRename true, AcceptDirectoryRename false,
			// so the first test fails because it is a directory and the second because the manager
			// refuses, and Rename stays disabled.
			if ((this._SelectedFiles.size() == 1)&&(this._bDriveInError == false))
			{
				bEnabled = ((this._FilesManager.AcceptFileRename() == true)&&(this._SelectedFiles.get(0).IsDirectory() == false)) ;
				bEnabled = ( ((this._FilesManager.AcceptDirectoryRename() == true)&&(this._SelectedFiles.get(0).IsDirectory() == true))
				             || bEnabled ) ;
			}
			
			Tools.EnableButton(renameButton,  bEnabled) ;
		}
		
		// Transfert button
		Button transfertButton = (Button) findViewById(R.id.buttontransfer) ;
		// The transfer button is only touched when the command bar left it visible.
		if (transfertButton.getVisibility() != View.GONE)
		{
			Tools.EnableButton(transfertButton, this._bDriveInError == false) ;
		}
	}
 	
	/**
	 * Resolves the message id and shows the dialog with that text.
	 */
	private void ShowWaitingDialog (int iMessageID)
	{
		this.ShowWaitingDialog(getResources().getString(iMessageID)) ;
	}
	
	/**
	 * A null or empty message hides the dialog; any other text replaces the current one with an
	 * indeterminate ProgressDialog that has no title. When dismissing fails, the old reference is
	 * simply dropped.
	 */
	private void ShowWaitingDialog (String Message)
	{
		try
		{
			if ( this._CurrentProgressDialog != null )
				this._CurrentProgressDialog.dismiss() ;
		}
		catch (Exception ex)
		{
			Log.v("ShowWaitingDialog", ex.toString()) ;
			this._CurrentProgressDialog = null ;
		}
		
		if ( (Message == null)||(Message.length() == 0) )
			this._CurrentProgressDialog = null ;
		else
			this._CurrentProgressDialog = ProgressDialog.show(this, "", Message, true) ;
	}
	
 	// Notification par le callback de la fin du getDrives
 	public void OnReadingDrivesListEnded ()
 	{
 		// A callback that arrives after finish started does nothing.
 		if (this.isFinishing() == true)
 			return ;

 		try 
 		{
 			DefaultConfigValues.StaticApplyLocale(this) ;
 			
 			// Fin de la procédure, je regarde s'il y a une erreur
 			String ErrorString = this._FilesManager.GetLastError() ;
 			// Any error reported by the manager marks the drive in error and sets a cancelled
 			// result, and no drive is shown.
 			if (ErrorString.length() != 0)
 			{
 				Tools.AlertMessageBox(this, this.filesManagerTitle, ErrorString, true) ;
       			this.setResult(RESULT_CANCELED) ;
       			this._bDriveInError = true ;
 			}
 			else
 			{
				// Succès, je met en place les drives
				if ( this._Drives != null )
				{
					this._bDriveInError = false ;
					// The spinner and its listener are wired only once drives exist, so
					// onItemSelected cannot fire before _Drives is set.
					this._DrivesSpinner = (Spinner) findViewById(R.id.spinnerdrives) ;
					this._DrivesSpinner.setOnItemSelectedListener(this) ;
		        
			        SpinnerAdpaterIconText SpinnerAdpaterTransferMode = new SpinnerAdpaterIconText
			        (
			           this, 
			           this._Drives 
			        ) ;
			        this._DrivesSpinner.setAdapter(SpinnerAdpaterTransferMode) ;
			        
			        // Si le premier drive a une valeur spécifique, je sélectionne le premier drive qui n'en a pas
			        int iSelection = 0 ;
			        // Example: drives with specific values 3, 0, 0 select index 1; if every drive
			        // has a nonzero value, or there is just one drive, index 0 stays selected.
			        if ( (this._Drives.size() >= 2)&& (this._Drives.get(0).GetSpecificValue() != 0) )
			        {
			        	for (int i = 1 ; i < this._Drives.size() ; i++)
			        	{
			        		if ( this._Drives.get(i).GetSpecificValue() == 0 )
			        		{
			        			iSelection = i ;
			        			break ;
			        		}
			        	}
			        }
			        // Choosing the position leads to onItemSelected, which lists the root of that
			        // drive.
			        this._DrivesSpinner.setSelection(iSelection);
	 			}
 				else
 				{
 					Tools.AlertMessageBox(this, this.filesManagerTitle, getResources().getString(R.string.nodrivefound), true) ;
	       			this.setResult(RESULT_CANCELED) ;
	       			this._bDriveInError = true ;
 				}
 			}
 		} 
 		catch (Exception ex) 
 		{
			Log.v("OnReadingDrivesListEnded", ex.toString()) ;
 		}
 		// Hidden on every path, including after an alert.
 		this.ShowWaitingDialog((String)null) ;
 		
 		// Je mets à jour les boutons outils
 		this.ManageToolsButtons() ;
 	}
 	
 	// Changement de drive
 	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
 	{
 		// Out-of-range positions or a missing list are ignored.
 		if ( (this._Drives != null)&&(position >= 0)&&(position < this._Drives.size()) )
 		{
	 		this._CurrentDrive = this._Drives.get(position) ;
	 		// Switching drive always restarts at its root, so the previous path is dropped.
	 		this._PathSubDirectories.clear() ;
	 		this.EnumFiles(this._CurrentDrive, "") ;
 		}
 	}

 	public void onNothingSelected(AdapterView<?> parent) 
 	{
 	}
 	
 	public void EnumFiles (FilesManagerDrive Drive, String Path)
 	{
 		// Nothing is listed once the activity is finishing.
 		if (this.isFinishing() == true)
 			return ;

 		// Reset
 		this._Files.clear() ;
 		this._Dirs.clear() ;
 		this._SelectedFiles.clear() ;
		// The waiting dialog is hidden again by OnEnumFilesEnded.
		this.ShowWaitingDialog("...") ;
 		final FilesManagerDrive drive = Drive;
 		final String Path1 = Path;
 		
 		// Création d'un handler qui servira à notifier à partir du de ce thread
 		Handler PostHandler = new Handler() ;
 		
 		// Runnable qui contient le code à exécuter dans la tache de fond
		Runnable EnumFilesCallBack = new Runnable()
		{
			@Override
			public void run()
			{
		        // Exceptions from GetFiles are only logged here, so the completion callback is
		        // still posted; errors reach the user through GetLastError.
		        try
		        {
		        	this.Run() ;
		
		        }
		        catch (Exception ex)
		        {
		        	Log.v("EnumFiles", ex.toString()) ;
		        }
		        
		        // Notifier au thread graphique que c'est fini
		        PostHandler.post(
				        		 new Runnable()
				        		 {
				        			 public void run() {OnEnumFilesEnded();}
				        		 }) ;
			}

			public void Run ()
			{
				// GetFiles fills this activity's own _Files and _Dirs lists in place; the UI
				// thread reads them in OnEnumFilesEnded.
				FilesManagerActivity.this._FilesManager.GetFiles(drive, Path1, FilesManagerActivity.this._Files, FilesManagerActivity.this._Dirs) ;
			}
		} ;
		
		// Exécution du threst
		Thread t = new Thread(EnumFilesCallBack) ;
		t.start() ;
 	}
 	
 	// Notification par le callback de la fin du getfiles
 	public void OnEnumFilesEnded ()
 	{
 		// A late callback after finish began does nothing.
 		if (this.isFinishing() == true)
 			return ;

 		// An empty string means success.
 		String ErrorString = this._FilesManager.GetLastError() ;
 		DefaultConfigValues.StaticApplyLocale(this) ;
 			
 		// Fin de la procédure, je regarde s'il y a une erreur
 		if (ErrorString.length() != 0)
 		{
 			// Afficher l'erreur
 			Tools.AlertMessageBox(this, "", ErrorString, false) ;
 			// On error the rows are still rebuilt from whatever the lists hold, and the drive is
 			// marked in error.
 			this.setResult(RESULT_CANCELED) ;
 			this._bDriveInError = true ;
 		}
 		else
 		{
 			// A successful listing clears the error state set by an earlier failure.
 			this._bDriveInError = false ;
	 		
 			// Tri
 			Collections.sort
 			(
 				this._Files ,
 				new Comparator<FilesManagerFile> ()
 				{
					public int compare(FilesManagerFile object1, FilesManagerFile object2)
					{
						// Reads _sortByName at compare time. By name the order ignores case: b.txt
						// and A.txt come out as A.txt, b.txt. By size, sizes 10, 2, 10 come out as
						// 2, 10, 10, with equal sizes left in their listed order.
						if ( _sortByName == true )
							return object1.GetName().compareToIgnoreCase(object2.GetName()) ;
						
						// Comparing the longs explicitly avoids the overflow that subtracting them
						// could cause.
						long lSize1 = object1.GetSize () ;
						long lSize2 = object2.GetSize () ;
						if (lSize1 == lSize2)
							return 0 ;
						
						if (lSize1 < lSize2)
							return -1 ;
						
						return +1 ;
					}
 				}
 			) ;
 			// Directories are always ordered by name, case-insensitively, whatever the sort mode.
 			Collections.sort
 			(
 				this._Dirs ,
 				new Comparator<FilesManagerFile> ()
 				{
					public int compare(FilesManagerFile object1, FilesManagerFile object2)
					{
						return object1.GetName().compareToIgnoreCase(object2.GetName()) ;
					}
 				}
 			) ;
 		}
 			
 		// Affichage des fichiers
 		this.DisplayFiles() ;
 			
 		// Hidden after the rows are built so the dialog covers the rebuild.
 		this.ShowWaitingDialog((String)null) ;	// Cacher la boite de dialogue
 			
 		// Je mets à jour les infos des fichiers du répertoire, { xx fichiers (24 Mo), xx dossiers }
 		UpdateInfos() ;
 			
 		// Je mets à jour les boutons outils
 		this.ManageToolsButtons() ;
 	}
 	
	/**
	 * Builds one row: an optional checkbox, an icon and a text view. File rows always start with a
	 * checkbox, disabled when files are not selectable; directory rows have one only when
	 * directories are selectable. Select all relies on this order.
	 */
	private LinearLayout CreateLine (FilesManagerFile file)
	{
		// Conteneur
		LinearLayout layoutContainer = new LinearLayout(this) ;
		layoutContainer.setOrientation(LinearLayout.HORIZONTAL) ;
		layoutContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL) ;
        
		// Icone
		ImageView iconview = new ImageView(this) ;
		// Champs de description
		TextView infoview = new TextView(this) ;
		
		infoview.setText(file.GetName()) ;
		
    	if (file.IsDirectory() == true)
    	{
    		CheckBox checkbox = null ;
    		// Je mets une checkbox pour sélectionner le rep uniquement si c'est demandé
			if ( this._ActivityParameters.bDirectoriesSelectable ==  true )
    			checkbox = new CheckBox(this) ;
			
    		iconview.setImageResource(R.drawable.folder) ;
    		iconview.setScaleType(ImageView.ScaleType.CENTER_CROP) ;
    		// The tag on the name view is what the click handler below reads to navigate.
    		infoview.setTag(file) ;
    		// 8 dp of padding on the name gives the navigation tap a larger target.
    		int iPadding = Tools.DPToPixels(this, 8) ;
    		infoview.setPadding(0, iPadding, iPadding, iPadding) ;
			infoview.setOnClickListener(new View.OnClickListener()
            							{
											public void onClick(View ViewClicked)
											{
												if (ViewClicked.getTag( ) != null)
												{
													FilesManagerFile filedesc = (FilesManagerFile) ViewClicked.getTag() ;
													if ( filedesc.IsDirectory() == true )
													{
														// Entering a directory appends its name to the path
														// and lists the new location.
														FilesManagerActivity.this._PathSubDirectories.add(filedesc.GetName()) ;
														FilesManagerActivity.this.EnumFiles(FilesManagerActivity.this._CurrentDrive, FilesManagerActivity.this._FilesManager.ComputeSubPath(FilesManagerActivity.this._PathSubDirectories)) ;
													}
												}
											}
            							}) ;

			if ( checkbox != null )
			{
				// The tag holds the file entry that onManageCheckboxAfterClick adds to or removes
				// from the selection.
				checkbox.setTag(file) ;
				checkbox.setOnClickListener (new View.OnClickListener()
	            	{
					public void onClick(View ViewClicked)
					{
						FilesManagerActivity.this.onManageCheckboxAfterClick(ViewClicked) ;
					}
	            	}) ;
				layoutContainer.addView(checkbox) ;
			}
			layoutContainer.addView(iconview) ;
			layoutContainer.addView(infoview, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) ;
    	}
    	else
    	{
    		// A file row always gets a checkbox so its layout matches selectable rows.
    		CheckBox checkbox = new CheckBox(this) ;
		
    		infoview.setSingleLine(false) ;
    		// The second line shows the size formatted by SizeToString.
    		infoview.setText(infoview.getText() + "\n" + FilesManagerFile.SizeToString(this, file.GetSize ())) ;
    			
    		// Without a listener the box cannot change the selection, and it is also disabled.
    		if ( this._ActivityParameters.bFilesSelectable == true )
    		{
    			checkbox.setTag(file) ;
    			checkbox.setOnClickListener (new View.OnClickListener()
    				{
					public void onClick(View ViewClicked)
					{
						FilesManagerActivity.this.onManageCheckboxAfterClick(ViewClicked) ;
					}
    				}) ;
    		}
    		else
    			checkbox.setEnabled(false) ;
    			
    		// The checkbox goes first, at child index 0, where select all looks for it.
    		layoutContainer.addView(checkbox) ;
    		layoutContainer.addView(iconview) ;
    		layoutContainer.addView(infoview, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) ;
    	}
    	
		return layoutContainer ;
	}

	/**
	 * Rebuilds the breadcrumb: nothing at the drive root, otherwise a home button followed by one
	 * label per directory level.
	 */
	private void DisplayNavigation ()
	{
        LinearLayout layout = new LinearLayout(this) ;
        layout.setOrientation(LinearLayout.HORIZONTAL) ;
    	
        // Boutton home
        if ( this._PathSubDirectories.size() != 0 )
        {
        	ImageView folderhomebutton = new ImageView(this) ;
        	folderhomebutton.setImageResource(R.drawable.folderhome) ;
        	folderhomebutton.setBackgroundResource(R.drawable.layoutborderwhite) ;
        	int iPadding = Tools.DPToPixels(this, 8) ;
        	folderhomebutton.setPadding(iPadding, iPadding, iPadding, iPadding) ;
        	folderhomebutton.setOnClickListener(new View.OnClickListener()
        	{
				public void onClick(View ViewClicked)
				{
					// Home empties the path and lists the drive root.
					FilesManagerActivity.this._PathSubDirectories.clear() ;
					FilesManagerActivity.this.EnumFiles(FilesManagerActivity.this._CurrentDrive, FilesManagerActivity.this._FilesManager.ComputeSubPath(FilesManagerActivity.this._PathSubDirectories)) ;
				}
        	}) ;
		
        	// The home icon is fixed at 50 by 37 dp, the same height as the labels.
        	layout.addView(folderhomebutton, new LinearLayout.LayoutParams (Tools.DPToPixels(this, 50), Tools.DPToPixels(this, 37))) ;
        
	        // Les rep
	        int Numreps = 0 ;
	        for (String s : this._PathSubDirectories)
	        {
	        	TextView rep = new TextView(this) ;
	        	rep.setText(s) ;
	        	rep.setBackgroundResource(R.drawable.layoutborderwhite) ;
	        	rep.setPadding(iPadding, iPadding, iPadding, iPadding) ;
	        	// Each label is tagged with its depth, counted from 0, which the click handler
	        	// uses to cut the path.
	        	rep.setTag(Numreps) ;
	        	rep.setTextColor (Color.rgb(192, 192, 192)) ;
	        	
	        	rep.setOnClickListener(new View.OnClickListener()
	        	{
					public void onClick(View ViewClicked)
					{
						// Remonter le path au rang demandé
						if (ViewClicked.getTag( ) != null)
						{
							// Example: path a, b, c and a tap on a (tag 0) removes c then b,
							// leaving a; tapping c (tag 2) removes nothing and re-lists the same
							// directory.
							int NumRepToClose = (Integer) ViewClicked.getTag() ;
							while ( (FilesManagerActivity.this._PathSubDirectories.size() - 1) > NumRepToClose )
							{
								FilesManagerActivity.this._PathSubDirectories.remove(FilesManagerActivity.this._PathSubDirectories.size() - 1) ;
							}
							FilesManagerActivity.this.EnumFiles(FilesManagerActivity.this._CurrentDrive, FilesManagerActivity.this._FilesManager.ComputeSubPath(FilesManagerActivity.this._PathSubDirectories)) ;
						}
					}
	        	}) ;
				
	        	layout.addView(rep, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, Tools.DPToPixels(this, 37))) ;
	        	Numreps++ ;
	        }

			// Ajout du tout
			this._NavigationLayout.addView(layout, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)) ;
        }
	}
	
	/**
	 * Rebuilds the list: the breadcrumb first, then directory rows, then file rows, each group
	 * gated by its visibility flag.
	 */
	private void DisplayFiles ()
	{
		// Reset
		this._FilesList.removeAllViews() ;
		// The breadcrumb is rebuilt from scratch on every listing.
		this._NavigationLayout.removeAllViews() ;
		Tools.doGC() ;
		
		// Navigation
		this.DisplayNavigation() ;
		// One LayoutParams object is shared by every row.
		LinearLayout.LayoutParams ContainerLayoutParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) ;
		
		// Les répertoires
		if ( this._ActivityParameters.bDirectoriesVisible == true )
		{
			for (FilesManagerFile file : this._Dirs)
	        {
		    	try
		    	{
			        LinearLayout layout = CreateLine (file) ;
					this._FilesList.addView(layout, ContainerLayoutParams) ;
				} 
		    	catch (Exception ex) 
				{
		    		Log.v("DisplayFiles", ex.toString()) ;
		    		Tools.ToastExceptionMessage(this, ex.getMessage()) ;
		    		// A failing row ends that group: the error is toasted and the remaining
		    		// directories are skipped, while files are still attempted.
		    		break ;
				}
	        }
		}
       
		// Les fichiers
		if ( this._ActivityParameters.bFilesVisible == true )
		{
			for (FilesManagerFile file : this._Files)
	        {
		    	try 
		    	{	
		    		LinearLayout layout = CreateLine (file) ;
					this._FilesList.addView(layout, ContainerLayoutParams) ;
				}
		    	catch (Exception ex) 
				{
		    		Log.v("DisplayFiles", ex.toString()) ;
		    		Tools.ToastExceptionMessage(this, ex.getMessage()) ;
		    		// Same handling for files: the first failure stops the rest and toasts the
		    		// message.
		    		break ;
				}
	        }
		}
	}

	/**
	 * Mirrors one checkbox state into _SelectedFiles. For a directory in single-selection mode,
	 * the previous directory checkbox is unchecked and its entry leaves the list.
	 */
	private void onManageCheckboxAfterClick (View checkboxview)
	{
		try
		{
			DefaultConfigValues.StaticApplyLocale(this) ;
			
			// Clicks on views without a tag are ignored.
			if ( (checkboxview != null)&&(checkboxview.getTag() != null) )
			{
				FilesManagerFile filedesc = (FilesManagerFile) ((CheckBox)checkboxview).getTag() ;
				// Si c'est un répertoire je le traîte comme une vraie sélection
				if (filedesc.IsDirectory() == true)
				{
					if ( ((CheckBox)checkboxview).isChecked() == true )
					{
						// Single-selection mode applies to directories only; file ticks always add
						// to the selection.
						if ( this._ActivityParameters.bMultipleSelection == false )
						{
							if ( this._LastSelectedCheckBox != null )
							{
								this._LastSelectedCheckBox.setChecked(false) ;
								// The previous directory is unticked and its tagged entry leaves
								// the selection before the new one is added.
								this._SelectedFiles.remove(this._LastSelectedCheckBox.getTag()) ;
								this._LastSelectedCheckBox = null ;
							}
						}
						
						this._SelectedFiles.add(filedesc) ;
						// Remembered so the next directory tick in single mode can undo it.
						this._LastSelectedCheckBox = ((CheckBox)checkboxview) ;
					}
					else
					{
						// Unticking forgets the remembered box, so a later tick has nothing to
						// undo.
						this._SelectedFiles.remove(filedesc) ;
						this._LastSelectedCheckBox = null ;
					}

					this.ManageToolsButtons() ;
					this.UpdateInfos() ;
				}
				else
				{
					// Files go straight into or out of the selection with no single-selection
					// limit.
					if ( ((CheckBox)checkboxview).isChecked() == true )
						this._SelectedFiles.add(filedesc) ;
					else
						this._SelectedFiles.remove(filedesc) ;
					
					// Both the buttons and the info label depend on the selection size.
					this.ManageToolsButtons() ;
					this.UpdateInfos() ;
				}
			}
		}
		catch (Exception ex)
		{
			Log.v("checkbox.onClick", ex.toString()) ;
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // requestCode tells the two child results apart.
        super.onActivityResult(requestCode, resultCode, data);
        // le requestCode est le même utilisé dans le startActivityForResult
        switch (requestCode) 
        {
	        // Result of the destination chooser.
	        case FilesManager.ACTIVITYCODE_FILESMANAGER :
	        	// La boite de dialogue a retourné OK, je récupère les paramètres
	        	if ((resultCode == RESULT_OK)&&(data != null)&&(data.getExtras() != null))
	        	{
		            Bundle AnswerExtras    = data.getExtras() ; 
		            
		            // A job is built only when both extras are present and a source drive is set;
		            // otherwise the result is ignored.
		            if ( (AnswerExtras.containsKey("browsed")== true)&&(AnswerExtras.containsKey("drivename")== true)&&(this._CurrentDrive != null) )
		            {
		            	String sDriveName = AnswerExtras.getString("drivename") ;
		            	String sPathSubDirectories = AnswerExtras.getString("browsed") ;
		            
		            	Log.v("Destination path=", "create job") ;
		            	
		            	// The job gets its own copy, so later changes to _SelectedFiles do not
		            	// affect it.
		            	ArrayList<FilesManagerFile> FilesToTransfert = new ArrayList<FilesManagerFile> () ; 
		            	FilesToTransfert.addAll(this._SelectedFiles) ;
		            	// Arguments: source manager, destination manager, source drive, source
		            	// sub-path, files, destination drive name and destination sub-path.
		            	FilesJobTransfert Parameters = new FilesJobTransfert
		            	(
		            		this._FilesManager, 
		            		this._ToFilesManager, 
		            		this._CurrentDrive, 
		            		this._FilesManager.ComputeSubPath(this._PathSubDirectories) ,
		            		FilesToTransfert ,
		            		sDriveName,
		            		sPathSubDirectories
						) ;
		            	
                        Intent FilesTransfertActivity = new Intent(this, FilesTransfertActivity.class) ;
                        // Assigned before the activity starts, since the job is passed through
                        // this static field and not through the Intent.
                        FilesManagerActivity._FilesTransfertActivityParameters = Parameters;
                        startActivityForResult(FilesTransfertActivity, FilesManager.ACTIVITYCODE_FILESTRANSFERT) ;
		            }
	        	}
	        	break ;
	        	
	        // Whatever the outcome of the transfer, this browser closes when the transfer activity
	        // returns.
	        case FilesManager.ACTIVITYCODE_FILESTRANSFERT :
        		// Fermer à la sortie du transfert
    			this.finish() ;
	        	break ;

        } 
	}
	
	/**
	 * Replaces path, shell and control characters with underscores, then trims spaces at both
	 * ends. Example: " my:dir/x " becomes " my_dir_x ", then "my_dir_x". A name made only of
	 * spaces shrinks to one space and is returned as an empty string.
	 */
	private String NormalizeDir (String RepName)
	{
		String result = RepName;
		
		// Convention de windows
		result = result.replace( '/' , '_'  ) ;
		// Backslash, colon, plus, percent and ampersand are replaced like the slash.
		result = result.replace( '\\' , '_' ) ;
		result = result.replace( ':' , '_'  ) ;
		result = result.replace( '+' , '_'  ) ;
		result = result.replace( '%' , '_' ) ;
		result = result.replace( '&'  , '_' ) ;
		
		// Commandes shell à enlever aussi des nom de fichiers et dossiers :
		result = result.replace( '"' , '_'  ) ;
		// Quotes, carriage return, line feed and tab are replaced as well.
		result = result.replace( '\'', '_' ) ;
		result = result.replace( '\r' , '_' ) ;
		result = result.replace( '\n', '_'  ) ;
		result = result.replace( '\t', '_'  ) ;
		// Enlever les espaces au début
		while((result.length() > 1)&&(result.startsWith(" ") == true))
			result = result.substring(1) ;
		// Enlever les espaces à la fin
		while((result.length() > 1)&&(result.endsWith(" ") == true))
			result = result.substring(0, result.length() - 1) ;
		// Toujours un espace ? on ne conserve pas car ce caractère est considéré comme sûr mais interdit comme nom de fichier
		if (result.startsWith(" ") == true)
			return "" ;		// tout seul, donc faux
		
		// The result is never null; callers treat an empty string as an invalid name.
		return result ; 
	}
	
	/**
	 * Assumes exactly one entry is selected, which is the only case where ManageToolsButtons
	 * enables Rename; the field is pre-filled with its current name.
	 */
	private void Rename ()
	{
		final View RenameView = LayoutInflater.from(this).inflate(R.layout.renamefile, null)  ;
        AlertDialog.Builder RenameDialog = new AlertDialog.Builder(this) ;
        
        RenameDialog.setView(RenameView) ;
        RenameDialog.setTitle(R.string.renametitle) ;
        ((TextView) RenameView.findViewById(R.id.filenamelabel)).setText(R.string.newfilename) ;
        ((EditText) RenameView.findViewById(R.id.filenameedit)).setText(this._SelectedFiles.get(0).GetName()) ;
		Resources DialogResources = this.getResources() ;
		
        RenameDialog.setNegativeButton
        (
        	DialogResources.getString(R.string.cancel), 
        	new DialogInterface.OnClickListener() 
	       	 {
	       		 public void onClick(DialogInterface dialog, int which) 
	       		 {
	       			 dialog.dismiss(); 
	       		 }
        	 }
        ) ;

        RenameDialog.setPositiveButton 
        (
        	DialogResources.getString(R.string.ok), 
        	new DialogInterface.OnClickListener() 
	        {
	       		public void onClick(DialogInterface dialog, int which) 
	       		{
	       			// The edit field is looked up again inside the listener through the final
	       			// inflated view.
	       			EditText RepNameEdit = (EditText) RenameView.findViewById(R.id.filenameedit) ;
	       			boolean bError = false ;
	       			
	       			// The dialog closes before validation, so a bad name reports through a toast
	       			// and not by keeping the dialog open.
	       			dialog.dismiss();
	       			
	       			// Contrôle de la saisie du nouveau nom
	       			if (RepNameEdit.length() == 0)
	       				bError = true ;
	       			else
	       			{
	       				String NewRepName = RepNameEdit.getText().toString() ; 
	       				// The typed name is normalised before use; an empty result is rejected.
	       				NewRepName = FilesManagerActivity.this.NormalizeDir(NewRepName) ;
	       				if (NewRepName.length() == 0)
	       					bError = true ;
	       				else
	       				{
	       					// Renommage
	       					if (FilesManagerActivity.this._FilesManager.Rename(FilesManagerActivity.this._CurrentDrive, FilesManagerActivity.this._FilesManager.ComputeSubPath(FilesManagerActivity.this._PathSubDirectories), FilesManagerActivity.this._SelectedFiles.get(0), NewRepName) == false)
	       					{
	       						// When the manager gives no reason, a generic rename message is
	       						// shown.
	       						String ErrorString = FilesManagerActivity.this._FilesManager.GetLastError() ;
	       						if (ErrorString.length() == 0)
	       							ErrorString = FilesManagerActivity.this.getResources().getString(R.string.unabletorenamefile) ;
	       						Tools.AlertMessageBox(FilesManagerActivity.this, "", ErrorString, false) ;
	       					}
	       					else
	       					{
	       						// Actualisation des fichiers
		   						FilesManagerActivity.this.RefreshView() ;
	       					}
	       				}
	       			}
	       			
	       			// The toast wording depends on whether the renamed entry is a directory.
	       			if (bError == true)
	       			{
	       				Toast.makeText(FilesManagerActivity.this , FilesManagerActivity.this._SelectedFiles.get(0).IsDirectory() == true ? R.string.invaliddirectoryname : R.string.invalidfilename , Toast.LENGTH_LONG).show();
	       			}
	       		 }
			}
        ) ;
        
        RenameDialog.show() ;
	}
	
	/**
	 * Creates a directory inside the current path; it needs no selection and validates the name
	 * the same way Rename does.
	 */
	private void Createdirectory ()
	{
		final View CreateDirectoryView = LayoutInflater.from(this).inflate(R.layout.createdirectory, null)  ;
        AlertDialog.Builder CreateDirectoryDialog = new AlertDialog.Builder(this) ;
        
        CreateDirectoryDialog.setView(CreateDirectoryView) ;
        CreateDirectoryDialog.setTitle(R.string.createdirectorytitle) ;
        ((TextView) CreateDirectoryView.findViewById(R.id.directorynamelabel)).setText(R.string.createdirectoryname) ;
		Resources DialogResources = this.getResources() ;
		
		CreateDirectoryDialog.setNegativeButton
        (
        	DialogResources.getString(R.string.cancel), 
        	new DialogInterface.OnClickListener() 
	       	 {
	       		 public void onClick(DialogInterface dialog, int which) 
	       		 {
	       			 dialog.dismiss(); 
	       		 }
        	 }
        ) ;

		CreateDirectoryDialog.setPositiveButton 
        (
        	DialogResources.getString(R.string.ok), 
        	new DialogInterface.OnClickListener() 
	        {
	       		public void onClick(DialogInterface dialog, int which) 
	       		{
	       			EditText RepNameEdit = (EditText) CreateDirectoryView.findViewById(R.id.directorynameedit) ;
	       			boolean bError = false ;
	       			
	       			dialog.dismiss();
	       			
	       			// Contrôle de la saisie du nouveau répertoire
	       			if (RepNameEdit.length() == 0)
	       				bError = true ;
	       			else
	       			{
	       				String NewRepName = RepNameEdit.getText().toString() ; 
	       				// The name typed by the user is normalised first; an empty result counts
	       				// as invalid.
	       				NewRepName = FilesManagerActivity.this.NormalizeDir(NewRepName) ;
	       				if (NewRepName.length() == 0)
	       					bError = true ;
	       				else
	       				{
	       					// Création du rep
	       					if (FilesManagerActivity.this._FilesManager.CreateDirectory(FilesManagerActivity.this._CurrentDrive, FilesManagerActivity.this._FilesManager.ComputeSubPath(FilesManagerActivity.this._PathSubDirectories), NewRepName) == false)
	       					{
	       						// When the manager gives no reason, a generic creation error is
	       						// shown.
	       						String ErrorString = FilesManagerActivity.this._FilesManager.GetLastError() ;
	       						if (ErrorString.length() == 0)
	       							ErrorString = FilesManagerActivity.this.getResources().getString(R.string.unabletocreatedirectory) ;
	       						Tools.AlertMessageBox(FilesManagerActivity.this, "", ErrorString, false) ;
	       					}
	       					else
	       					{
	       						// Actualisation des fichiers
		   						FilesManagerActivity.this.RefreshView() ;
	       					}
	       				}
	       			}
	       			
	       			if (bError == true)
	       			{
	       				// An invalid name always gets the directory wording.
	       				Toast.makeText(FilesManagerActivity.this , R.string.invaliddirectoryname , Toast.LENGTH_LONG).show();
	       			}
	       		 }
			}
        ) ;
        
        CreateDirectoryDialog.show() ;
	}

	// Mise à jour des infos au bas de la liste
	void UpdateInfos () 
	{
		// The label text is rebuilt from scratch on every call.
		TextView InformationLabel = (TextView) findViewById(R.id.infoslabel) ;
		String sNewValue = "" ;
		
		// Consommation de ressources de calculer les tailles des répertoires
		boolean bComputeDirsSize = false ;
		// Vrai si la liste parcourue est la sélection
		boolean bDoneOnDetails = false ;
		// Affichage de la taille des répertoires
		boolean bShowDirsSize = false ;
		
		ArrayList<FilesManagerFile> Files ;
		// With a selection the selection is counted and prefixed; directory sizes are computed and
		// shown only for a local manager.
		if ( this._SelectedFiles.size() != 0 )
		{
			sNewValue = getResources().getString(R.string.selected) + " " ;
			Files = this._SelectedFiles ;
			
			bDoneOnDetails = true ;
			// SI local, je calcule le détail
			if ( this._FilesManager.IsLocal() == true )
			{
				bComputeDirsSize = true ;
				bShowDirsSize = true ;
			}
		}
		else
		{
			// Without a selection only _Files is walked, and the directory count is taken from
			// _Dirs below.
			Files = this._Files ;
			
			bComputeDirsSize = true ;
			bDoneOnDetails = false ;
		}
		
		long TotalSize = 0 ;
		int iNbDirs = 0 ;
		int iNbFiles = 0 ;
		for ( int i = 0 ; i < Files.size() ; i++ )
		{	
			FilesManagerFile f = Files.get(i) ;
			if ( f.IsDirectory() == true )
			{
				iNbDirs++ ;
				
				if ( bComputeDirsSize == true )
				{
					// Taille du rep
					if ( f.GetSize() == 0 )
					{
						// A size of 0 is taken as unknown: the manager measures the path built
						// from the sub-path, separator and name, for example docs, / and img
						// giving docs/img, and SetSize caches it so later refreshes skip the
						// query.
						long DirectorySize = this._FilesManager.GetDirectorySize(this._CurrentDrive, this._FilesManager.ComputeSubPath(this._PathSubDirectories) + this._FilesManager.GetSeparator() + f.GetName()) ;
						f.SetSize(DirectorySize) ;
						
						TotalSize += DirectorySize ;
					}
					else
						TotalSize += f.GetSize() ;
				}
			}
			else
			{
				// File sizes are always added, whatever the directory flags.
				iNbFiles++ ;
			
				// Taille du fichier
				TotalSize += f.GetSize() ;
			}
		}

		// Hors sélection, le nombre de répertoires vient de la liste des répertoires
		if ( bDoneOnDetails == false )
		{
			// Outside a selection the directory count comes from the listing, even though
			// directories were not walked.
			iNbDirs = this._Dirs.size() ;
		}
		
		// Si listing fichiers seulement
		if ( (iNbFiles != 0)&&(iNbDirs == 0) )
			sNewValue += String.format(" %1$d %2$s (%3$s)", iNbFiles, getResources().getString(R.string.files), FilesManagerFile.SizeToString(this, TotalSize)) ;

		// Si listing répertoires seulement
		if ( (iNbFiles == 0)&&(iNbDirs != 0) )
			sNewValue += ((bShowDirsSize == false) || (TotalSize == 0)) ? String.format("%1$d %2$s", iNbDirs, getResources().getString(R.string.directories)) : String.format(" %1$d %2$s (%3$s)", iNbDirs, getResources().getString(R.string.directories), FilesManagerFile.SizeToString(this, TotalSize)) ;
			
		// Par défaut, avec la sélection
		if ( (iNbFiles != 0)&&(iNbDirs != 0) )
			sNewValue += (bShowDirsSize == true) ?
				          String.format(" %1$d %2$s, %3$d %4$s (%5$s)", iNbFiles, getResources().getString(R.string.files), iNbDirs, getResources().getString(R.string.directories), FilesManagerFile.SizeToString(this, TotalSize)) :
				          String.format(" %1$d %2$s (%3$s), %4$d %5$s", iNbFiles, getResources().getString(R.string.files), FilesManagerFile.SizeToString(this, TotalSize), iNbDirs, getResources().getString(R.string.directories)) ;
				
		InformationLabel.setText(sNewValue) ;
	}

	
	/**
	 * Must run on the UI thread; FromThread_NotifyToaster makes sure of that.
	 */
	private void PFromThread_NotifyToaster (String ErrorString)
	{
		Toast ToastInstance ;
		ToastInstance = Toast.makeText(this, ErrorString, Toast.LENGTH_SHORT);
		ToastInstance.show(); 
	}

	/**
	 * Can be called from any thread: the message is posted to _PostHandler, created with the
	 * activity, and shown there as a short toast.
	 */
	public void FromThread_NotifyToaster (final String ErrorString)
	{
		// Affichage du toast dans le contexte de l'activité
		FilesManagerActivity.this._PostHandler.post(new Runnable()
	 	 {
			 public void run() 
			 {
				FilesManagerActivity.this.PFromThread_NotifyToaster(ErrorString) ;
			 }
	 	 });
	}
	
	  // Optimisation mémoire
	  @Override
	  public void finish () 
	  {
		  // Views and lists are released before the stack entry is popped and the base finish
		  // runs.
		  this.cleanupMemory(true) ;
		  FilesManagerActivity.PopCurrentFilesManagerActivity() ;
	      super.finish();
	  }
	    
		@Override
		public void onStart() {
				// Adds nothing to the base behaviour.
				super.onStart();
				}
		
	  
	  @Override
	  public void onStop() 
	  {
		  // Stopping only asks for a collection; views and lists stay, as the comment in
		  // cleanupMemory explains.
		  this.cleanupMemory(false) ;
	      super.onStop();  
	  }
	  
	  // Libération de la mémoire
	  public void cleanupMemory (boolean FromFinish) 
	  {
		  // Views and file lists are released only when finishing; onStop keeps them, since nothing
		  // lists them again when the screen comes back.
		  if (FromFinish == true)
		  {
			  try 
			  {
				  // Failures here are logged and do not stop the list release below.
				  this._FilesList.removeAllViews() ;
				  this._NavigationLayout.removeAllViews() ;
			  }  
			  catch (Exception ex) 
			  {
				  Log.v("cleanupMemory true", ex.toString()) ;
		      }
		  }
		  
		  try 
		  {
			  if (FromFinish == true)
			  {
				  // Fresh empty lists replace the old ones rather than clearing them.
				  this._Files   = new ArrayList<FilesManagerFile> () ;
				  this._Dirs    = new ArrayList<FilesManagerFile> () ;
			  }
			  // Runs in both modes, after the lists are released on finish.
			  Tools.doGC() ;
		  }  
		  catch (Exception ex) 
		  {
			  Log.v("cleanupMemory false", ex.toString()) ;
		  }
	  }
}
