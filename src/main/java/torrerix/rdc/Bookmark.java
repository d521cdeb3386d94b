/*
 * Holds one remote desktop site's connection settings: host, port, protocol, credentials, proxy,
 * compression, display options and an icon. A flag turns a bookmark into the placeholder used as
 * the add-bookmark entry. Setters report whether the stored value changed, and setters that take
 * text parse it and keep the old value when parsing fails. A bookmark can be saved to and restored
 * from an Android Bundle by key, or written to and read from a binary stream as tag/value pairs
 * between start and end markers, using ImportExport helpers. SetUI attaches a BookmarkUI so the
 * row that shows the bookmark can be reached from it.
 */
package torrerix.rdc;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/*! \class Bookmark
 * \brief in memory ("favorite") description of a VNC or remote desktop bookmark.
 *
 *
 * A bookmark is connected to the bookmark UI. A "dummy" bookmark is used as the "add bookmark button".
 * \sa MainPanel, BookmarkUI
 */
public class Bookmark {

    /**
     * Icon shown for the bookmark; it may be null, and then the binary Serialize writes no bitmap
     * tag.
     */
    private Bitmap _Bitmap;
    /**
     * True only for the add-bookmark placeholder built by the one-argument constructor, or when
     * set through SetDummy or the Bundle load.
     */
    private boolean _bIsDummy;
    private String _Name;
    private String _MSLogonUser;
    private String _MSLogonPassword;
    private String _VNCPassword;
    private String _Host;
    private int _Port;
    /**
     * Every constructor starts this at 1; CheckValid rejects negative values.
     */
    private int _ProtocolID;
    private boolean _bUseFTCompression;
    private boolean _bHardwareAccelerated;
    private int _lastDisplayedAuth;
    private int _JPGCompressionMax;
    /**
     * Stored as an int, not a boolean; setUseProxy, isUsingProxy and both Serialize forms pass the
     * raw number through unchanged.
     */
    private int _bUseProxy;
    private String _ProxyHost;
    private int _ProxyPort;
    /**
     * No constructor sets this, so GetUI returns null until SetUI has been called.
     */
    private BookmarkUI _UIControls;
    /**
     * Every constructor sets -9999, and only setIndex or a Bundle load changes it; the binary
     * format does not carry it.
     */
    private int _indexInConfiguration;

    /**
     * Initial value of _JPGCompressionMax in all three constructors.
     */
    public static final int Default_JPGCompressionMax = 7;

    /*!
     \name Construction
     */
    //!Construct with the given values
    //@{
    public Bookmark(String sName, String sHost, int nPort, String sVNCPassword, String sMSLogonUser,
            String sMSLogonPassword, Bitmap icon, boolean bFTCompressionLevel) {
        // Only the passed values come from the caller; the protocol is fixed at 1 and the proxy,
        // acceleration and auth fields get the same defaults as the other constructors.
        _Name = sName;
        _Bitmap = icon;
        _Host = sHost;
        _Port = nPort;
        _bIsDummy = false;
        _VNCPassword = sVNCPassword;
        _MSLogonUser = sMSLogonUser;
        _MSLogonPassword = sMSLogonPassword;
        _ProtocolID = 1;
        _bUseFTCompression = bFTCompressionLevel;
        _bHardwareAccelerated = false;
        _lastDisplayedAuth = 0;
        _JPGCompressionMax = Default_JPGCompressionMax;
        _bUseProxy = 0;
        _ProxyHost = "";
        _ProxyPort = 5901;
        _indexInConfiguration = -9999;
    }

