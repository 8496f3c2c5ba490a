/*
 * Downloads a fixed list of MP3 files into a RecordBeater/Music folder on external storage, and
 * shows progress in a notification and in an attached ActivityDownloadMusic. A client either binds
 * through LocalBinder and calls startDownload, or starts the service with the boolean extra
 * "startDownloadNow". startDownload stops the three workout services and then runs
 * DownloadUrlAsyncTask, which fetches each URL in turn on a worker thread and reports the running
 * byte total through publishProgress. The alreadyStarted flag is shared by the service and the
 * task, so a second download cannot begin until the task finishes or is cancelled. When the task
 * finishes, the "preference_auto_start_music" preference is set to true.
 */
package dk.quamevan.recordbeater.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import dk.quamevan.recordbeater.common.interval.LocalIntervalService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

public class LocalDownloadService extends Service {
    private NotificationManager mNM;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Activity whose views show the download status; it is null when none is attached, and every
     * UI update checks for null before touching it.
     */
    ActivityDownloadMusic hostActivity = null;
    LocalDownloadService tis = null;
    DownloadUrlAsyncTask task;
    /**
     * True from startDownload until the task's onPostExecute or onCancelled resets it;
     * isDownloading reports this flag.
     */
    boolean alreadyStarted = false;
    
    public LocalDownloadService() {
        this.tis = this;
    }
    
    @Override
    public void onCreate() {
        // Makes CustomExceptionHandler the default handler for uncaught exceptions on every thread
        // in the process once the service is created.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/sdcard/RecordBeater", null));
    }

    /**
     * Older start entry point; it routes to the same handleCommand as onStartCommand, so both
     * behave alike.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // START_STICKY lets the system restart the service after killing it, and the restart can
        // pass a null intent, which handleCommand ignores.
        return START_STICKY;
    }

    /**
     * Starts the download only when the intent carries "startDownloadNow" set to true; a null
     * intent, an intent without extras or a false flag leaves the service idle.
     */
    private void handleCommand( Intent intent ) {
        if ( intent != null && intent.getExtras() != null ) { 
            boolean startDownloadAsap  = intent.getExtras().getBoolean("startDownloadNow", false);
            if ( startDownloadAsap ) {
                startDownload();
            }
        }

    }    
    @Override
    public void onDestroy() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setHostActivity( ActivityDownloadMusic hostActivity ) {
        this.hostActivity = hostActivity;
    }

    public void startDownload() {
        // Calls made while a download runs are ignored, so there is never a second task writing
        // the same files.
        if ( !alreadyStarted ) {
            alreadyStarted = true;
            
            // The running, race and interval services are stopped before any file is fetched.
            stopService(new Intent(getApplicationContext(), LocalService.class));
            stopService(new Intent(getApplicationContext(), LocalRaceService.class));
            stopService(new Intent(getApplicationContext(), LocalIntervalService.class));

            task = new DownloadUrlAsyncTask();
    
            // The argument is never read by doInBackground, which always takes its URLs from
            // getSportunesStealer.
            task.execute(0);
        }
    }
    
    /**
     * cancel(true) interrupts the worker, and the read loop also checks isCancelled;
     * alreadyStarted is reset later in onCancelled, not here, and nothing happens if no download
     * was ever started.
     */
    public void stopDownload() {
        if ( task != null ) {
            task.cancel(true);
        }
    }
    /**
     * Hands in-process clients the service instance so they can call setHostActivity,
     * startDownload and stopDownload directly.
     */
    public class LocalBinder extends Binder {
        LocalDownloadService getService() {
            return LocalDownloadService.this;
        }
    }
    
    private void showNotification(CharSequence text, boolean ongoing) {
        // The manager is fetched lazily on first use and kept for removeProgressNotification.
        if( mNM == null ) {
            mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        }
        Intent intent = new Intent(this, ActivityDownloadMusic.class);
        // Tapping the notification opens ActivityDownloadMusic.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.runner_white_on_black)
                .setTicker(text).setWhen(System.currentTimeMillis())
                .setContentTitle("RecordBeater").setContentText(text).setContentIntent(contentIntent).build();

        // Send the notification.
        // We use a string id because it is a unique number.  We use it later to cancel.
        mNM.notify(R.string.local_service_started, notification);
    }

