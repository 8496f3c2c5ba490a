/*
 * Base tab activity that binds to LocalService, lays out the statistics and music screen, and
 * routes button clicks, swipes and the track options dialog to the service's media player, state
 * and track database. LocalServiceConnection sets localService and attaches this activity as the
 * service's host on connect, and onPause detaches and unbinds, so the service only writes to the
 * screen between onResume and onPause. The layout is inflated in onStart, before onResume
 * registers listeners on its views. onClick and onCreateDialog check for a bound service first.
 * Subclasses build the tabs in SetupTabs, and ActivityRace and ActivityInterval skip the start and
 * bind of LocalService here.
 */
package dk.quamevan.recordbeater.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import dk.quamevan.recordbeater.common.interval.ActivityInterval;
import dk.quamevan.recordbeater.common.interval.LocalIntervalService;
import dk.quamevan.recordbeater.common.music.MusicInfo;
import dk.quamevan.recordbeater.common.music.PersonalBestMediaPlayer;
import dk.quamevan.recordbeater.common.music.Playlist;

import java.util.Calendar;

public abstract class PersonalBestTabActivity extends TabActivity implements View.OnClickListener {
    /**
     * Callbacks for the LocalService binding made in onResume; the connect callback restores
     * everything the screen needs from the running service.
     */
    public final class LocalServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            localService = ((LocalService.LocalBinder) service).getService();
            // Once attached, the PersonalBestState display helpers find a host activity and write
            // into this activity's views; onPause undoes this.
            localService.setHostActivity(PersonalBestTabActivity.this);

            mIsBound = true;

            localService.clearCache();
            localService.connectToHeartRateMonitor();

            // Music labels are refreshed only when a media player exists, since the service may
            // hold none.
            if (localService.getCurrentMediaPlayer() != null) {
                PersonalBestMediaPlayer player = localService.getCurrentMediaPlayer();
                player.updateMusicTabLables();
            }