    //!Construct a dummy "add bookmark button"
    public Bookmark(Bitmap icon) {
        // Strings are empty rather than null, so the compareTo-based setters and CheckValid can
        // run on a placeholder without throwing.
        _Name = "";
        _Bitmap = icon;
        _Host = "";
        _Port = 5900;
        _bIsDummy = true;
        _VNCPassword = "";
        _MSLogonUser = "";
        _MSLogonPassword = "";
        _ProtocolID = 1;
        _bUseFTCompression = true;
        _bHardwareAccelerated = false;
        _lastDisplayedAuth = 0;
        _JPGCompressionMax = Default_JPGCompressionMax;
        _bUseProxy = 0;
        _ProxyHost = "";
        _ProxyPort = 5901;
        _indexInConfiguration = -9999;
    }

    public Bookmark() {
        // No icon, so a binary save of this bookmark omits the bitmap; the port 8080 differs from
        // the placeholder's 5900.
        _Name = "My computer";
        _Bitmap = null;
        _Host = "";
        _Port = 8080;
        _bIsDummy = false;
        _VNCPassword = "";
        _MSLogonUser = "";
        _MSLogonPassword = "";
        _ProtocolID = 1;
        _bUseFTCompression = true;
        _bHardwareAccelerated = false;
        _lastDisplayedAuth = 0;
        _JPGCompressionMax = Default_JPGCompressionMax;
        _bUseProxy = 0;
        _ProxyHost = "";
        _ProxyPort = 5901;
        _indexInConfiguration = -9999;
    }
    //@}

    //! set the index it has in the configuration array
    public void setIndex(int n) {
        _indexInConfiguration = n;
    }

    /**
     * Returns -9999 until setIndex or a Bundle load supplies a position.
     */
    public int index() {
        return _indexInConfiguration;
    }

    /*!
        \name Getters
    */
    //@{

    public int getLastDisplayedAuth() {
        return _lastDisplayedAuth;
    }

    public int getJPGCompressionMax() {
        return _JPGCompressionMax;
    }
    

    //!return the stored bookmark bitmap
    public Bitmap GetBitmap() {
        return _Bitmap;
    }

    //!return the Name
    public String GetName() {
        return _Name;
    }

    public String GetMSLogonUser() {
        return _MSLogonUser;
    }

    public String GetMSLogonPassword() {
        return _MSLogonPassword;
    }

    public String GetVNCPassword() {
        return _VNCPassword;
    }

    public String GetHost() {
        return _Host;
    }

    public int GetPort() {
        return _Port;
    }

    //!return true for the "add bookmark button" placeholder
    public boolean IsDummy() {
        return _bIsDummy;
    }

    public int GetProtocolID() {
        return _ProtocolID;
    }
    //@}

    //! return the flag indicating whether filetransfers are compressed
    //! by default its value is true
    public boolean WantFTCompression() {
        return _bUseFTCompression;
    }

    public boolean getHardwareAccelerated() {
        return _bHardwareAccelerated;
    }

    /*!
        \name Setters
        \return true if the value changed
    */
    //@{

    //!set the stored bookmark bitmap
    public void SetBitmap(Bitmap b) {
        _Bitmap = b;
    }

    /**
     * Lets a placeholder be turned into a real bookmark, or the reverse, after construction.
     */
    public void SetDummy(boolean value) {
        _bIsDummy = value;
    }

    //!set the Name
    public boolean SetName(String s) {
        // A null argument makes compareTo throw before the assignment.
        boolean bChanged = _Name.compareTo(s) != 0;
        _Name = s;
        return bChanged;
    }

    public boolean SetHost(String s) {
        // Uses the same change test as SetName: compareTo is case-sensitive, so "pc" to "PC"
        // counts as a change.
        boolean bChanged = _Host.compareTo(s) != 0;
        _Host = s;
        return bChanged;
    }

    public boolean SetVNCPassword(String s) {
        boolean bChanged = _VNCPassword.compareTo(s) != 0;
        _VNCPassword = s;
        return bChanged;
    }

    public boolean SetMSLogonUser(String s) {
        boolean bChanged = _MSLogonUser.compareTo(s) != 0;
        _MSLogonUser = s;
        return bChanged;
    }

