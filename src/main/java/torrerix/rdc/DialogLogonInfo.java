/*
 * Passes logon details between a waiting thread and whoever answers the logon prompt: the waiter
 * blocks in WaitResponse until ReleaseResponse is called, and the public fields carry the entered
 * values and the cancel flag.
 */
package torrerix.rdc;

import java.util.concurrent.Semaphore;

public class DialogLogonInfo
{
	public boolean _bUserPassLogonType;
	public boolean _bCanceled;
	public String _CurrentLogon;
	public String _CurrentPassword;

	private Semaphore _sem;

	public DialogLogonInfo(boolean bUserPassLogonType, String CurrentLogon, String CurrentPassword)
	{
		_bUserPassLogonType=bUserPassLogonType;
		_CurrentLogon=CurrentLogon;
		_CurrentPassword=CurrentPassword;
		// No permits at start, so WaitResponse blocks until a release; a release made before the
		// wait lets it return at once.
		_sem= new Semaphore(0);
		_bCanceled=false;
	}

	public boolean WaitResponse()
	{
		boolean bRet=false;

		try
		{
			// Release and acquire make field values written before ReleaseResponse visible here;
			// an interrupt leaves bRet false.
			_sem.acquire();
			bRet=true;
		}
		catch (Exception ex)
		{
		}

		return bRet;
	}

	public void ReleaseResponse()
	{
		try
		{
			_sem.release();
		}
		catch (Exception ex)
		{
		}
	}

}