    /**
     * Relies on mNM set by showNotification, which onPreExecute calls before the task can reach
     * onPostExecute or onCancelled.
     */
    private void removeProgressNotification() {
        // Cancel the progress notification.
        mNM.cancel(R.string.local_service_started);
    }

    public String[] getSportunesStealer() {
       // A new array is built on each call; the array order is the download order, and each local
       // file name is taken from the last path segment of its URL.
       String[] res = { "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_160_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_176_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_144_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_168_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_152_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_184_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_136_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_164_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_180_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_148_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_132_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_156_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_188_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_172_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_140_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_130_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_190_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_158_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_178_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_142_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_166_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_134_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_150_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_186_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_170_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_146_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_182_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_154_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_138_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_162_bpm.mp3",
               "http://music.example/RecordBeater/Music/Sportunes/Stealer/stealer_174_bpm.mp3"
               
       };
       return res;
    }

    /**
     * The worker thread writes the fields below and the UI-thread callbacks read them; setting
     * error ends the loop in doInBackground after the failing file.
     */
    class DownloadUrlAsyncTask extends AsyncTask<Integer, Integer, Void>{
        boolean error = false;
        String errorMessage = "";

        /**
         * Running byte total across all files, including those skipped as already present, so
         * progress keeps growing.
         */
        int downloadedSize = 0;
        int totalFilesForDownload;
        int currentFileForDownload;
        boolean hasActiveThread = false;
        /**
         * Byte total at the last refresh of the status text.
         */
        int lastUpdate = 0;