    public boolean SetMSLogonPassword(String s) {
        boolean bChanged = _MSLogonPassword.compareTo(s) != 0;
        _MSLogonPassword = s;
        return bChanged;
    }

    public boolean setUseProxy(int n) {
        // Any different integer counts as a change, for example 0 to 2, not only a toggle between
        // 0 and 1.
        boolean bChanged = n != _bUseProxy;
        _bUseProxy = n;
        return bChanged;
    }

    public boolean setProxyPort(String s) {
        boolean bChanged = false;
        try {
            // Text such as "" or "abc" makes parseInt throw; the catch then leaves _ProxyPort as
            // it was and the method returns false.
            int n = Integer.parseInt(s);
            bChanged = (n != _ProxyPort);
            _ProxyPort = n;
        } catch (Exception e) {
        }
        return bChanged;
    }

    public boolean SetProxyHost(String s) {
        boolean bChanged = _ProxyHost.compareTo(s) != 0;
        _ProxyHost = s;
        return bChanged;
    }

    public int isUsingProxy() {
        return _bUseProxy;
    }

    public int getProxyPort() {
        return _ProxyPort;
    }

    public String getProxyHost() {
        return _ProxyHost;
    }

    public boolean SetPort(String s) {
        boolean bChanged = false;
        try {
            // Setting "5900" when _Port is already 5900 returns false but still assigns; text that
            // does not parse leaves the port unchanged and returns false.
            int n = Integer.parseInt(s);
            bChanged = (n != _Port);
            _Port = n;
        } catch (Exception e) {
        }
        return bChanged;
    }

    public boolean setLastDisplayedAuth(int n) {
        boolean bChanged = _lastDisplayedAuth != n;
        _lastDisplayedAuth = n;
        return bChanged;
    }

    public boolean setJPGCompressionMax(int n) {
        boolean bChanged = _JPGCompressionMax != n;
        _JPGCompressionMax = n;
        return bChanged;
    }

    //! Set whether filetransfers are compressed
    public boolean SetWantFTCompression(boolean b) {
        boolean bChanged = false;
        try {
            // A change is reported only when the flag flips, for example true to false.
            bChanged =  (b != _bUseFTCompression);
            _bUseFTCompression = b;
        } catch (Exception e) {         
        }
        return bChanged;
    }

    

    public boolean SetHardwareAccelerated(boolean b) {
        boolean bChanged = false;
        try {
            bChanged = (b != _bHardwareAccelerated);
            _bHardwareAccelerated = b;
        } catch (Exception e) {         
        }
        return bChanged;
    }
    //@}

    /*!
        \brief Set the protocol ID.
        \return true if ID is different
    */
    //@{

    public boolean SetProtocolID(int nID) {
        // Assigns only when the ID differs, so an equal ID returns false and leaves the field
        // alone.
        if (nID != _ProtocolID) {
            _ProtocolID = nID;
            return true;
        }
        return false;
    }

    public boolean SetProtocolID(String sID) {
        boolean bChanged = false;
        try {
            // Same parse rule as SetPort: text that does not parse keeps the current ID and
            // returns false.
            int n = Integer.parseInt(sID);
            bChanged = (n != _ProtocolID);
            _ProtocolID = n;
        } catch (Exception e) {
        }
        return bChanged;
    }

    //@}

    //! Set a default name if a bookmark is not named
    //! return if allowed
    public boolean CheckValid() {
        // The name fix-up runs before any check, so an unnamed bookmark is renamed "?" even when
        // it is then rejected for another reason.
        if (_Name.length() == 0) {
            _Name = "?";
        }
        if (_Host.length() == 0) {
            return false;
        }
        // Ports 1, 0 and negative values fail and 2 upward pass; no upper bound is checked.
        if (_Port <= 1) {
            return false;
        }
        // Protocol 0 passes; only negative IDs are refused.
        if (_ProtocolID < 0) {
            return false;
        }
        return true;
    }

