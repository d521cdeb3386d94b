/*
 * Shows each FilesManagerDrive as a spinner row with an icon, its name and, when the path differs
 * from the name, the path on a second line. getView and getDropDownView both use getCustomView,
 * which either builds a horizontal row with an ImageView beside a vertical text column or refills
 * a recycled row whose line count fits the drive. The list passed to the constructor is kept by
 * reference, so getCount and getItem reflect later changes to it.
 */
package torrerix.rdc;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

//icon and text adapter for spinner
public class SpinnerAdpaterIconText extends BaseAdapter implements SpinnerAdapter 
{
	private final Activity _Activity;	
	private final ArrayList<FilesManagerDrive> _Objects; 

    public SpinnerAdpaterIconText(Activity context,ArrayList<FilesManagerDrive> ToDrive ) {
        _Objects = ToDrive;
        _Activity = context;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	return getCustomView(position, convertView,parent);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	return getCustomView(position, convertView,parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {  
        ViewGroup rowLayout;
        
        
        // getItem gives null past the end of the list, which produces an empty row below.
        Object truc = getItem(position);
        
        //a recycled row is built anew when its lines don't fit the drive: with or without the path line
        if (convertView != null && truc != null)
        {
        	// Child 1 is the text column; a row built for a null drive has no such child, so
        	// getChildAt returns null and the row is rebuilt.
        	ViewGroup lines = (ViewGroup)((ViewGroup)convertView).getChildAt(1);
        	FilesManagerDrive drive = (FilesManagerDrive)truc;
        	// A drive named "Card" with path "/sdcard" needs two lines, so a recycled one-line row
        	// is discarded and built anew.
        	if (lines == null || lines.getChildCount() != (drive.GetName().compareTo(drive.GetPath()) !=0 ? 2 : 1))
        		convertView = null;
        }
        
        if (convertView == null) {
            //create composite view
        	rowLayout  = new LinearLayout(_Activity);  
        	convertView = rowLayout;
        	 ((LinearLayout)rowLayout).setOrientation(LinearLayout.HORIZONTAL);
        	 //without a drive the row stays empty
        	 if (truc != null)
        	 {
	       		 FilesManagerDrive drive = (FilesManagerDrive)truc;
	       		 ImageView im = new ImageView(_Activity);
	       		 int res = drive.GetImageResource();
	       		 if (res> 0)
	       			 im.setImageResource(res);
        		 rowLayout.addView(im);
        		 
	        	 LinearLayout linearLayoutTextAndSubtext 	= new LinearLayout(_Activity); 
	        	 linearLayoutTextAndSubtext.setOrientation(LinearLayout.VERTICAL);
	        	 rowLayout.addView(linearLayoutTextAndSubtext);
	        	 
	        	 TextView UpperText = new TextView(_Activity); 
	        	 UpperText.setText(drive.GetName());
	        	 UpperText.setTextColor(Color.GRAY);
	        	 // getTextSize is already in pixels, so the 1.2 factor is applied with
	        	 // COMPLEX_UNIT_PX to avoid a second density conversion.
	        	 UpperText.setTextSize(TypedValue.COMPLEX_UNIT_PX,UpperText.getTextSize()*(float)1.2);
	        	 
	        	 int spaceleft = UpperText.getPaddingLeft();
	        	 int spacetop = UpperText.getPaddingTop();
	        	 int spaceright = UpperText.getPaddingRight();
	        	 int spacebottom = UpperText.getPaddingBottom();
	        	 // Adds a 5 dp left inset, converted to pixels for the device's density, on top of
	        	 // the existing padding.
	        	 UpperText.setPadding(spaceleft+Tools.DPToPixels(_Activity, 5), spacetop, spaceright,spacebottom);
	        	 linearLayoutTextAndSubtext.addView(UpperText);
	        	 
	        	 if (drive.GetName().compareTo(drive.GetPath()) !=0)
	        	 {
		        	 TextView SubText = new TextView(_Activity); 
		        	 SubText.setText(drive.GetPath());
		        	 SubText.setTextColor(Color.GRAY);
		        	 SubText.setPadding(spaceleft+Tools.DPToPixels(_Activity, 5), spacetop, spaceright,spacebottom);
		        	 linearLayoutTextAndSubtext.addView(SubText);
	        	 }
	        	 else
	        		 //no subtext: add vertical padding instead
	        		 UpperText.setPadding(spaceleft+Tools.DPToPixels(_Activity, 5), spacetop+Tools.DPToPixels(_Activity, 5), spaceright,spacebottom+Tools.DPToPixels(_Activity, 5));
        	 }
        	 else {
        		 Log.v("getCustomView","NULL drive");
        	 }
 
        } else {  
        	if (truc != null)
        	{
	    		 FilesManagerDrive drive = (FilesManagerDrive)truc;
	    		
	    		 
	    		  //the view is a linearlayout containing its subviews.
	    		 // TODO : assume hierarchy is valid!
	        	 LinearLayout rowView = (LinearLayout)convertView;
	        	 int res = drive.GetImageResource();
	        	 ((ImageView)rowView.getChildAt(0)).setImageResource(res > 0 ? res : 0);
	        	 LinearLayout linearLayoutTextAndSubtext = (LinearLayout)rowView.getChildAt(1);
	        	 if (linearLayoutTextAndSubtext != null)
	        	 {
		        	 TextView UpperText = (TextView)linearLayoutTextAndSubtext.getChildAt(0);
		        	 UpperText.setText(drive.GetName());
		        	 if (drive.GetName().compareTo(drive.GetPath()) !=0)
		        	 {
			    		 // The index check above guarantees two lines here, so child 1 exists when
			    		 // the hierarchy is the one built above.
			    		 TextView SubText = (TextView)linearLayoutTextAndSubtext.getChildAt(1);
			    		 if (SubText != null)
			    			 SubText.setText(drive.GetPath());
		        	 }
	        	 }
        	}
       	        	
        }
        return convertView; 
    }  
    
    

    @Override
    public int getCount() 
    {
        return _Objects.size();
    }

    @Override
    public Object getItem(int i) 
    {
    	// Positions at or past the end give null instead of throwing.
    	if (i< _Objects.size())
    	{
    		return _Objects.get(i);
    	}
    	else
    		return null;
    }

    @Override
    public long getItemId(int i) 
    {
        // The position serves as the id, so ids shift when the list changes.
        return i;
    }


}