        @Override
        protected Void doInBackground(Integer... params) {
            String[] urls = getSportunesStealer();
            totalFilesForDownload = urls.length; 
            // Stops at the first error or on cancel, so the remaining files are not attempted.
            for( int i = 0 ; i < urls.length && !error && !isCancelled(); i++ ) {
                currentFileForDownload = i;
                downloadUrl(urls[i]);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only refresh the status text for every 100 KB downloaded
            if( lastUpdate + 100 * 1024 <= values[0] ) {
                // Example: lastUpdate 0, a total of 65536 bytes does nothing; 131072 reaches
                // 102400, refreshes, and the next refresh then needs 233472.
                lastUpdate = values[0];
                // Example: 1572864 bytes gives 1.5, shown as "1.5 MB".
                double mb = values[0] / 1024.0 / 1024.0;
                DecimalFormat df = new DecimalFormat("0.0");
                super.onProgressUpdate(values);
                
                String text = "Downloaded " + df.format(mb) + " MB of " + df.format(147L) + " MB";
                if( hostActivity != null ) {
                    TextView statusTextView = (TextView)hostActivity.findViewById(R.id.table_download_header_small_text);
                    statusTextView.setText(text);
                    hostActivity.showStopButton();
                }

            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            Toast.makeText(getApplicationContext(), "Download started", Toast.LENGTH_SHORT).show();
            super.onPreExecute();
            showNotification("Downloading music package...", false);
            if( hostActivity != null ) {
                TextView statusTextView = (TextView)hostActivity.findViewById(R.id.table_download_header_small_text);
                statusTextView.setText("Preparing download...");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Reset here so that startDownload can run again after stopDownload.
            alreadyStarted = false;
            removeProgressNotification();
            if( hostActivity != null ) {
                hostActivity.showStartButton();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            String text;
            if( error ) {
                text = "Error: " + errorMessage;
            } else {
                text = "Done. Restart app in 5 min";
            }
            // Broadcasts that external storage is mounted so that listeners such as the media
            // scanner look at the new files; this is sent after errors as well as success.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            
            SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(LocalDownloadService.this); 
            // Set whether or not an error occurred.
            app_preferences.edit().putBoolean("preference_auto_start_music", true).commit();
            
            removeProgressNotification();
            alreadyStarted = false;

            if( hostActivity != null ) {
                hostActivity.showStartButton();
                TextView statusTextView = (TextView)hostActivity.findViewById(R.id.table_download_header_small_text);
                if( error ) {
                    statusTextView.setText(text);
                    // Only an error re-enables the table_download_145 view.
                    View view = hostActivity.findViewById(R.id.table_download_145);
                    view.setEnabled(true);
                } else {
                    statusTextView.setText(text);
                }
            }
        }

        /**
         * Fetches one URL into the music folder and records failures in error and errorMessage
         * instead of throwing; the connection is opened before the local file is checked, so every
         * path closes the stream and disconnects.
         */
        private void downloadUrl(String path) {
            int bufferLength = 0;

            // Lowers the worker thread's priority; this is repeated for each file.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            try {
                URL url = new URL(path);
                HttpURLConnection  urlConnection = (HttpURLConnection ) url.openConnection();
                urlConnection .setRequestMethod("GET");
                // A GET sends no body; with output on, the request would go out as a POST.
                urlConnection .setDoOutput(false);

                urlConnection.connect();


                String folder = Environment.getExternalStorageDirectory().getAbsolutePath() 
                        + File.separator + "RecordBeater" + File.separator + "Music" + File.separator;

                if ( folder != null ) {
                    // Create the music directory if it is missing
                    File musicFolder = new File(folder);
                    if ( !musicFolder.exists() ) {
                        musicFolder.mkdirs();
                    }
                } 

                String relativePath = url.getFile();
                // Example: ".../Stealer/stealer_160_bpm.mp3" gives "stealer_160_bpm.mp3".
                String mp3Filename = relativePath.substring(relativePath.lastIndexOf('/') + 1);


                File file = new File(folder, mp3Filename);
                InputStream inputStream = urlConnection.getInputStream();
                // getContentLength returns -1 when the server sends no length, and then an
                // existing file never matches and gets replaced.
                int totalSize = urlConnection.getContentLength();

                if ( file.exists() ) {
                    // A file of the same size is taken as already downloaded
                    if( file.length() == totalSize ){ 
                        // The skipped file still counts toward the total, so the reported progress
                        // matches a full download.
                        downloadedSize += totalSize;
                        inputStream.close();
                        urlConnection.disconnect();
                        publishProgress(downloadedSize);

                        return;

                    } else {
                        // A file whose size differs, for example one left by a cancelled download,
                        // is deleted and fetched again; if the delete fails, the whole download
                        // stops with an error.
                        if ( !file.delete() ) {
                            error = true;
                            errorMessage = "File exists already: " + file.getAbsolutePath();
                            inputStream.close();
                            urlConnection.disconnect();
                            return;
                        } else {
                            file.createNewFile();
                        }
                    }
                } else {
                    file.createNewFile();
                }



                if ( file.canWrite() ) {
                    FileOutputStream fileOutput = new FileOutputStream(file);

                    // Copy the stream to the file in 64 KB chunks
                    byte[] temp_buffer = new byte[1024 * 64];
                    // read returns -1 at end of stream; cancelling leaves a partly written file,
                    // which the size check replaces on a later run.
                    while ((bufferLength = inputStream.read(temp_buffer)) > 0 && !isCancelled() ) {
                        fileOutput.write(temp_buffer, 0, bufferLength);
                        downloadedSize += bufferLength;
                        publishProgress(downloadedSize);
                    }

                    fileOutput.close();
                    inputStream.close();
                    urlConnection.disconnect();
                } else {
                    error = true;
                    errorMessage = "Can not write to SD Card";
                    inputStream.close();
                    urlConnection.disconnect();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                error = true;
                errorMessage = "Source file not found";
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
                errorMessage = "Error accessing the SD Card";
            }
        }
    }

    boolean isDownloading() {
        return alreadyStarted;
    }
}
