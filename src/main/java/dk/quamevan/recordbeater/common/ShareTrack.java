/*
 * Exports a recorded track as a GPX file on external storage and shares it in one of four ways: as
 * an email attachment, as an upload to a web service after a login dialog, as a short text through
 * the share chooser, or as a Facebook post. saveToFile builds the file from the track tables, and
 * it is the first step of both the email path (saveAndEmailTrack) and the upload path
 * (SaveAndUpload, which runs off the UI thread). The login dialog fills username, password and
 * loginEntered, and uploadFile needs all three before it uploads. postAtFacebook keeps distance
 * and duration in fields, and the DialogListener callback onComplete reads them later to write the
 * post.
 */
package dk.quamevan.recordbeater.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ShareTrack implements Facebook.DialogListener
{
	/**
	 * Host activity that supplies strings, preferences, the layout inflater, the database and the
	 * context for intents and toasts.
	 */
	Activity main = null;
	private Facebook facebookClient;
	/**
	 * Set by postAtFacebook and read in onComplete after authorization, so they must be set before
	 * the callback fires.
	 */
	float facebookDistance;
	long facebookDuration;
	
	/**
	 * Filled by the login dialog's OK button; uploadFile URL-encodes them into the upload request.
	 */
	private String username = "";
	private String password = "";
	
	/**
	 * Track that the login dialog's upload task exports and that onComplete summarizes; the email
	 * and text paths take their own id parameter instead.
	 */
	long trackId = -1;
	
	/**
	 * Set only by the login dialog's OK button; while it is false, uploadFile skips the upload and
	 * returns false.
	 */
	private boolean loginEntered = false;

	public ShareTrack(Activity main, long trackId)
	{
		this.main = main;
		this.trackId = trackId;
	}
	
	/**
	 * Writes the GPX file, then opens the share chooser with the file attached, and shows each
	 * outcome as a toast. If saveToFile fails, for example because external storage is not
	 * writable, the email step is skipped.
	 */
	public void saveAndEmailTrack(long trackId)
	{
   		String filename = getFilename(trackId);
   		
		//Save file to SD
   		boolean foundSdCard = saveToFile(trackId, filename);
   		
		//Send file
   		if (foundSdCard)
   		{
	   		boolean sent = sendFileAsEmail(filename);
	   		if (sent)
	   			Toast.makeText(main.getApplicationContext(), "Emailed track", Toast.LENGTH_SHORT).show();
	   		else
	   			Toast.makeText(main.getApplicationContext(), "Error emailing track", Toast.LENGTH_LONG).show();
   		}
   		else
   		{
   			Toast.makeText(main.getApplicationContext(), "Error saving track to SD-Card", Toast.LENGTH_LONG).show();
   		}

	}
	
	/**
	 * Builds the login dialog but does not show it, so the caller must show the returned Dialog.
	 * The fields are prefilled from preferences. OK stores the entry and starts a background
	 * save-and-upload of this object's trackId; Cancel does nothing.
	 */
	public Dialog loginAndStartAsyncTask(int logInHeaderText)
	{
		LayoutInflater factory = LayoutInflater.from(main);
	    final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
	    
    	EditText usernameEdit = (EditText)textEntryView.findViewById(R.id.username_edit);
    	EditText passwordEdit = (EditText)textEntryView.findViewById(R.id.password_edit);
	    
    	//Load stored username; the password is not stored
		SharedPreferences mPrefs = main.getSharedPreferences("loeberute", 0);
		usernameEdit.setText(mPrefs.getString("username", ""));
		passwordEdit.setText(mPrefs.getString("password", ""));
		
	    return new AlertDialog.Builder(main)
	        .setIcon(R.drawable.alert_dialog_icon)
	        .setTitle(logInHeaderText)
	        .setView(textEntryView)
	        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	
	            	EditText usernameEdit = (EditText)textEntryView.findViewById(R.id.username_edit);
	            	EditText passwordEdit = (EditText)textEntryView.findViewById(R.id.password_edit);
	                
	            	// uploadFile sends these fields later, and it only uploads once loginEntered
	            	// is set below.
	            	username = usernameEdit.getText().toString();
	            	password = passwordEdit.getText().toString();
	            	
	            	loginEntered = true;
	            	
	            	//Store username, and drop a password stored before
	        		SharedPreferences mPrefs = main.getSharedPreferences("loeberute", 0);
	        		SharedPreferences.Editor editor = mPrefs.edit();
	        		editor.putString("username", username);
	        		editor.remove("password");
	        		editor.commit();
	        		
	        		//Start upload
	        		Toast.makeText(main.getApplicationContext(), "Upload started...", Toast.LENGTH_SHORT).show();
	        		// Each OK creates a new task, which writes and uploads the file in the
	        		// background and shows its own result toast.
	        		AsyncTask<String, Integer, Boolean> task = new SaveAndUpload(null, trackId, main.getApplicationContext());
	        		if (task.getStatus() == AsyncTask.Status.PENDING)
	        		{
	        			task.execute();
	        		}
	        		else if (task.getStatus() == AsyncTask.Status.RUNNING)
	        		{
	        			Toast.makeText(main.getApplicationContext(), "Upload allready started", Toast.LENGTH_SHORT).show();
	        		}
	        		else
	        		{
	        			Toast.makeText(main.getApplicationContext(), "Upload allready ended", Toast.LENGTH_SHORT).show();
	        		}
	            }
	        })
	        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	//Do nothing
	            }
	        })
	        .create();	
	}
	
    /**
     * doInBackground runs saveToFile and then uploadFile, and onPostExecute shows the result toast
     * on the UI thread. Toasts use the application context passed in.
     */
    private class SaveAndUpload extends AsyncTask<String, Integer, Boolean>
    {
    	private long trackId;
    	private Context context;
    	
    	private SaveAndUpload(ProgressBar p, long trackId, Context context)
    	{
    		this.trackId = trackId;
    		this.context = context;
    	}

         /** The system calls this to perform work in a worker thread and
           * delivers it the parameters given to AsyncTask.execute() */
         protected Boolean doInBackground(String... urls)
         {
     		// True only when the file was written (or already existed) and the upload reported
     		// success; either failure gives false.
     		String filename = getFilename(trackId);
     		
    		//Save file to SD
       		boolean foundSdCard = saveToFile(trackId, filename);
       		
       		if (foundSdCard)
       		{
	       		boolean uploaded = uploadFile(filename);
	       		
	       		if (uploaded == false)
	       		{
	       			return false;
	       		}
       		}
       		else
       		{
       			return false;
       		}
       		return true;
         } 

         /** The system calls this to perform work in the UI thread and delivers
           * the result from doInBackground() */
         protected void onPostExecute(Boolean result)
         {
        	if (result)
        	{
				CharSequence text = "Track uploaded";
				int duration = Toast.LENGTH_SHORT;
			
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
        	}
        	else
        	{
    			Toast.makeText(context, "Error saving/uploading track", Toast.LENGTH_LONG).show();
        	}
         }

         protected void onProgressUpdate(Integer... progress)
         {
         }
    }	

	/**
	 * Trial installs use the short app name and full installs the full name, so track 42 becomes
	 * that name followed by " track no 42.gpx".
	 */
	public String getFilename(long trackId)
	{
		if(LimitationService.isTrial(main))
				return (main.getString(R.string.app_name) + " track no " + trackId + ".gpx");
		else
			return (main.getString(R.string.app_name_full) + " track no " + trackId + ".gpx");
	}
	
	/**
	 * Opens the exported file in the app folder on external storage and uploads it, with the
	 * stored credentials as URL-encoded query values. Returns false if the file is missing, if no
	 * login was entered through the dialog, or if the uploader reports failure.
	 */
	public boolean uploadFile(String filename)
	{
		boolean uploaded = false;
		
		FileInputStream fis = null;
		try
		{
			File root = Environment.getExternalStorageDirectory();
			String pathAndFile = getPath(root) + "/" + filename;

			fis = new FileInputStream(pathAndFile);
			
			if(loginEntered)
			{
				HttpFileUploader uploader = new HttpFileUploader("https://mobil.loeberute.dk/Integration/UploadWithUsernameAndPassword/?key=YOUR_LOEBERUTE_KEY&username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"), "", filename);
				uploaded = uploader.doStart(fis);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		return uploaded;
	}
	
	/**
	 * Opens the share chooser with a plain-text run summary. True means only that the chooser was
	 * launched; a NullPointerException from the launch gives false.
	 */
	public boolean sendNotits(long trackId, float distance, long duration)
	{
		String notits = getNotits(trackId, distance, duration);
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, notits);

		boolean sent = false;
		try
		{
			main.startActivity(Intent.createChooser(sendIntent, "Share"));
			
			sent = true;
		}
		catch (NullPointerException npe)
		{
		}
		
		return sent;
	}

	/**
	 * Builds the summary from Formatter strings: distance with its unit, duration, and average
	 * pace. Duration is divided by 1000 for the pace call, so 1,530,000 is passed as 1530, along
	 * with the default pace string from resources.
	 */
	private String getNotits(long trackId, float distance, long duration)
	{
		String appname = main.getString(R.string.app_name);
		Context context = main.getApplicationContext();
		
		String distStr = Formatter.getDistanceStr(distance, context, null);
		String distUnitStr = Formatter.getDistanceUnitStr(distance, context, null);
		
		String durationStr = Formatter.getDurationStr(duration);
		
		String paceStr = Formatter.getPaceStr(distance, duration/1000, main.getString(R.string.table_layout_pace_average_default), context);
		String paceUnitStr = Formatter.getPaceUnitStr(context);		
		
		String msg = ("I've just been running " + distStr + " " + distUnitStr + " in " + durationStr + " min (" + paceStr + " " + paceUnitStr + ") with " + appname);
		// Keeps only the first 140 characters, so a 150-character message loses its last 10.
		if (msg.length() > 140)
		{
			msg = msg.substring(0, 140);
		}
				
		return msg;
	}
   
	/**
	 * Shares the file at getPath(external storage)/filename as a stream attachment with a subject
	 * that names the app. As in sendNotits, true only means the chooser started. The file must
	 * already exist, so saveToFile runs first.
	 */
	public boolean sendFileAsEmail(String filename)
	{
		String appname = main.getString(R.string.app_name);
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/xsl");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Track from " + appname);
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getPath(Environment.getExternalStorageDirectory()), filename)));
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Enjoy the track");

		boolean sent = false;
		try
		{
			main.startActivity(Intent.createChooser(sendIntent, "Share"));
			
			sent = true;
		}
		catch (NullPointerException npe)
		{
		}
		
		return sent;
	}
   
	/**
	 * Writes track trackId as GPX 1.1 into the app folder in two phases: first it opens the
	 * writer, then it copies the track points from the database. An existing file returns true
	 * untouched, so a track keeps its first export. Returns false if storage is not writable, if
	 * the new file cannot be written, or on an I/O error.
	 */
	public boolean saveToFile(long trackId, String filename)
	{
		BufferedWriter output = null;
		
		try
		{
			File root = Environment.getExternalStorageDirectory();
			if (root.canWrite())
			{
				String path = getPath(root);
				File dirs = new File(path);
				// Creates the app folder if needed, so the file can be created inside it.
				dirs.mkdirs();
				File gpxfile = new File(path, filename);
				if (gpxfile.exists())
					return true;
				
				gpxfile.createNewFile();
				if (gpxfile.canWrite())
				{
					// Append mode; the file was just created, so it starts empty.
					FileWriter gpxwriter = new FileWriter(gpxfile, true);

					output = new BufferedWriter(gpxwriter);
					if (output == null)
						return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}

		try
		{
			//Get data from DB
	   	    LocationDbAdapter mDbHelper = LocationDbAdapter.open(main);
	   	    
	   	    Cursor trackCursor = mDbHelper.fetchTrack(trackId);
	   	    long startTimeMs; 
	   	    // Start time comes from the track row; with no row the current time is used, so point
	   	    // times can still be computed.
	   	    if (trackCursor.moveToFirst())
	   	    	startTimeMs = trackCursor.getLong(trackCursor.getColumnIndex("startTime"));
	   	    else
	   	    	startTimeMs = Calendar.getInstance().getTime().getTime();

			trackCursor.close();
			
			Date startdate = new Date(startTimeMs);
			String startdateStr = getUtcTime(startdate);
	   	    
	   	    // If the track has no point rows, nothing is written: the empty file stays and the
	   	    // method still returns true.
	   	    Cursor cursor = mDbHelper.fetchTrackNotesForGpxExport(trackId);
	   	    if (cursor.moveToFirst())
		    {
			    output.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			    output.newLine();
				output.write("<gpx version=\"1.1\" creator=\"RecordBeater\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
				output.newLine();
				output.write("  <metadata>");
				output.newLine();
				output.write("    <link href=\"http://www.runapp.example\">");
				output.newLine();
				output.write("      <text>RecordBeater</text>");
				output.newLine();
				output.write("    </link>");
				output.newLine();
				output.write("    <time>" + startdateStr + "</time>");
				output.newLine();
				output.write("  </metadata> ");
				output.newLine();
				output.write("<trk> ");
				output.newLine();
				output.write("<name><![CDATA[" + filename + " ]]></name> ");
				output.newLine();
				output.write("<desc>Track from " + main.getString(R.string.app_name) + " for Android</desc> ");
				output.newLine();
				output.write("<time>" + startdateStr + "</time> ");
				output.newLine();
				output.write("<number>" + trackId + "</number> ");
				output.newLine();
				output.write("<type>RUNNING</type> ");
				output.newLine();
				output.write("<trkseg> ");
				output.newLine();
				
				// Writes one trkpt per row, in the cursor's order.
				do
				{
					float lat = cursor.getFloat(cursor.getColumnIndex("geopointlat"));
					float lon = cursor.getFloat(cursor.getColumnIndex("geopointlong"));
					long accTime = cursor.getLong(cursor.getColumnIndex("accTime"));
					// Point time is the start plus the accumulated offset; for example, a start of
					// 1,000,000 ms and an accTime of 65,000 give 1,065,000 ms.
					long time = startTimeMs + accTime;
					float spm = cursor.getFloat(cursor.getColumnIndex("spm"));
					float altitude = cursor.getFloat(cursor.getColumnIndex("altitude"));
					float hr = cursor.getFloat(cursor.getColumnIndex("hr"));
					
					Date date = new Date(time);
				    String dateStr = getUtcTime(date);
	
					output.write("<trkpt lat=\"" + lat + "\" lon=\"" + lon + "\"> ");
					output.newLine();
					output.write("<ele>" + altitude + "</ele>");
					output.newLine();
					output.write("<time>" + dateStr + "</time>");
					output.newLine();
					output.write("<extensions>");
					output.newLine();
					output.write("<gpxtpx:TrackPointExtension>");
					output.newLine();
					// Cadence and heart rate are cast to int, which drops the fraction: 172.8
					// becomes 172.
					output.write("<gpxtpx:cad>" + (int)spm + "</gpxtpx:cad>");
					output.newLine();
					output.write("<gpxtpx:hr>" + (int)hr + "</gpxtpx:hr>");
					output.newLine();
					output.write("</gpxtpx:TrackPointExtension>");
					output.newLine();
					output.write("</extensions>");
					output.newLine();
					output.write("</trkpt> ");
					output.newLine();
				}
				while (cursor.moveToNext());
				
				output.write("</trkseg> ");
				output.newLine();
				output.write("</trk> ");
				output.newLine();
				output.write("</gpx> ");
				output.newLine();
		    }
	   	    // Closing the writer flushes the buffered text to the file.
	   	    output.close();

	   	    cursor.close();
			mDbHelper.close();
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
			return false;
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			return false;
		}	
		
		return true;
	}
	
	/**
	 * Formats in UTC with a literal Z suffix, the form the GPX time elements above use. A new
	 * formatter on each call means no SimpleDateFormat instance is shared.
	 */
	private String getUtcTime(Date date)
	{
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		String dateStr = dateFormatGmt.format(date);
		return dateStr;
	}

	/**
	 * The folder always uses the short app name, while getFilename switches to the full name for
	 * full installs.
	 */
	public String getPath(File root)
	{
		return root.getAbsolutePath() + "/" + main.getString(R.string.app_name);
	}
	
    /**
     * Keeps distance and duration for onComplete, then asks Facebook to authorize publishing, with
     * this object as listener. The post itself is only made in the callback.
     */
    public void postAtFacebook(float distance, long duration)
    {    	
		//Store data to post on facebook
		facebookDistance = distance;
		facebookDuration = duration;

    	//Start authenticate/authorize dialog
		facebookClient = new Facebook("YOUR_FACEBOOK_APP_ID");
		facebookClient.authorize(main, new String[] {"publish_stream", "offline_access"}, this);
    }

	/**
	 * The authorization and the publish dialog both report back through this listener. An empty
	 * bundle, or one carrying post_id, ends the flow, so only other results open the
	 * stream.publish dialog with the run summary. Any exception there is shown as a toast.
	 */
	public void onComplete(Bundle values)
	{
	    if (values.isEmpty() || values.containsKey("post_id")) 
	    {
	    	return;
	    }
	    
	    try
	    {
	    	String message = getNotits(trackId, facebookDistance, facebookDuration);
		    Bundle parameters = new Bundle();
	    	parameters.putString("message", message);
	    	facebookClient.dialog(main, "stream.publish", parameters, this);
	    }
	    catch (Exception e)
	    {
	    	Toast.makeText(main, "Facebook action exception.", Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * The error, Facebook error and cancel callbacks only show a short toast; they reset no state.
	 */
	public void onError(DialogError e)
	{
		Toast.makeText(main, "Facebook action error.", Toast.LENGTH_SHORT).show();
	}
	
	public void onFacebookError(FacebookError e)
	{
		Toast.makeText(main, "Facebook action Facebook error.", Toast.LENGTH_SHORT).show();
	}
	
	public void onCancel()
	{
		Toast.makeText(main, "Facebook action canceled.", Toast.LENGTH_SHORT).show();
	}

}
