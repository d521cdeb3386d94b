/*
 * Settings for the files manager screen, filled by FilesManager before it starts
 * FilesManagerActivity: the source and target managers, which buttons and command bar show,
 * whether files and directories are visible and selectable, multiple selection, and the title. The
 * constructor turns everything off, and SetForBrowse or SetForChooseDirectory then sets the full
 * profile for one mode.
 */
package torrerix.rdc;

import android.app.Activity;

public class FilesManagerActivityParameters
{
	private Activity _ParentActivity;

	public FilesManager FromfilesManagerInstance;
	public FilesManager TofilesManagerInstance;

	public boolean bShowCancelButton;
	public boolean bShowNextButton;
	public boolean bShowPrevButton;
	public boolean bShowTransferButton;
	public boolean bShowCommandBar;
	public boolean bMultipleSelection;
	public boolean bFilesVisible;
	public boolean bFilesSelectable;
	public boolean bDirectoriesVisible;
	public boolean bDirectoriesSelectable;

	public String Title;


	public FilesManagerActivityParameters(Activity parentActivity)
	{
		_ParentActivity=parentActivity;

		bFilesSelectable=false;
		bFilesVisible=false;
		bDirectoriesSelectable=false;
		bDirectoriesVisible=false;
		FromfilesManagerInstance=null;
		TofilesManagerInstance=null;

		bShowCancelButton=false;
		bShowNextButton=false;
		bShowPrevButton=false;
		bShowTransferButton=false;
		bShowCommandBar=false;
		bMultipleSelection=false;

		Title="";
	}

	/**
	 * Source selection step: a Next button leads on toward the target and Cancel is offered, with
	 * no Prev or Transfer button.
	 */
	void SetForBrowse(FilesManager fromFilesManagerInstance, FilesManager toFilesManagerInstance)
	{
		FromfilesManagerInstance=fromFilesManagerInstance;
		TofilesManagerInstance=toFilesManagerInstance;

		bFilesSelectable=true;
		bFilesVisible=true;
		bDirectoriesSelectable=true;
		bDirectoriesVisible=true;

		bShowPrevButton=false;
		bShowNextButton=true;
		bShowTransferButton=false;
		bShowCancelButton=true;
		bShowCommandBar=true;

		bMultipleSelection=true;

		Title=_ParentActivity.getResources().getString(R.string.choosefiles);
	}

	/**
	 * Destination step: Prev and Transfer show instead of Next and Cancel, there is no target
	 * manager, and the title appends the manager's name to the choose-destination string.
	 */
	void SetForChooseDirectory(FilesManager filesManagerInstance)
	{
		FromfilesManagerInstance=filesManagerInstance;
		TofilesManagerInstance=null;

		bFilesSelectable=true;
		bFilesVisible=true;
		bDirectoriesSelectable=true;
		bDirectoriesVisible=true;

		bShowPrevButton=true;
		bShowNextButton=false;
		bShowTransferButton=true;
		bShowCancelButton=false;
		bShowCommandBar=true;

		bMultipleSelection=true;

		Title=_ParentActivity.getResources().getString(R.string.choosedestination) + " "+filesManagerInstance.GetName();
	}
}