    /*
        \brief Link a set of controls to the bookmark
    */
    //@{
    public void SetUI(BookmarkUI _UI) {
        _UIControls = _UI;
    }

    public BookmarkUI GetUI() {
        return _UIControls;
    }
    //@}

    //! save or load a bookmark in a Bundle
    public void Serialize(Bundle stream, Boolean bWrite) {
        // Writes every field except the bitmap and the UI link; the index is saved here although
        // the binary form does not carry it.
        if (bWrite) {
            stream.putString("name", _Name);
            stream.putString("mslogonuser", _MSLogonUser);
            stream.putString("mslogonpassword", _MSLogonPassword);
            stream.putString("vncpassword", _VNCPassword);
            stream.putString("host", _Host);
            stream.putInt("port", _Port);
            stream.putInt("protocol", _ProtocolID);
            stream.putBoolean("dummy", _bIsDummy);
            stream.putBoolean("useftcompression", _bUseFTCompression);
            stream.putInt("lastdisplayedauth", _lastDisplayedAuth);
            stream.putInt("jpgcompressionmax", _JPGCompressionMax);
            stream.putInt("_bUseProxy", _bUseProxy);
            stream.putInt("_ProxyPort", _ProxyPort);
            stream.putString("_ProxyHost", _ProxyHost);
            stream.putBoolean("_bHardwareAccelerated", _bHardwareAccelerated);
            stream.putInt("index", _indexInConfiguration);

        } else {
            // Each key is read only if present, so a Bundle that lacks a key leaves that field at
            // its current value.
            if (stream.containsKey("name")) {
                _Name = stream.getString("name");
            }

            if (stream.containsKey("mslogonuser")) {
                _MSLogonUser = stream.getString("mslogonuser");
            }
            if (stream.containsKey("mslogonpassword")) {
                _MSLogonPassword = stream.getString("mslogonpassword");
            }
            if (stream.containsKey("vncpassword")) {
                _VNCPassword = stream.getString("vncpassword");
            }
            if (stream.containsKey("host")) {
                _Host = stream.getString("host");
            }
            if (stream.containsKey("port")) {
                _Port = stream.getInt("port");
            }
            if (stream.containsKey("protocol")) {
                _ProtocolID = stream.getInt("protocol");
            }
            if (stream.containsKey("dummy")) {
                _bIsDummy = stream.getBoolean("dummy");
            }
            if (stream.containsKey("useftcompression")) {
                _bUseFTCompression = stream.getBoolean("useftcompression");
            }
            if (stream.containsKey("lastdisplayedauth")) {
                _lastDisplayedAuth = stream.getInt("lastdisplayedauth");
            }
            if (stream.containsKey("jpgcompressionmax")) {
                _JPGCompressionMax = stream.getInt("jpgcompressionmax");
            }
            if (stream.containsKey("_bUseProxy")) {
                _bUseProxy = stream.getInt("_bUseProxy");
            }
            if (stream.containsKey("_ProxyPort")) {
                _ProxyPort = stream.getInt("_ProxyPort");
            }
            if (stream.containsKey("_ProxyHost")) {
                _ProxyHost = stream.getString("_ProxyHost");
            }
            if (stream.containsKey("_bHardwareAccelerated")) {
                _bHardwareAccelerated = stream.getBoolean("_bHardwareAccelerated");
            }
            if (stream.containsKey("index")) {
                _indexInConfiguration = stream.getInt("index");
            }
        }
    }

