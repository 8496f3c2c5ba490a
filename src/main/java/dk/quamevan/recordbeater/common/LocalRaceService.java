/*
 * Extends LocalService with a race against earlier tracks saved as personal opponents. The first
 * start command loads the opponent track ids from the "personal_opponents" preferences, prepares
 * four spoken position announcements and runs LocalService's handleCommand. Each accepted GPS fix
 * during a NewTrackState starts FetchOpponentPositions. That task reads each opponent's position
 * at the same elapsed time from the database, extrapolates tracks that ended earlier, subtracts
 * today's distance and sorts the entries. The result updates today's place, plays an announcement
 * when the place changes, and redraws the ActivityRace scoreboard and header; asyncFetchInProgress
 * allows at most one fetch at a time.
 */
package dk.quamevan.recordbeater.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

public class LocalRaceService extends LocalService {
    /**
     * Index i holds preference "opponent_(i+1)_trackid"; opponentTrackNames follows the same
     * order.
     */
    private long[] opponentTrackIds;
    private String[] opponentTrackNames;
    private int numberOfOpponents = 0;
    /**
     * Track id given to today's entry; the scoreboard, header and place logic find today's row by
     * comparing trackId with it.
     */
    private final int currentTrackId = 0;
    /**
     * Today's 1-based place; it starts at 1, so an announcement plays only once the place differs
     * from 1.
     */
    private int currentPosition = 1;

    /**
     * Index is place minus one: the announcement for first place is at index 0, fourth at index 3.
     */
    private MediaPlayer[] mp = new MediaPlayer[4]; 

    private ActivityRace hostRaceActivity = null;
    private boolean raceAlreadyStarted = false;
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (MediaPlayer player : mp) {
            if (player != null)
                player.release();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleRaceCommand(intent);
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleRaceCommand(intent);
        return START_STICKY;
    }

    /**
     * raceAlreadyStarted turns every later start command into a no-op, so opponents and players
     * are loaded once per service instance.
     */
    protected void handleRaceCommand( Intent intent ) {
        if ( !raceAlreadyStarted ) {
            raceAlreadyStarted = true;

            SharedPreferences mPrefs = getSharedPreferences("personal_opponents", 0);

            numberOfOpponents = mPrefs.getInt("number_of_opponents", 0);
            opponentTrackIds = new long[numberOfOpponents];
            for ( int i = 0 ;  i < numberOfOpponents ; i++ ) {
                // A missing key yields track id 0.
                opponentTrackIds[i] = mPrefs.getLong("opponent_" + (i+1) + "_trackid", 0);
            }
            mp[0] = MediaPlayer.create(getApplicationContext(), R.raw.you_have_taken_the_lead);
            mp[1] = MediaPlayer.create(getApplicationContext(), R.raw.you_are_now_no_2);
            mp[2] = MediaPlayer.create(getApplicationContext(), R.raw.you_are_now_no_3);
            mp[3] = MediaPlayer.create(getApplicationContext(), R.raw.you_are_now_no_4);

            handleCommand();
            opponentTrackNames = locationDbHelper.fetchTrackNames(opponentTrackIds); 

            // In StopTrackState, draws the board once with zero time and distance so the opponents
            // show before any fix arrives.
            if ( state instanceof StopTrackState ) {
                DistanceDurationView[] raceViews = prepareViews(0, 0);
                updateScreen(0, raceViews);
            }
        }
    }

    /**
     * raceViews is sorted longest first, so index 0 is the leader. If today leads, the header
     * shows the lead over second place by negating its negative delta; example: second is 120 m
     * behind, distance -120, giving "1: 120m ftw". Otherwise it shows the leader's positive gap
     * over today.
     */
    private void updateRaceHeader(DistanceDurationView[] raceViews) {
        
        if ( hostRaceActivity != null ) {
            TextView header = (TextView)hostRaceActivity.findViewById(R.id.race_top);
            Context context = getApplicationContext();
            
            if ( currentTrackId == raceViews[0].trackId ) { 
                header.setTextColor(Color.argb(255, 255, 221, 68));
                header.setText("1: " + Formatter.getDistanceStr(raceViews[1].distance * -1, context, null) + Formatter.getShortDistanceUnitStr(raceViews[1].distance * -1, context, null) + " ftw");

            } else {
                header.setTextColor(Color.argb(255, 238, 238, 238));
                header.setText(""+currentPosition + ": " + Formatter.getDistanceStr(raceViews[0].distance, context, null) +  Formatter.getShortDistanceUnitStr(raceViews[0].distance, context, null) + " up");
            }
        }
    }
    