            // The service may have no state yet; when it has one, the state is told the screen is
            // back.
            if (localService.state != null) {
                localService.state.stateResumed();

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            mIsBound = false;
            // Clearing the reference makes the null guards in onClick, playAndUpdateScreen and
            // onCreateDialog skip service calls.
            localService = null;
        }

    }

    /**
     * Swipe limits in screen pixels, checked in swipeMagic: minimum travel along the swipe
     * direction and maximum drift across it.
     */
    private static final int SWIPE_MIN_DISTANCE = 200;
    /**
     * Minimum fling speed, compared against the GestureDetector velocity, which is in pixels per
     * second.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 250;
    private static final int SWIPE_MAX_OFF_PATH = 120;
    private ServiceConnection mConnection = new LocalServiceConnection();
    protected boolean mIsBound;
    protected LocalService localService;
    /**
     * When true, onResume fills the screen with fixed example values.
     */
    public static boolean demo = false;

    /**
     * Set in onPause and cleared in onResume; onClick ignores clicks while it is true.
     */
    boolean activityPaused = false;
    /**
     * Retry budget for playAndUpdateScreen; the button actions set it back to 3 before each play.
     */
    private int attemptsLeft = 3;
    /**
     * Reference to this activity for use inside anonymous listener classes, such as the ShareTrack
     * instances built in the dialog.
     */
    protected PersonalBestTabActivity tis;

    protected GoogleAnalyticsTracker tracker;

    /**
     * Each call uses one attempt. An IllegalStateException retries by recursion until the budget
     * is spent: from 3, tries leave 2, 1, then 0, and the third failure resets the budget to 3 and
     * shows a toast.
     */
    protected void playAndUpdateScreen() {
        if (localService != null) {
            try {
                attemptsLeft--;
                localService.getCurrentMediaPlayer().playRandom();

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Toast.makeText(this, "PlayNUpdate, Argument Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (IllegalStateException e) {
                if (attemptsLeft == 0) {
                    attemptsLeft = 3;
                    e.printStackTrace();
                    Toast.makeText(this, "PlayNUpdate, State Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    playAndUpdateScreen();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subclasses for races and intervals do not start LocalService from here.
        if (!((this instanceof ActivityRace) || (this instanceof ActivityInterval))) {
            startService(new Intent(this, LocalService.class));
        }
        // The layout is inflated on every start, so the view lookups in onResume and the helpers
        // below depend on this running first.
        setContentView(R.layout.main);
        opacityOnBackgrounds();
        // Installs a CustomExceptionHandler given the path "/sdcard/RecordBeater"; onResume
        // installs it again.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/sdcard/RecordBeater", null));
        // Subclass hook, run after the layout exists and before the header text gets its gradient.
        SetupTabs();
        SetGradientPainterOnText();
    }

    private void SetGradientPainterOnText() {
        TextView header = (TextView) findViewById(R.id.stats_header_value);

        // Vertical gradient over the first 64 pixels of the header text, white to light grey;
        // CLAMP keeps the grey below that.
        Shader textShader = new LinearGradient(0, 0, 0, 64, new int[] {
                Color.WHITE, Color.rgb(230, 230, 230) }, null, Shader.TileMode.CLAMP);

        header.getPaint().setShader(textShader);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Analytics tracking starts here and is dispatched in onPause and stopped in onStop.
        this.tis = this;
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-00000000-0", this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The detectors and touch listeners are built here but attached to views only in onResume.
        gestureDetectorMusic = new GestureDetector(new MusicGestureDetector());
        gestureListenerMusic = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,
                                   MotionEvent event) {
                return gestureDetectorMusic.onTouchEvent(event);
            }
        };

        gestureDetectorStats = new GestureDetector(new StatsGestureDetector());
        gestureListenerStats = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v,
                                   MotionEvent event) {
                return gestureDetectorStats.onTouchEvent(event);
            }
        };
        // super.onCreate runs after the fields above are set.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        activityPaused = true;

        if (mIsBound) {
            // The host activity is detached before unbinding, so the service's display helpers
            // stop writing to this paused screen.
            localService.setHostActivity(null);
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
        // Sends queued analytics events while the activity goes to the background.
        tracker.dispatch();

        super.onPause();
    }

    @Override
    protected void onResume() {
        activityPaused = false;
        Formatter.clearCache();

        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/sdcard/RecordBeater", null));
        if (!((this instanceof ActivityRace) || (this instanceof ActivityInterval))) {
            // Same subclass condition as the startService call in onStart; BIND_AUTO_CREATE
            // creates the service if it is not running.
            bindService(new Intent(getApplicationContext(), LocalService.class), mConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // These views come from the layout set in onStart, which runs before onResume.
        View play = findViewById(R.id.table_layout_music_play_bpm);
        play.setOnClickListener(this);
        View stop = findViewById(R.id.table_layout_music_stop);
        stop.setOnClickListener(this);
        View dontlike = findViewById(R.id.table_layout_music_dont_like);
        dontlike.setOnClickListener(this);
        View faster = findViewById(R.id.table_layout_music_play_faster);
        faster.setOnClickListener(this);

        View startButton = findViewById(R.id.start_btn);
        startButton.setOnClickListener(this);
        View stopButton = findViewById(R.id.stop_btn);
        stopButton.setOnClickListener(this);

        View musicTab = findViewById(R.id.textview3);
        musicTab.setOnClickListener(this);
        // The tab views take both clicks and touches, so a swipe on them goes through the gesture
        // detector as well as onClick.
        musicTab.setOnTouchListener(gestureListenerMusic);

        View statsTab = findViewById(R.id.statslayout);
        statsTab.setOnClickListener(this);
        statsTab.setOnTouchListener(gestureListenerStats);

        int heartRateViewsVisibility;
        // Hide the heart rate text views; the status image is only cleared
        if (Preferences.useHeartRateMonitor(this)) {
            heartRateViewsVisibility = View.VISIBLE;
        } else {
            heartRateViewsVisibility = View.GONE;
            ImageView hrStatus = (ImageView) findViewById(R.id.image_hr_status);
            hrStatus.setImageDrawable(null);
        }
        // Each heart rate view gets the same visibility chosen above; a missing view is skipped.
        TextView heartRateView = (TextView) findViewById(R.id.stats_body_3_value);
        if (heartRateView != null) heartRateView.setVisibility(heartRateViewsVisibility);
        TextView heartRateLabelView = (TextView) findViewById(R.id.stats_body_3_label);
        if (heartRateLabelView != null) heartRateLabelView.setVisibility(heartRateViewsVisibility);
        TextView heartRateUnitView = (TextView) findViewById(R.id.stats_body_3_unit);
        if (heartRateUnitView != null) heartRateUnitView.setVisibility(heartRateViewsVisibility);

        super.onResume();

        if (demo) {
            setupScreenToScreenShot();
        }

    }

    private void setupScreenToScreenShot() {
        // Demo setup for screenshots
        if (localService != null && localService.state instanceof StopTrackState) {
            // Fixed example of 3050 metres in 888 seconds, shown through the same helpers the
            // states use.
            float distance = 3050f;
            long time = 888;
            PersonalBestState.showDistance(distance, localService);
            PersonalBestState.showTime(time, localService);
            PersonalBestState.showAveragePace(distance, time, localService);
            ImageView image = (ImageView) findViewById(R.id.image_gps_status);
            image.setImageDrawable(null);

            TextView music_bpm = (TextView) findViewById(R.id.table_layout_music_song_bpm);
            music_bpm.setText("150 bpm");
            TextView music_songname = (TextView) findViewById(R.id.table_layout_music_song_name);
            music_songname.setText("Nephew ft. L.O.C. - Hospital");
            music_songname.setVisibility(View.VISIBLE);

            TextView current_music_bpm = (TextView) findViewById(R.id.table_layout_music_current_bpm_default);
            current_music_bpm.setText("Fit " + "150 bpm");

            TextView pace = (TextView) findViewById(R.id.table_layout_music_pace_label);
            pace.setText("Pace " + "155 bpm");
        }
    }

    private GestureDetector gestureDetectorMusic;
    private GestureDetector gestureDetectorStats;
    View.OnTouchListener gestureListenerMusic;
    View.OnTouchListener gestureListenerStats;

    /**
     * Both detector classes pass flings to swipeMagic, so the music tab and the stats area respond
     * to the same swipes.
     */
    class MusicGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1,
                               MotionEvent e2,
                               float velocityX,
                               float velocityY) {
            return swipeMagic(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // The default SimpleOnGestureListener.onDown returns false, so the touch listener
            // returns false on the down event and the view's own click handling still runs.
            return super.onDown(e);
        }
    }

    class StatsGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1,
                               MotionEvent e2,
                               float velocityX,
                               float velocityY) {
            return swipeMagic(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }
    }

    /**
     * Maps a fling to an action when swipes are enabled. Example: start (100,600), end (150,300)
     * gives dy 300 and dx 50; vertical wins, drift 50 is within 120, upward travel 300 exceeds
     * 200, so with enough speed it runs paceButtonAction.
     */
    private boolean swipeMagic(MotionEvent e1,
                               MotionEvent e2,
                               float velocityX,
                               float velocityY) {
        if (swipeEnabled()) {
            try {
                float diffAbsY = Math.abs(e1.getY() - e2.getY());
                float diffAbsX = Math.abs(e1.getX() - e2.getX());
                if (diffAbsY > diffAbsX) {
                    // A mostly vertical fling with more than 120 pixels of sideways drift is
                    // ignored.
                    if (diffAbsX > SWIPE_MAX_OFF_PATH) {
                        return false; // too much horizontal swipe
                    }
                    // Y decreases upward on screen, so a positive e1 minus e2 means an upward
                    // swipe.
                    if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        Toast.makeText(this, "Up swipe: Pace", Toast.LENGTH_SHORT).show();
                        paceButtonAction();
                        return false;
                    } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        Toast.makeText(this, "Down swipe: Play/next", Toast.LENGTH_SHORT).show();
                        playButtonAction();
                        return false;
                    }
                }
                else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Toast.makeText(this, "Left swipe: Play/next", Toast.LENGTH_SHORT).show();
                    playButtonAction();
                    return false;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // right swipe: no action
                }

            } catch (Exception e) {
            }
        }
        // The result is false on every path, whether or not an action ran.
        return false;

    }

    private boolean swipeEnabled() {
        // Swipes are off unless the "preference_swipe" setting is true. The activity is the context
        // for reading preferences, as the service may not be bound.
        boolean swipe = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                                                                                                   "preference_swipe",
                                                                                                   false);
        return swipe;
    }

    @Override
    public boolean onKeyDown(int keyCode,
                             KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {

        // Clicks do nothing while paused or before the service is bound.
        if (!activityPaused && localService != null) {
            // The regular start and stop buttons and the race button all toggle the same service
            // start or stop.
            if (v.getId() == R.id.start_btn || v.getId() == R.id.stop_btn || v.getId() == R.id.start_stop_btn_race) {
                tracker.trackEvent("Workout", // Category
                                   "Go/Stop", // Action
                                   null, // Label
                                   1); // Value
                localService.toggleStartStop();
            } else if (v.getId() == R.id.warmup_btn) {
                tracker.trackEvent("Workout", "WarmUp", null, 1); // Category,
                                                                   // Action,
                                                                   // Label,
                                                                   // Value
                localService.startWarmUp();
            } else if (v.getId() == R.id.options_btn) {
                tracker.trackEvent("Workout", // Category
                                   "Share", // Action
                                   null, // Label
                                   1); // Value
                showTrackOptions();
            } else if (localService.isInterval() && localService.getCurrentMediaPlayer() == null) {
                Toast.makeText(this, "You selected 'No music' under the interval setup.", Toast.LENGTH_LONG).show();
            } else if (localService.getCurrentSensorlistener() != null
                    && localService.getCurrentSensorlistener().getLastBpm() != -1) {
                switch (v.getId()) {
                    case R.id.table_layout_music_play_bpm:
                        tracker.trackEvent("Workout", // Category
                                           "Play", // Action
                                           "SPM", // Label
                                           localService.getCurrentSensorlistener().getLastBpm()); // Value
                        playButtonAction();
                        break;
                    case R.id.table_layout_music_play_faster:
                        tracker.trackEvent("Workout", // Category
                                           "Pace", // Action
                                           "SPM", // Label
                                           localService.getCurrentSensorlistener().getLastBpm() + 5); // Value
                        paceButtonAction();
                        break;
                    case R.id.table_layout_music_stop:
                        tracker.trackEvent("Workout", // Category
                                           "Stop", // Action
                                           "SPM", // Label
                                           localService.getCurrentSensorlistener().getLastBpm()); // Value
                        stopMusicButtonAction();
                        break;
                    case R.id.table_layout_music_dont_like:
                        tracker.trackEvent("Workout", // Category
                                           "DontLike", // Action
                                           "SPM", // Label
                                           localService.getCurrentSensorlistener().getLastBpm()); // value
                        dontLikeButtonAction();
                        break;
                }
            } else {
                Toast.makeText(this, getString(R.string.no_known_bpm), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Assumes the service has a media player; onClick reaches this only past the interval no-music
     * check.
     */
    private void dontLikeButtonAction() {
        localService.getCurrentMediaPlayer().dontLike();
    }

    private void stopMusicButtonAction() {
        localService.getCurrentMediaPlayer().stop();
    }

    private void paceButtonAction() {
        // Cadence-based selection is switched on and pulse-based selection off before playing.
        // playButtonAction does the opposite.
        attemptsLeft = 3;
        localService.getCurrentMediaPlayer().setCadencePace(true);
        localService.getCurrentMediaPlayer().setPulsePace(false);

        // The budget was just reset, so up to three play attempts are made; the labels are updated
        // afterwards even if every attempt failed.
        playAndUpdateScreen();
        localService.getCurrentMediaPlayer().updateMusicTabLabelsAndSwitchToNewBpm();
    }

    public void playButtonAction() {
        // Play a new song
        attemptsLeft = 3;
        localService.getCurrentMediaPlayer().setCadencePace(false);
        localService.getCurrentMediaPlayer().setPulsePace(true);

        playAndUpdateScreen();
        localService.getCurrentMediaPlayer().updateMusicTabLabelsAndSwitchToNewBpm();
    }

    private void showTrackOptions() {
        // Any id other than the two login dialogs' gives the general track options list.
        onCreateDialog(-1).show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Returns the login dialogs for the two ActivityHistory ids and the track options list for
        // any other id.
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Without a bound service an empty dialog is returned, since track data comes from the
        // service.
        if (localService == null) {
            dialog = builder.create();
        } else {
            // The track is the service's current track at the time the dialog is built.
            final long trackId = localService.locationDbHelper.getCurrentTrackId();
            final ShareTrack noticeSender = new ShareTrack(tis, trackId);

            if (id == ActivityHistory.DIALOG_LOEBERUTE_LOGIN) {
                dialog = noticeSender.loginAndStartAsyncTask(R.string.alert_dialog_text_entry_loeberute);
            } else if (id == ActivityHistory.DIALOG_MAPYOURMOVES_LOGIN) {
                dialog = noticeSender.loginAndStartAsyncTask(R.string.alert_dialog_text_entry_mapyourmoves);
            } else {

                // The order of these entries fixes the item indexes used by the switch below, 0
                // through 6.
                final CharSequence[] items = {
                        getString(R.string.track_option_more_stats),
                        getString(R.string.track_option_playlist),
                        getString(R.string.track_option_music_info),
                        getString(R.string.track_option_share_facebook),
                        getString(R.string.track_option_share),
                        getString(R.string.track_option_email),
                        getString(R.string.track_option_loeberute_and_mapyourmoves) };

                builder.setTitle(getString(R.string.track_options));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int item) {
                        // Track id and sender are read again on each click, so the choice acts on
                        // the current track, not the one present when the dialog was built.
                        final long trackId = localService.locationDbHelper.getCurrentTrackId();
                        final ShareTrack noticeSender = new ShareTrack(tis, trackId);

                        switch (item) {
                            case 1:
                                Intent i = new Intent(getApplicationContext(), Playlist.class);
                                i.putExtra("LocalServiceClass", localService.getClass().getName());
                                startActivity(i);
                                break;
                            case 0:
                                Intent j = new Intent(getApplicationContext(), MoreStats.class);
                                j.putExtra("LocalServiceClass", localService.getClass().getName());
                                startActivity(j);
                                break;
                            case 2:
                                Intent k = new Intent(getApplicationContext(), MusicInfo.class);
                                k.putExtra("LocalServiceClass", localService.getClass().getName());
                                startActivity(k);
                                break;
                            case 3:
                                tracker.trackEvent("Workout", // Category
                                                   "Share", // Action
                                                   "Facebook", // Label
                                                   1); // Value
                                // The share uses the stored distance and duration of the current
                                // track; an empty cursor skips the post.
                                Cursor fetchedTrack = localService.locationDbHelper.fetchTrack(trackId);
                                if (fetchedTrack.moveToFirst()) {
                                    float distance = fetchedTrack.getFloat(fetchedTrack
                                                                                       .getColumnIndex("distance"));
                                    long duration = fetchedTrack.getLong(fetchedTrack
                                                                                     .getColumnIndex("duration"));
                                    noticeSender.postAtFacebook(distance, duration);
                                }
                                // The cursor is closed whether or not a row was found.
                                fetchedTrack.close();
                                break;
                            case 4:
                                tracker.trackEvent("Workout", // Category
                                                   "Share", // Action
                                                   "Facebook/Twitter", // Label
                                                   1); // Value
                                fetchedTrack = localService.locationDbHelper.fetchTrack(trackId);

                                if (fetchedTrack.moveToFirst()) {
                                    float distance = fetchedTrack.getFloat(fetchedTrack
                                                                                       .getColumnIndex("distance"));
                                    long duration = fetchedTrack.getLong(fetchedTrack
                                                                                     .getColumnIndex("duration"));

                                    noticeSender.sendNotits(trackId, distance, duration);
                                }
                                fetchedTrack.close();
                                break;
                            case 5:
                                tracker.trackEvent("Workout", // Category
                                                   "Share", // Action
                                                   "GPX", // Label
                                                   1); // Value
                                noticeSender.saveAndEmailTrack(trackId);
                                break;
                            case 6:

                                tracker.trackEvent("Workout", // Category
                                                   "Share", // Action
                                                   "MapYourMoves/Loeberute", // Label
                                                   1); // Value
                                // Opens the login dialog through onCreateDialog. showDialog would
                                // reuse a dialog built for an earlier track, so it is removed first.
                                removeDialog(ActivityHistory.DIALOG_MAPYOURMOVES_LOGIN);
                                showDialog(ActivityHistory.DIALOG_MAPYOURMOVES_LOGIN);
                                break;
                        }
                    }
                });
                dialog = builder.create();
            }
        }
        return dialog;
    }

    /**
     * Time in milliseconds of the last back press, used for the exit confirmation.
     */
    long lastBackPress = 0;

    @Override
    public void onBackPressed() {
        long backPress = Calendar.getInstance().getTimeInMillis();
        // A second press within 2000 ms exits. Example: last press at 10000, new at 11500 gives
        // 9500 < 10000 so it exits; a press at 12500 gives 10500, not smaller, so only the toast
        // shows.
        if (backPress - 2000 < lastBackPress) {
            lastBackPress = backPress;
            super.onBackPressed();
        } else {
            lastBackPress = backPress;
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onStop() {
        // Ends the analytics session begun in onCreate.
        tracker.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // All three service types are stopped, whichever of them this activity used.
        stopService(new Intent(getApplicationContext(), LocalService.class));
        stopService(new Intent(getApplicationContext(), LocalRaceService.class));
        stopService(new Intent(getApplicationContext(), LocalIntervalService.class));
        super.onDestroy();
    }

    /**
     * Alpha 200 out of 255 leaves these headers and buttons about 78 percent opaque.
     */
    protected void opacityOnBackgrounds() {
        // To make backgrounds partly transparent
        findViewById(R.id.stats_head).getBackground().setAlpha(200);
        findViewById(R.id.music_head).getBackground().setAlpha(200);
        findViewById(R.id.race_head).getBackground().setAlpha(200);
        findViewById(R.id.stop_btn).getBackground().setAlpha(200);
        findViewById(R.id.start_btn).getBackground().setAlpha(200);
        findViewById(R.id.options_btn).getBackground().setAlpha(200);
        findViewById(R.id.warmup_btn).getBackground().setAlpha(200);
    }

    /**
     * Subclasses build their tabs here; onStart calls it right after setting the layout.
     */
    abstract public void SetupTabs();

}