    //! load a bookmark from a binary file
    public void Serialize(Activity parent, FileInputStream stream, int version) throws Exception {
        // Reading expects ":sitestart:", compared ignoring case, followed by tag/value pairs in
        // any order until ":siteend:". An unknown tag throws with the invalidtag resource text
        // followed by the tag. Fields whose tags never appear keep their current values.
        Resources resources = parent.getResources();
        String tag = ImportExport.readString(stream);
        if (tag.compareToIgnoreCase(":sitestart:") != 0) {
            throw new Exception(resources.getString(R.string.invalidtag) + " " + tag);
        }
        tag = ImportExport.readString(stream);
        // Each branch reads its value and then the following tag, so the loop test always sees the
        // tag that comes after the last value.
        while (tag.compareToIgnoreCase(":siteend:") != 0) {
            Log.v("Bookmark", "Deserialize tag " + tag);
            if (tag.compareToIgnoreCase("name") == 0) {
                _Name = ImportExport.readString(stream);
                tag = ImportExport.readString(stream);
            } else if (tag.compareToIgnoreCase("mslogonuser") == 0) {
                _MSLogonUser = ImportExport.readString(stream);
                tag = ImportExport.readString(stream);
            } else if (tag.compareToIgnoreCase("mslogonpassword") == 0) {
                _MSLogonPassword = ImportExport.readString(stream);
                tag = ImportExport.readString(stream);
            } else if (tag.compareToIgnoreCase("vncpassword") == 0) {
                _VNCPassword = ImportExport.readString(stream);
                tag = ImportExport.readString(stream);
            } else if (tag.compareToIgnoreCase("host") == 0) {
                _Host = ImportExport.readString(stream);
                tag = ImportExport.readString(stream);
            } else if (tag.compareToIgnoreCase("port") == 0) {
                _Port = ImportExport.readINT32(stream);
                tag = ImportExport.readString(stream);
            } else if (tag.compareToIgnoreCase("protocol") == 0) {
                _ProtocolID = ImportExport.readINT32(stream);
                tag = ImportExport.readString(stream);
            } else if (tag.compareToIgnoreCase("dummy") == 0) {
                // The stored number is read to keep the stream aligned and then ignored; whenever
                // this tag appears, the loaded bookmark is set as not a dummy.
                ImportExport.readINT32(stream);
                _bIsDummy = false;
                tag = ImportExport.readString(stream);
            } else if (tag.compareToIgnoreCase("useftcompression") == 0) {
                // Only 1 reads as true, matching the writer's 1 or 0; any other number, such as 2,
                // reads as false.
                _bUseFTCompression = (ImportExport.readINT32(stream) == 1);
                tag = ImportExport.readString(stream);

            } else if (tag.compareToIgnoreCase("_bHardwareAccelerated") == 0) {
                _bHardwareAccelerated = (ImportExport.readINT32(stream) == 1);
                tag = ImportExport.readString(stream);

            } else if (tag.compareToIgnoreCase("lastdisplayedauth") == 0) {
                _lastDisplayedAuth = ImportExport.readINT32(stream);
                tag = ImportExport.readString(stream);
            } else if (tag.compareToIgnoreCase("jpgcompressionmax") == 0) {
                _JPGCompressionMax = ImportExport.readINT32(stream);
                tag = ImportExport.readString(stream);
            } else if (tag.compareToIgnoreCase("_bUseProxy") == 0) {
                _bUseProxy = ImportExport.readINT32(stream);
                tag = ImportExport.readString(stream);
            } else if (tag.compareToIgnoreCase("_ProxyPort") == 0) {
                _ProxyPort = ImportExport.readINT32(stream);
                tag = ImportExport.readString(stream);
            } else if (tag.compareToIgnoreCase("_ProxyHost") == 0) {
                _ProxyHost = ImportExport.readString(stream);
                tag = ImportExport.readString(stream);
            } else if (tag.compareToIgnoreCase("bitmap") == 0) {
                int w = ImportExport.readINT32(stream);
                int h = ImportExport.readINT32(stream);
                Log.v("Bookmark", String.format("bitmap %1$d*%2$d", w, h));
                // The product is taken as long so that a large size such as 70000*70000 cannot
                // wrap around int. Zero or negative sizes are rejected before allocation, and so
                // is a pixel count larger than the bytes still available in the stream.
                if (w <= 0 || h <= 0 || (long) w * h > stream.available()) {
                    throw new Exception(resources.getString(R.string.invalidtag) + " " + tag);
                }
                // RGB_565 keeps no alpha channel, so any transparency in the saved pixels is lost
                // on load.
                Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                Log.v("Bookmark", (b == null) ? "bitmap null" : "bitmap created");
                // One row buffer of width ints is reused: each pass fills it from the stream and
                // copies it into row y.
                int[] pix = new int[w];
                Log.v("Bookmark", "bitmap pixels line created");
                for (int y = 0; y < h; y++) {
                    ImportExport.read(stream, pix);
                    b.setPixels(pix, 0, w, 0, y, w, 1);
                }
                SetBitmap(b);
                tag = ImportExport.readString(stream);
            } else {
                throw new Exception(resources.getString(R.string.invalidtag) + " " + tag);
            }
        }
        Log.v("Bookmark", "Deserialize end");
    }