    /**
     * Rows follow the sorted raceViews order; the third and fourth rows are looked up only when
     * there are enough opponents to fill them.
     */
    private void updateScoreboard(float accLength, DistanceDurationView[] raceViews) {
        if ( hostRaceActivity != null ) {

            Context context = getApplicationContext();
            TextView[] places = new TextView[numberOfOpponents + 1];
            TextView[] labels = new TextView[numberOfOpponents + 1];
            TextView[] units = new TextView[numberOfOpponents + 1];

            places[0] = (TextView)hostRaceActivity.findViewById(R.id.race1_value);
            labels[0] = (TextView)hostRaceActivity.findViewById(R.id.race1_label);
            units[0] = (TextView)hostRaceActivity.findViewById(R.id.race1_unit);

            places[1] = (TextView)hostRaceActivity.findViewById(R.id.race2_value);
            labels[1] = (TextView)hostRaceActivity.findViewById(R.id.race2_label);
            units[1] = (TextView)hostRaceActivity.findViewById(R.id.race2_unit);
            if ( numberOfOpponents > 1 ) {
                places[2] = (TextView)hostRaceActivity.findViewById(R.id.race3_value);
                labels[2] = (TextView)hostRaceActivity.findViewById(R.id.race3_label);
                units[2] = (TextView)hostRaceActivity.findViewById(R.id.race3_unit);
            }
            if ( numberOfOpponents > 2 ) {
                places[3] = (TextView)hostRaceActivity.findViewById(R.id.race4_value);
                labels[3] = (TextView)hostRaceActivity.findViewById(R.id.race4_label);
                units[3] = (TextView)hostRaceActivity.findViewById(R.id.race4_unit);
            }

            for( int i = 0 ; i < numberOfOpponents + 1; i++ ) {
                if ( raceViews[i].trackId == currentTrackId ) {
                    // Today's row shows the total distance covered, since its delta is always 0.
                    places[i].setText( Formatter.getDistanceStr(accLength, context, null)
                            + Formatter.getShortDistanceUnitStr(accLength, context, null));
                    labels[i].setText(raceViews[i].name);
                    units[i].setText("total distance");
                } else {
                    String fortegn;
                    String unit;
                    // A delta of exactly 0 counts as behind and is shown with "-".
                    if ( raceViews[i].distance > 0 ) {
                        fortegn = "+";
                        unit = "ahead";
                    } else {
                        fortegn = "-";
                        unit = "behind";
                    }
                    float absDistance = Math.abs(raceViews[i].distance);
                    places[i].setText(fortegn
                            + Formatter.getDistanceStr(absDistance, context, null)
                            + Formatter.getShortDistanceUnitStr(absDistance, context, null));
                    labels[i].setText(raceViews[i].name);
                    units[i].setText(unit);
                }
            }
        }
    }
    
    private void sortRaceViews(DistanceDurationView[] raceViews) {
        // Longest distance first
        Arrays.sort(raceViews, new Comparator<DistanceDurationView>() {
            @Override
            public int compare( DistanceDurationView views1, DistanceDurationView views2 ) {
                return (views1.distance < views2.distance ? 1 : (views1.distance == views2.distance ? 0 : -1));
            }
        });
    }

    /**
     * accTime is the elapsed time today, compared with durations. accDistance is the distance
     * covered today.
     */
    private DistanceDurationView[] makeRaceViews(long accTime, float accDistance, DistanceDurationView[] opponentViews) {
        // Rewrites opponentViews in place as deltas against today; example: opponent at 800 and
        // today at 750 gives +50, ahead.
        makeDeltaViews(accDistance, opponentViews);
        DistanceDurationView[] raceViews = new DistanceDurationView[numberOfOpponents + 1];
        // Today sits at index 0 with delta 0 until sortRaceViews moves it.
        addTodayTrack(accTime, raceViews);
        for ( int i = 1 ; i <= numberOfOpponents ; i++ ) {
            raceViews[i] = opponentViews[i-1];
        }
        return raceViews;
    }

    private void addTodayTrack(long accTime, DistanceDurationView[] raceViews) {
        raceViews[0] = new DistanceDurationView(currentTrackId, 0, accTime, "today");
    }

    private void makeDeltaViews(float accDistance, DistanceDurationView[] opponentViews) {
        for(int i = 0 ; i < numberOfOpponents ; i++ ) {
            // Names are taken by the same index as opponentTrackIds, so they stay matched only
            // while the database returns positions in that order.
            opponentViews[i] = new DistanceDurationView(opponentViews[i].trackId, opponentViews[i].distance - accDistance, opponentViews[i].duration, opponentTrackNames[i]);
        }
    }
    
