/*
 * Runs one file-transfer job on a background thread and shows its progress, errors and
 * completed-file totals. onCreate takes the job from a static field of FilesManagerActivity and
 * clears it, so that field must be set before this activity starts. The job thread calls the
 * public FromJobThread methods, which post to a Handler so views are only touched on the UI
 * thread. When Execute returns, POnJobTerminated runs on the UI thread, clears _Job, hides the
 * progress views and relabels Cancel as Quit. While _Job is set, both Cancel and the back key ask
 * for confirmation before signalling the job to stop.
 */
package torrerix.rdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FilesTransfertActivity extends Activity{
    /**
     * Non-null only while the job is running; it is cleared on the UI thread in POnJobTerminated.
     * Cancel and the back key test it to choose between the abort dialog and closing.
     */
    private FilesJobTransfert _Job = null;

    private Button _CancelButton;
    private TextView _LabelCurrentSending;
    private TextView _LabelSendingInfos;
    private Button   _GoPROButton;

    private LinearLayout _ErrorsListLayout;
    private DerivedProgressBar _SendingProgress;

    /**
     * Created when the activity is constructed on the main thread, so posted runnables run there
     * in the order they were posted.
     */
    private Handler _PostHandler = new Handler();

    private int    _FilesCount = 0;;
    private String _LastFileName = "";

    private Thread   _JobThread = null;

    /**
     * Incremented only for final notifications whose transferred count equals the file size.
     */
    private int _NoErrorFilesCount = 0;
    private long _NoErrorTransferedBytes = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DefaultConfigValues.StaticApplyLocale(this);
        setContentView(R.layout.filetransfertlayout);
        setTitle(getResources().getString(R.string.filestransfertitle));

        // The static hand-off is cleared right away, so a later launch cannot reuse a job that has
        // already run.
        _Job = FilesManagerActivity._FilesTransfertActivityParameters;
        FilesManagerActivity._FilesTransfertActivityParameters = null;

        _LabelCurrentSending = (TextView)findViewById(R.id.labelcurrentsending);
        _LabelSendingInfos   = (TextView)findViewById(R.id.labelinfos);
        _SendingProgress = (DerivedProgressBar)findViewById(R.id.sendprogress);
        _SendingProgress.setMax(100);

        _ErrorsListLayout    = (LinearLayout)findViewById(R.id.errorslistlayout);
        _CancelButton        = (Button)findViewById(R.id.buttoncancel);
        _CancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DefaultConfigValues.StaticApplyLocale(FilesTransfertActivity.this);
                if (_Job!=null)
                {
                    PerformAbortDialog();
                }else
                {
                    finish();
                }
            }
        });

        // A missing job or source list counts as zero files. The activity then finishes without
        // starting a thread, although the rest of onCreate still runs.
        if (_Job!=null)
            if (_Job._SourceFiles!=null)
                _FilesCount = _Job._SourceFiles.size();
            else
                _FilesCount = 0;
        else
            _FilesCount = 0;
        if (_FilesCount==0) finish();
        else CreateJobThread();

        _GoPROButton = (Button)findViewById(R.id.buttongopro);
        // Only the free build shows this button; it opens one of two store links chosen by a build
        // constant. If no app handles the link, startActivity throws and the error is only logged.
        if (Config.bFreeVersion)
        {
            _GoPROButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        Intent intentgetpro;
                        if (Constants.DESTINATION_SAMSUNGAPPS)
                        {
                            intentgetpro = new Intent();
                            intentgetpro.setData(Uri.parse("samsungapps://ProductDetail/torrerix.rdcpro"));
                            intentgetpro.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }else{
                            intentgetpro = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=torrerix.rdcpro"));
                        }
                        startActivity(intentgetpro);
                    }catch (Exception e)
                    {
                        Log.v("onClick", e.toString());
                    }
                }
            });
        }else
        {
            _GoPROButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing to do here
    }


    private void CreateJobThread()
    {
        final FilesTransfertActivity CurrentActivity = this;
        Runnable JobRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Execute runs the whole job synchronously on this background thread.
                String ExceptionMessage = "";
                try
                {
                    if (_Job != null)
                        _Job.Execute(CurrentActivity);
                } catch(Exception e)
                {
                    Log.v("JobThread", e.toString());
                    ExceptionMessage = e.toString();
                }
                // Collect errors reported by the source and destination managers
                String DestinationError = _Job._From.GetLastError() + " " + _Job._To.GetLastError();
                // With both manager errors empty, the joined string is just " " (length 1), so it
                // is treated as no error. A caught exception's message takes priority over the
                // managers' errors.
                if (DestinationError.length()==1)
                    DestinationError = "";
                if (ExceptionMessage.length()==0) ExceptionMessage = DestinationError;
                final String errorMessage = ExceptionMessage;
                // Posting from the job thread places this after every progress update the job
                // already posted, so the final UI state is applied last.
                _PostHandler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        POnJobTerminated(errorMessage);
                    }
                });
            }
        };



        _JobThread = new Thread(JobRunnable);
        _JobThread.start();
    }


    private void POnJobTerminated(final String ErrorMessage)
    {
        // Once _Job is null, progress updates still in the queue skip their text changes but still
        // count completed files, and Cancel or back now close the activity.
        _Job = null;

        if (ErrorMessage.length()!=0) {
            Tools.AlertMessageBox(FilesTransfertActivity.this, R.string.errordetectedtitle, ErrorMessage,false);
        }

        EnableItemsOnTranfertEnded();
    }


    private void EnableItemsOnTranfertEnded()
    {
        _SendingProgress.setVisibility(View.GONE);
        _LabelCurrentSending.setVisibility(View.GONE);
        _CancelButton.setText(getResources().getString(R.string.quit));
    }

    /**
     * Turns the resource ID into text on the calling thread, then delegates. If the lookup fails,
     * the error is logged and not shown.
     */
    public void FromJobThread_NotifyError(final String FileName, int ErrorResourceID)
    {
        try
        {
            Resources res = getResources();
            String ErrorString = res.getString(ErrorResourceID);
            FromJobThread_NotifyError(FileName, ErrorString);
        }catch (Exception e)
        {
            Log.v("FromJobThread_NotifyError", e.toString());
        }
    }

    public void FromJobThread_NotifyError(final String FileName, final String ErrorString)
    {
        _PostHandler.post(new Runnable()
        {
            @Override
            public void run() {
                PFromJobThread_NotifyError(FileName, ErrorString);
            }
        });

    }
    /**
     * Must run on the UI thread. Each error appends a 1-pixel full-width line, then the error
     * text, then the file name in smaller text, so the list grows in arrival order; any exception
     * is swallowed.
     */
    public void PFromJobThread_NotifyError(final String FileName, final String ErrorString)
    {
        try
        {
            View ToAdd = new View(this);
            ToAdd.setBackgroundColor(0x90909090);
            LinearLayout.LayoutParams lparamsline = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            _ErrorsListLayout.addView(ToAdd, lparamsline);

            TextView TV = new TextView(this);
            TV.setText(ErrorString);
            TV.setTextColor(0xffffe0e0);
            TV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);

            TextView TVFN = new TextView(this);
            TVFN.setText(FileName);
            TVFN.setTextColor(0xff909090);
            TVFN.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);

            _ErrorsListLayout.addView(TV);
            _ErrorsListLayout.addView(TVFN);

        }catch(Exception e)
        {
        }
    }

    public void FromJobThread_NotifyProgressTransfer(final String FileName, final long CurrentlyTransfered, final long FileSize, final long TimeStart,final boolean bEndOfFile)
    {
        // Forward the progress update to the UI thread
        _PostHandler.post(new Runnable() {
            @Override
            public void run() {
                PFromJobThread_NotifyProgressTransfer(FileName,CurrentlyTransfered, FileSize, TimeStart, bEndOfFile);
            }
        });
    }
    /**
     * Percent is 100 * transferred / size; for example 2,500,000 of 10,000,000 gives 25.00 and a
     * bar at 25. The label says sending when the source manager is local and receiving otherwise.
     */
    private void PFromJobThread_NotifyProgressTransfer(final String FileName,final long CurrentlyTransfered, final long FileSize, final long TimeStart,final boolean bEndOfFile)
    {
        DefaultConfigValues.StaticApplyLocale(this);
        Resources res = getResources();
        if (_Job!=null) {
            try {
                if (_LastFileName.compareTo(FileName)!=0) {
                    _LastFileName = FileName;
                }

                String SendingString ="";
                if (_Job._From.IsLocal())
                {
                    SendingString = res.getString(R.string.sending);
                }else
                {
                    SendingString = res.getString(R.string.receiving);
                }
                String SendProgressText = String.format("%1$s:\r\n%2$s (%3$s)",
                        SendingString,
                        FileName,
                        FilesManagerFile.SizeToString(this, FileSize));

                double ProgressPercent = 100d * CurrentlyTransfered / FileSize;
                _SendingProgress.setProgress((int) ProgressPercent);

                // A rate is shown only once at least 1000 ticks have passed and some bytes have
                // moved. It is transferred bytes divided by elapsed ticks / 1000; for example
                // 3,000,000 bytes after 1500 ticks gives 2,000,000 per second.
                long TickCountFileTransfert = Tools.GetTickCount() - TimeStart;
                if (TickCountFileTransfert<1000 || CurrentlyTransfered==0)
                {
                    _SendingProgress.setText(String.format("%1$.2f%%", ProgressPercent));
                }else {
                    long CurrentBytesPerSec = (long) (CurrentlyTransfered / ((double) TickCountFileTransfert / 1000.0));
                    _SendingProgress.setText(String.format("%1$.2f%% (%2$s/s)", ProgressPercent, FilesManagerFile.SizeToString(this, CurrentBytesPerSec)));
                }

                _LabelCurrentSending.setText(SendProgressText);
            }catch (Exception ee)
            {
            }
        }

        // This runs even after _Job is cleared. Only the final notification, with every byte
        // counted, adds to the completed-files total shown below the progress.
        if (bEndOfFile)
            if (CurrentlyTransfered==FileSize)
            {
                _NoErrorFilesCount++;
                _NoErrorTransferedBytes += FileSize;
                String SENDText = String.format("%1$s %2$d %3$s (%4$s)",
                        res.getString(R.string.transfered),
                        _NoErrorFilesCount,
                        res.getString(R.string.files),
                        FilesManagerFile.SizeToString(this,_NoErrorTransferedBytes));
                _LabelSendingInfos.setText(SENDText);
            }
    }

    /**
     * Asks the job to stop and returns at once: called from a dialog button, the UI thread does not
     * wait for the job, which stops at its next check; its thread's end then clears _Job through
     * POnJobTerminated.
     */
    private synchronized void Abord()
    {
        try {
            if (_Job!=null) synchronized(_Job) {
                _Job.Abord();
            }
        }catch(Exception e)
        {
            Log.v("Abord", e.toString());
        }
    }


    private void PerformAbortDialog()
    {
        // The dialog cannot be dismissed with back or an outside touch. Only Yes calls Abord; No
        // just closes the dialog and leaves the job running.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final FilesTransfertActivity _CurrentInstance = this;
        builder.setMessage(getResources().getString(R.string.stopfiletransfert))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        _CurrentInstance.Abord();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a job runs, back opens the abort dialog and is consumed by returning true. After
        // the job ends, the default handling closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (_Job!=null)
            {
                PerformAbortDialog();
            }else
            {
                return super.onKeyDown(keyCode, event);
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }
}
