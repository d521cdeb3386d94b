/*
 * Edits one connection bookmark. onCreate loads it from the launching intent's extras, fills the
 * form, and wires up the spinners and the proxy checkbox; the OK handler then checks the fields
 * before finishing. Collect copies the fields back into the bookmark. If the bookmark passes
 * CheckValid, Collect returns it with RESULT_OK, serialized in a bundle under the "bookmark"
 * extra; otherwise the result is RESULT_CANCELED. The spinners write the chosen auth index and
 * JPEG compression maximum straight into the bookmark, so Collect does not read them. Missing or
 * unreadable extras show an error dialog, and dismissing it closes the activity.
 */
package torrerix.rdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

public class ConfigureBookmark extends Activity
        implements View.OnClickListener,
        android.content.DialogInterface.OnDismissListener,
        AdapterView.OnItemSelectedListener
{
    /**
     * Stays null when loading fails; Collect checks for null and only logs in that case.
     */
    private Bookmark _bookmark = null;

    private EditText _Description = null;
    private EditText _HostName = null;
    private EditText _HostPort = null;
    private EditText _VNCPassword = null;
    private EditText _MSLogonUser = null;
    private EditText _MSLogonPassword = null;
    private Activity _MyActivity = null;
    private CheckBox _UseFTCompression = null;

    private CheckBox _HardwareAcceleration = null;

    /**
     * The positions of these spinner labels are the auth index stored in the bookmark: 0 shows the
     * VNC password fields, and any other index shows the MS-Logon fields.
     */
    private String[] _authTypes = {"VNC password", "MS-Logon (Ultra VNC only)" } ;

    private CheckBox _UseProxy = null;
    private EditText _ProxyIP = null;
    private EditText _ProxyPort = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DefaultConfigValues.StaticApplyLocale(this);
        setTitle( this.getResources().getString( R.string.titlesiteconfig ) );

        setContentView(R.layout.configurebookmark);

        Intent intent = getIntent();
        Bundle jobBundle = intent.getExtras();

        _MyActivity = this;

        boolean bInvalidationParams = false;

        // Starting with RESULT_CANCELED means that leaving by the back key or through the error
        // dialog returns no bookmark.
        setResult(RESULT_CANCELED);

        if (jobBundle != null)
        {
            try
            {
                _bookmark = new Bookmark();
                // The false flag reads the bookmark from the extras; Collect passes true to write
                // it into a fresh bundle.
                _bookmark.Serialize( jobBundle, false );

                {
                    _Description = (EditText) findViewById(R.id.Description);
                    _HostName = (EditText) findViewById(R.id.HostName);
                    _HostPort = (EditText) findViewById(R.id.HostPort);
                    _VNCPassword = (EditText) findViewById(R.id.Password);
                    _UseFTCompression = (CheckBox) findViewById(R.id.WantFTCompression);
                    _HardwareAcceleration = (CheckBox) findViewById(R.id.IDuseHardwareAcceleration);
                    _MSLogonUser = (EditText) findViewById(R.id.WinLogonLogin);
                    _MSLogonPassword = (EditText) findViewById(R.id.WinLogonPassword);

                    _Description.setText(_bookmark.GetName());
                    _HostName.setText(_bookmark.GetHost());
                    // The port is written as a plain decimal number; %1$d formats the int with no
                    // grouping separators.
                    _HostPort.setText(String.format("%1$d", _bookmark.GetPort()));
                    _VNCPassword.setText(_bookmark.GetVNCPassword());
                    _MSLogonUser.setText(_bookmark.GetMSLogonUser());
                    _MSLogonPassword.setText(_bookmark.GetMSLogonPassword());
                    _UseFTCompression.setChecked(_bookmark.WantFTCompression());
                    _HardwareAcceleration.setChecked(_bookmark.getHardwareAccelerated());

                    final Spinner spinnerAuth = (Spinner) findViewById(R.id.spinnerChooseAuth);
                    // Clamps the stored index into the list, so a stored 5 becomes 1 and a stored
                    // -1 becomes 0, and setSelection never gets an out-of-range position.
                    final int ChooseIndex =  Math.max( 0, Math.min( _bookmark.getLastDisplayedAuth(), _authTypes.length-1 ));

                    ArrayAdapter<String> adapterAuth = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                            _authTypes );
                    adapterAuth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down vieww
                    spinnerAuth.setOnItemSelectedListener( this );
                    spinnerAuth.setAdapter(adapterAuth);
                    spinnerAuth.setSelection( ChooseIndex );

                    // Shows the matching credential fields at once, without waiting for a spinner
                    // callback.
                    EnableAuthItems( ChooseIndex );

                    final Spinner jpegspinner = (Spinner) findViewById(R.id.JPEGsupport);
                    // The stored value is a compression setting, not a spinner position; the loop
                    // below maps it to a position.
                    final int comprMax = _bookmark.getJPGCompressionMax();

                    Resources resources = this.getResources();
                    String[] comprAvailable = resources.getStringArray(R.array.jpegCompressionItems);

                    ArrayAdapter<String> adapterComprAvailable = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                            comprAvailable );
                    adapterComprAvailable.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    jpegspinner.setOnItemSelectedListener( this );
                    jpegspinner.setAdapter(adapterComprAvailable);

                    // This values array needs an entry for each label, because onItemSelected
                    // indexes it by spinner position.
                    int comprMaxTable[] = resources.getIntArray(R.array.jpegCompressionValues);
                    // Falls back to the third entry when the stored maximum is not in the values
                    // array.
                    int comprMaxTableIndex = 2;
                    // If the stored maximum equals the second value, the index becomes 1; only the
                    // first match counts.
                    for( int i=0; i<comprMaxTable.length; ++i ) if ( comprMaxTable[i] == comprMax ) { comprMaxTableIndex=i; break; }

                    jpegspinner.setSelection( comprMaxTableIndex );

                    _UseProxy = (CheckBox) findViewById(R.id.checkBoxUseRepeater);
                    _ProxyIP = (EditText) findViewById(R.id.EditTextRepearterIP);
                    _ProxyPort = (EditText) findViewById(R.id.EditTextRepearterPort);

                    _ProxyIP.setText( _bookmark.getProxyHost() );
                    _ProxyPort.setText(String.format("%1$d", _bookmark.getProxyPort() ) );
                    // The stored flag is an int: any non-zero value checks the box, and Collect
                    // writes back 1 or 0.
                    _UseProxy.setChecked( _bookmark.isUsingProxy()!=0 );
                    ((LinearLayout)findViewById(R.id.LinearLayoutRepeater)).setVisibility(_UseProxy.isChecked() ? View.VISIBLE : View.GONE );

                    // Toggling the checkbox shows or hides the repeater fields at once; their text
                    // is kept either way, and Collect stores it even when the proxy is off.
                    _UseProxy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
                        {
                            ((LinearLayout)findViewById(R.id.LinearLayoutRepeater)).setVisibility( isChecked ? View.VISIBLE : View.GONE );
                        }
                    });
                }
            }
            catch( Exception e )
            {
                // If loading fails, _bookmark becomes null and the form is refused like missing
                // extras, so no OK handler reaches views that were never bound.
                _bookmark = null;
                bInvalidationParams = true;
                Log.v( "onCreate", e.getMessage() );
            }
        }
        else
        {
            bInvalidationParams = true;
        }

        // The dialog's dismiss listener is this activity, so pressing OK or dismissing the dialog
        // any other way reaches onDismiss, which finishes.
        if( bInvalidationParams )
        {
            Resources res = this.getResources();
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle( R.string.app_name );
            alertDialog.setMessage( res.getString( R.string.invalidargs ) );
            alertDialog.setOnDismissListener( this );
            alertDialog.setButton( DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int which )
                {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
        else
        {
            ((Button) findViewById(R.id.buttonok)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // RESULT_OK is set first, but Collect replaces it with RESULT_OK plus the
                    // bookmark, or with RESULT_CANCELED when CheckValid fails.
                    setResult(RESULT_OK);
                    Collect();

                    boolean bFailedValidation = false;

                    // Checks run in the order host, port, then proxy; a failure on host or port
                    // skips the later checks, while the two proxy checks can both show a toast.
                    if( _HostName.getText().length() == 0 )
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.emptyhost), Toast.LENGTH_SHORT).show();
                        bFailedValidation = true;
                    }

                    if( !bFailedValidation )
                    {
                        if( _HostPort.getText().length() == 0 )
                        {
                            bFailedValidation = true;
                            Toast.makeText(getApplicationContext(), getString(R.string.emptytcpport), Toast.LENGTH_SHORT).show();
                        }
                    }

                    if( !bFailedValidation )
                    {
                        // The proxy fields are trimmed here, as Collect trims them when storing,
                        // so a value made only of spaces counts as empty.
                        if( _UseProxy.isChecked() )
                        {
                            if( _ProxyIP.getText().toString().trim().length()==0 )
                            {
                                bFailedValidation = true;
                                Toast.makeText(getApplicationContext(), getString(R.string.emptyproxyhost), Toast.LENGTH_SHORT).show();
                            }
                            if( _ProxyPort.getText().toString().trim().length()==0 )
                            {
                                bFailedValidation = true;
                                Toast.makeText(getApplicationContext(), getString(R.string.emptyproxyport), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    if( !bFailedValidation )
                    {
                        if( _Description.getText().length() == 0 )
                        {
                            // This default is set after Collect has run, so Collect runs again to
                            // copy it into the returned bookmark.
                            _Description.setText("Site");
                            Collect();
                        }
                    }
                    // On any failure the activity stays open, with the result left as Collect set
                    // it.
                    if( !bFailedValidation ) _MyActivity.finish();
                }
            });

            ((Button) findViewById(R.id.buttoncancel)).setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Cancel throws away the edits: Collect is never called, so no bookmark is
                    // returned.
                    setResult( RESULT_CANCELED );
                    _MyActivity.finish();
                }
            } );
        }
    }

    /**
     * Required by the interface but empty; the buttons use their own listeners.
     */
    @Override
    public void onClick(View v)
    {
    }

    @Override
    public void onItemSelected(AdapterView<?> spinnerselection, View selectione, int pos, long id)
    {
        // Both spinners share this listener, so the handler tells the source apart by comparing it
        // with each spinner view.
        if ( (Spinner) findViewById(R.id.spinnerChooseAuth) == spinnerselection )
        {
            _bookmark.setLastDisplayedAuth( pos );
            EnableAuthItems( pos );
        }
        else
        if ( (Spinner) findViewById(R.id.JPEGsupport) == spinnerselection )
        {
            // jpeg compression
            int[] comprMaxTable = getResources().getIntArray(R.array.jpegCompressionValues);
            // Maps the position to a value, so position 0 stores the first entry of the values
            // array.
            _bookmark.setJPGCompressionMax( comprMaxTable[pos] );
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0)
    {
    }

    /**
     * Index 0 shows the VNC password layout and hides the MS-Logon one, and any other index does
     * the reverse, so only one credential block is visible at a time.
     */
    private void EnableAuthItems( int authindex )
    {
        if( authindex==0 )
        {
            LinearLayout authentificationVNCPasswordLayout = (LinearLayout) findViewById(R.id.authentificationVNCPasswordLayout);
            LinearLayout authentificationMSLogonPasswordLayout = (LinearLayout) findViewById(R.id.authentificationMSLogonPasswordLayout);

            authentificationVNCPasswordLayout.setVisibility(View.VISIBLE);
            authentificationMSLogonPasswordLayout.setVisibility(View.GONE);
        }
        else
        {
            LinearLayout authentificationVNCPasswordLayout = (LinearLayout) findViewById(R.id.authentificationVNCPasswordLayout);
            LinearLayout authentificationMSLogonPasswordLayout = (LinearLayout) findViewById(R.id.authentificationMSLogonPasswordLayout);

            authentificationVNCPasswordLayout.setVisibility(View.GONE);
            authentificationMSLogonPasswordLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the error dialog registers this listener, so closing that dialog closes the activity.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        finish();
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    /**
     * Text fields are trimmed, except the passwords and the MS-Logon user, which are stored as
     * typed; the ports are passed to the bookmark as strings.
     */
    private void Collect()
    {
        Log.v("ConfigureBookmark", "Collect" );
        try
        {
            if( _bookmark != null )
            {
                Log.v("ConfigureBookmark", "bookmark to be filled out exists");
                {
                    _bookmark.SetName(_Description.getText().toString().trim());
                    _bookmark.SetHost(_HostName.getText().toString().trim());
                    _bookmark.SetPort(_HostPort.getText().toString().trim());
                    _bookmark.SetVNCPassword( _VNCPassword.getText().toString() );
                    _bookmark.SetWantFTCompression( _UseFTCompression.isChecked() );
                    _bookmark.SetMSLogonUser( _MSLogonUser.getText().toString() );
                    _bookmark.SetMSLogonPassword( _MSLogonPassword.getText().toString() );
                    _bookmark.SetProxyHost(_ProxyIP.getText().toString().trim());
                    _bookmark.setProxyPort(_ProxyPort.getText().toString().trim());
                    _bookmark.setUseProxy(_UseProxy.isChecked() ? 1:0 );
                    _bookmark.SetHardwareAccelerated( _HardwareAcceleration.isChecked() );

                    // CheckValid decides the result, so a bookmark whose setters all accepted
                    // their values can still come back as RESULT_CANCELED.
                    if ( _bookmark.CheckValid() )
                    {
                        Log.v("ConfigureBookmark", "CheckValid: the bookmark is valid: setResult(RESULT_OK)" );

                        Intent bmintent = new Intent();
                        Bundle b = new Bundle();

                        _bookmark.Serialize( b, true );
                        bmintent.putExtra( "bookmark", b );

                        // The bundle goes under the key "bookmark", so the launching activity must
                        // read it back under the same name.
                        setResult( RESULT_OK, bmintent );
                    }
                    else
                    {
                        Log.v("ConfigureBookmark", "CheckValid: the bookmark is not valid: setResult(RESULT_CANCELED)" );
                        setResult( RESULT_CANCELED );
                    }
                }
            }
            else
            {
                Log.v("ConfigureBookmark", "bookmark to be filled out is null (should not)");
            }
        }
        catch( Exception ex )
        {
            // A failure leaves the previous result in place and shows the message as a toast;
            // OutOfMemoryError is caught separately because it is not an Exception.
            Log.v("ConfigureBookmark", ex.toString() );
            Tools.ToastExceptionMessage(this, ex.getMessage());
        }
        catch( OutOfMemoryError ex )
        {
            Log.v("ConfigureBookmark", ex.toString() );
            Tools.ToastExceptionMessage( this, ex.getMessage() );
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