    //! save a bookmark in a binary file
    public void Serialize(FileOutputStream stream) throws Exception {
        // Tags are written in a fixed order, although the reader accepts any order; the index and
        // the UI link are not written.
        int w, h;
        Log.v("Serialize " + _Name, "start");
        ImportExport.write(stream, ":sitestart:");
        ImportExport.write(stream, "name");
        ImportExport.write(stream, _Name);
        ImportExport.write(stream, "mslogonuser");
        ImportExport.write(stream, _MSLogonUser);
        ImportExport.write(stream, "mslogonpassword");
        ImportExport.write(stream, _MSLogonPassword);
        ImportExport.write(stream, "vncpassword");
        ImportExport.write(stream, _VNCPassword);

        ImportExport.write(stream, "host");
        ImportExport.write(stream, _Host);
        ImportExport.write(stream, "port");
        ImportExport.writeINT32(stream, _Port);
        ImportExport.write(stream, "protocol");
        ImportExport.writeINT32(stream, _ProtocolID);
        ImportExport.write(stream, "dummy");
        // Booleans are written as 1 or 0, which matches the reader's test for 1.
        ImportExport.writeINT32(stream, _bIsDummy ? 1 : 0);
        ImportExport.write(stream, "useftcompression");
        ImportExport.writeINT32(stream, _bUseFTCompression ? 1 : 0);
        ImportExport.write(stream, "lastdisplayedauth");
        ImportExport.writeINT32(stream, _lastDisplayedAuth);
        ImportExport.write(stream, "jpgcompressionmax");
        ImportExport.writeINT32(stream, _JPGCompressionMax);
        ImportExport.write(stream, "_bUseProxy");
        ImportExport.writeINT32(stream, _bUseProxy);
        ImportExport.write(stream, "_ProxyPort");
        ImportExport.writeINT32(stream, _ProxyPort);
        ImportExport.write(stream, "_ProxyHost");
        ImportExport.write(stream, _ProxyHost);
        ImportExport.write(stream, "_bHardwareAccelerated");
        ImportExport.writeINT32(stream, _bHardwareAccelerated ? 1 : 0);

        Log.v("Serialize " + _Name, "D1");
        // The bitmap tag appears only when an icon exists, followed by width, height and then
        // height rows of width ints each, the layout the reader rebuilds row by row.
        if (_Bitmap != null) {
            ImportExport.write(stream, "bitmap");
            ImportExport.writeINT32(stream, _Bitmap.getWidth());
            ImportExport.writeINT32(stream, _Bitmap.getHeight());
            h = _Bitmap.getHeight();
            w = _Bitmap.getWidth();
            int[] pix = new int[_Bitmap.getWidth()];
            for (int y = 0; y < h; y++) {
                _Bitmap.getPixels(pix, 0, _Bitmap.getWidth(), 0, y, w, 1);
                ImportExport.write(stream, pix);
            }
        }
        // The end marker is what ends the reader's tag loop for this bookmark.
        ImportExport.write(stream, ":siteend:");
        Log.v("Serialize " + _Name, "end");
    }


}