    private void updateScreen(float accLength, DistanceDurationView[] raceViews) {
        updateScoreboard(accLength, raceViews);
        updateRaceHeader(raceViews);
    }

    boolean asyncFetchInProgress = false;

    @Override
    public void onLocationChanged(Location location) {
        
        // Only GPS fixes with an accuracy of MIN_GPS_ACCURACY or better are handled. The superclass never sees
        // the others.
        if (location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER) && !(location.getAccuracy() > MIN_GPS_ACCURACY)) {
            super.onLocationChanged(location);

            // Fixes that arrive while a fetch runs start no new fetch and are not queued.
            if (state instanceof NewTrackState && !asyncFetchInProgress) {
                FetchOpponentPositions fetcher = new FetchOpponentPositions();
                fetcher.execute();
            }
        }
        
    }
    
    class FetchOpponentPositions extends AsyncTask<Void, Void, DistanceDurationView[]>{
        long accTime = 0;
        float accLength = 0;
        @Override
        protected void onPreExecute() {
            asyncFetchInProgress = true;
            super.onPreExecute();
            // The cast holds because onLocationChanged checks for NewTrackState, and execute runs
            // onPreExecute right away on the calling thread; the snapshot gives the background
            // work fixed values.
            NewTrackState newTrackState = (NewTrackState)state;
            accTime = newTrackState.getAccTime();
            accLength = newTrackState.getAccLength();
        }

        @Override
        protected DistanceDurationView[] doInBackground(Void... params) {
            // The database reads and sorting run on the worker thread; the screen is updated
            // afterwards in onPostExecute.
            DistanceDurationView[] raceViews = prepareViews(accTime, accLength);
            return raceViews;
        }

        @Override
        protected void onPostExecute(DistanceDurationView[] raceViews) {
            super.onPostExecute(raceViews);
            // The place is updated before the screen, which does not use currentPosition.
            updatePlaceAndPlayStatus(raceViews);
            updateScreen(accLength, raceViews);
            asyncFetchInProgress = false;
        }
    }

    private DistanceDurationView[] fetchOpponentDistancesFromDb(long accTime) {
        DistanceDurationView[] opponentViews = locationDbHelper.fetchLastKnownOpponentPositions(opponentTrackIds, accTime);
        return opponentViews;
    }
    
    private DistanceDurationView[] prepareViews(long accTime, float accDistance) {
        DistanceDurationView[] opponentViews = fetchOpponentDistancesFromDb(accTime);
        opponentViews = extrapolateOpponentViews(opponentViews, accTime);
        DistanceDurationView[] raceViews = makeRaceViews(accTime,
                accDistance, opponentViews);
        sortRaceViews(raceViews);
        return raceViews;
    }

    /**
     * Example: an opponent track that ended at duration 1000 with distance 2000, checked at
     * accTime 1500, gets extraTime 500 at 2 per time unit, giving 3000 over 1500. A duration of 0
     * skips extrapolation and avoids dividing by zero.
     */
    private DistanceDurationView[] extrapolateOpponentViews(DistanceDurationView[] opponentViews, long accTime) {
        DistanceDurationView[] res = new DistanceDurationView[numberOfOpponents];
        for (int i = 0 ; i<numberOfOpponents; i++ ) {
            long trackId = opponentViews[i].trackId;
            float distance = opponentViews[i].distance;
            long duration = opponentViews[i].duration;
            String name = opponentViews[i].name;
            long extraTime = 0;
            float extraDistance = 0;
            // Opponent tracks that ended earlier continue at their average speed
            if ( duration < accTime && duration != 0 ) {
                extraTime = accTime - duration;
                extraDistance = extraTime * (distance / duration);
            }
            res[i] = new DistanceDurationView(trackId, distance + extraDistance, duration + extraTime, name);
        }

        return res;
    }

    /**
     * Plays the announcement when today's track changes position.
     * @param raceViews
     */
    private void updatePlaceAndPlayStatus(DistanceDurationView[] raceViews) {
        // i is the 1-based place; example: today at sorted index 1 is in place 2, so when the
        // place changes, mp[1] plays.
        for (int i = 1 ; i<= numberOfOpponents + 1; i++ ) {
            if ( raceViews[i-1].trackId == currentTrackId ) { 
                if ( (currentPosition != i ) ) {
                    mp[i-1].start();
                }
                currentPosition = i;
            }
        }
    }

    /**
     * Gives in-process clients the service instance.
     */
    public class LocalRaceBinder extends Binder {
        LocalRaceService getService() {
            return LocalRaceService.this;
        }
    }

    public void setHostRaceActivity(ActivityRace race) {
        hostRaceActivity = race;
    }

}
