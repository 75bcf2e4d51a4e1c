/*
 * Shows one stored GPX track on a Google map and lets the user hide sections, hide waypoints far
 * from the kept sections, open the file in another app, or delete it. onCreate wires the buttons
 * and asks for the map; onMapReady and the permission result both lead to ContinueMapReady, which
 * applies the map style and calls startGPXaction to load the TracksDB row named in the intent.
 * parsegpx parses the file on a background thread and hands the result to LoadTracks and
 * LoadWaypoints on the UI thread, which draw polylines, markers and a checkbox table. The lists
 * PolyLines, TrackSizes, TracksToRemove, GPX_Markers and WaypointToRemove are shared by index
 * between the checkboxes, the polyline dialog, waypoint cleanup and export, so index i means track
 * i or marker i throughout. Hardware keys and a keypress broadcast both end in keyActions.
 */
package com.melreria.tet.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.button.MaterialButton;
import com.melreria.tet.LovelyDialog.LovelyChoiceDialog;
import com.melreria.tet.LovelyDialog.LovelyProgressDialog;
import com.melreria.tet.LovelyDialog.LovelyStandardDialog;
import com.melreria.tet.R;
import com.melreria.tet.gpxparser.GPXParser;
import com.melreria.tet.gpxparser.domain.Gpx;
import com.melreria.tet.gpxparser.domain.Track;
import com.melreria.tet.gpxparser.domain.TrackPoint;
import com.melreria.tet.gpxparser.domain.TrackSegment;
import com.melreria.tet.gpxparser.domain.WayPoint;
import com.melreria.tet.litepal.LitePal;
import com.melreria.tet.models.TracksDB;
import com.melreria.tet.utilities.GPXTools;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.joda.time.DateTime;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) in onCreate delivers the map to
 * onMapReady once it is ready.
 */
@SuppressWarnings("ConstantConditions")
public class Tracks_View extends AppCompatActivity implements OnMapReadyCallback {


    //ActiveTrack Model for the Track parameters from db
    private TracksDB ActiveTrack = null;

    //Initial Size to Calc per track size
    double TotalTrackSize = 0;

    /**
     * True while the title bar and button bar are GONE; the full-screen button flips it and the
     * two visibilities together.
     */
    boolean FullScreen = false;
    /**
     * Starts true to match the INVISIBLE state that onCreate gives the track list box, so the
     * first press of the list button shows it.
     */
    boolean TrackListHide = true;

    /**
     * Position in the six-colour cycle used by LoadTracks; parsegpx sets it back to 0 before each
     * load, so the first section is drawn blue.
     */
    int ColorCounter = 0;

    //Google Map Addon
    private GoogleMap mMap;

    //Map Style - Controls
    private int selectedmap = 0;
    /**
     * The array order is the meaning of selectedmap: 0 Roads maps to MAP_TYPE_NORMAL, 1 Satellite,
     * 2 Terrain and 3 Hybrid, as both switch statements expect.
     */
    private static final String[] MAP_TYPE_ITEMS = {"Roads", "Satellite", "Terrain", "Hybrid"};

    //Buttons
    private MaterialButton OpenTrack;
    private ImageView FullScreenButton;
    private ImageView TracksBoxShow;
    /**
     * Runs CleanWaypoints, which can also be started from the prompt shown after a section is
     * hidden through the polyline dialog.
     */
    private MaterialButton Clean_WayPoints;
    /**
     * Besides its own click, keyActions triggers this button with callOnClick for Enter and media
     * play-pause.
     */
    private ImageView CenterLocation;
    private ImageView Map_Type;

    //UI Elements
    private TextView Title;
    private TextView Subtitle;
    /**
     * Shows the visible length as "km / mi"; LoadTracks writes the first value and ReCalcSize
     * rewrites it whenever a section is hidden or shown.
     */
    private TextView Track_Stats;

    //Top and Bottom Buttons Hide Reference
    private ConstraintLayout Top_View;
    /**
     * Hidden and shown together with Top_View by the full-screen button.
     */
    private ConstraintLayout Bottom_View;

    //GPX Parser Classes
    private Gpx parsedGpx;
    /**
     * Assigned from parsedGpx on the UI thread; track i here is drawn as PolyLines i, sized in
     * TrackSizes i and controlled by the checkbox whose id is i.
     */
    private List<Track> tracks;
    /**
     * Also read by CleanWaypoints and OpenEditedTrack with the same index as GPX_Markers.
     */
    private List<WayPoint> waypoints;

    //Holder Classes
    private List<Polyline> PolyLines;
    /**
     * Holds one line per track in track order, because LoadTracks adds exactly one polyline in
     * every colour branch.
     */
    private List<Marker> GPX_Markers;
    /**
     * Distance of each track, indexed like tracks; ReCalcSize adds or subtracts one entry from the
     * running total.
     */
    private List<Double> TrackSizes;
    /**
     * Indexes of sections the user has hidden; a non-empty list makes the Open button export an
     * edited copy instead of the stored file.
     */
    private List<Integer> TracksToRemove;
    /**
     * Marker indexes hidden by the most recent CleanWaypoints run; stays null until that runs,
     * which OpenEditedTrack takes to mean every waypoint is kept.
     */
    private List<Integer> WaypointToRemove;

    //local Containers
    private CardView TracksListBox;
    /**
     * Container for the sections table; checkboxes inside it are found again by findViewById with
     * the track index as id.
     */
    private LinearLayout Track_Manager;

    //Dialogs
    private LovelyProgressDialog LoadingTrackProgress;
    /**
     * Shown while CleanWaypoints measures distances on its background thread and dismissed from
     * the posted UI step.
     */
    private LovelyProgressDialog CleanWaypointsProgress;

    //Remote Listener
    private BroadcastReceiver remoteListener;

    //Export Track Variables
    static String xmlHeader = "<?xml version='1.0' encoding='Utf-8' standalone='yes' ?>\n";
    /**
     * Root element of a GPX 1.1 document, written right after xmlHeader; gpxend closes it as the
     * last thing OpenEditedTrack writes.
     */
    static String gpxTrackHeader = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"TET Trans Euro Trail\">\n";
    static String gpxend = "</gpx>";
    /**
     * Opened in append mode on the edited file inside the export thread and closed on both the
     * success and the failure path.
     */
    private BufferedWriter gpxLogWriter;

    /**
     * Sets up views and click handlers, restores the map style and requests the map; nothing is
     * drawn until the map arrives in onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before LitePal.find in startGPXaction and before any TracksDB save.
        LitePal.initialize(this);
        setContentView(R.layout.tracks_view);

        //Initiate Title Views
        Title = findViewById(R.id.tracks_title_text);
        Subtitle = findViewById(R.id.tracks_subtitle);
        MaterialButton DeleteTrack = findViewById(R.id.deletetrack_button_text);
        OpenTrack = findViewById(R.id.open_button_text);
        FullScreenButton = findViewById(R.id.FullScreenButton);
        Top_View = findViewById(R.id.tracks_title);
        Bottom_View = findViewById(R.id.track_buttons);
        TracksListBox = findViewById(R.id.tracks_list);
        TracksBoxShow = findViewById(R.id.TracksBoxShow);
        Clean_WayPoints = findViewById(R.id.Clean_WayPoints_text);

        //Ensure Box is hidden upon launch
        TracksListBox.setVisibility(View.INVISIBLE);
        Track_Stats = findViewById(R.id.track_stats);
        Map_Type = findViewById(R.id.MapTypeButton);
        Track_Manager = findViewById(R.id.Track_Manager);

        //Initialize Holder
        GPX_Markers = new ArrayList<>();


        //Delete Button Functionality
        DeleteTrack.setOnClickListener(view -> DeleteTrack());

        //Open Button Functionality
        OpenTrack.setOnClickListener(view -> OpenTrack(ActiveTrack.getLocalPath(),false));

        //Change Map Type Button Functionality
        Map_Type.setOnClickListener(view -> {
            // Plays a short zoom-out and zoom-in pulse of 100 ms on the button; the real action is
            // posted 150 ms later so that it runs after the pulse.
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(Map_Type);
            YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(Map_Type);
            new Handler().postDelayed(this::MapTypeDialog,150);
        });

        //Making the closed group buttons True Fullscreen
        FullScreenButton.setOnClickListener(view -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(FullScreenButton);
            YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(FullScreenButton);
            new Handler().postDelayed(() -> {
                // Toggles the two bars between GONE and VISIBLE; GONE lets the map take the freed
                // space rather than leaving blank areas.
                if (!FullScreen) {
                    Top_View.setVisibility(View.GONE);
                    Bottom_View.setVisibility(View.GONE);
                    FullScreen = true;
                } else {
                    Top_View.setVisibility(View.VISIBLE);
                    Bottom_View.setVisibility(View.VISIBLE);
                    FullScreen = false;
                }
            },150);
        });

        //Show List of Tracks
        TracksBoxShow.setOnClickListener(view -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(TracksBoxShow);
            YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(TracksBoxShow);
            new Handler().postDelayed(() -> {
                // INVISIBLE rather than GONE keeps the box's place in the layout while hiding it.
                if (!TrackListHide) {
                    TracksListBox.setVisibility(View.INVISIBLE);
                    TrackListHide = true;
                } else {
                    TracksListBox.setVisibility(View.VISIBLE);
                    TrackListHide = false;
                }
            },150);
        });

        //Clean Waypoints Button
        Clean_WayPoints.setOnClickListener(view -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(Clean_WayPoints);
            YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(Clean_WayPoints);
            new Handler().postDelayed(this::CleanWaypoints,150);
        });

        //Center Location Button
        CenterLocation = findViewById(R.id.CenterLocation);
        // Animates to the current position at zoom 16, using the my-location layer's last fix.
        CenterLocation.setOnClickListener(view -> {
            // Fine or coarse location must be granted before the my-location layer is used.
            if (ActivityCompat.checkSelfPermission(Tracks_View.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(Tracks_View.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
                try {
                    // getMyLocation has no value before the layer gets a fix, so reading its
                    // coordinates throws; the catch leaves the camera where it is in that case.
                    @SuppressLint("MissingPermission") LatLng myLoc = new LatLng(mMap.getMyLocation().getLatitude(),mMap.getMyLocation().getLongitude());
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLoc,16));
                } catch (Exception e) {
                    //Location not available yet
                }
            }
        });

        // Read before getMapAsync so that ContinueMapReady applies the style that was saved under
        // "MapStyle" before recreation.
        if (savedInstanceState != null) {selectedmap = savedInstanceState.getInt("MapStyle",0);}

        //Must Add Google Maps API Layer
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map is delivered asynchronously on the main thread to onMapReady.
        mapFragment.getMapAsync(this);

        //Give focus to the Center Location Button
        CenterLocation.requestFocus();
    }

    @Override
    public void onResume(){
        super.onResume();
        // A new receiver is built on every resume and unregistered in onPause, so key broadcasts
        // are only handled while the activity is in front.
        remoteListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("com.thorkracing.wireddevices.keypress")) {
                        if (intent.hasExtra("down")) {
                            // The "down" extra carries a key code as decimal text, for example
                            // "19", which parses to KeyEvent.KEYCODE_DPAD_UP and scrolls the map
                            // up; text that does not parse is logged and ignored.
                            String down = intent.getStringExtra("down");
                            if (down != null) {
                                try {
                                    keyActions(Integer.parseInt(down));
                                } catch (NumberFormatException e) {
                                    Log.v("TET","Invalid Adv Ctrl key code: "+e);
                                }
                            }
                        }
                    }
                }
            }
        };

        // From API 33 the flag form of registerReceiver is used, and RECEIVER_EXPORTED lets
        // broadcasts sent by other apps reach this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(remoteListener, new IntentFilter("com.thorkracing.wireddevices.keypress"), Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(remoteListener, new IntentFilter("com.thorkracing.wireddevices.keypress"));
        }
    }

    @Override
    protected void onPause(){
        // Undoes the registration made in onResume; a failure to unregister is logged instead of
        // stopping the pause.
        if (remoteListener != null){
            try {
                this.unregisterReceiver(remoteListener);
            }catch (Exception e){
                Log.v("TET","Failed to Unregister Adv Ctrl Receiver: "+e);
            }
        }
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept before the permission check because onRequestPermissionsResult needs mMap to
        // continue setup.
        mMap = googleMap;
        // Only fine location is requested, and ContinueMapReady needs fine or coarse before it sets
        // anything up.
        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // Request code 1 is the value onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            ContinueMapReady();
        }
    }

    /**
     * Common continuation of onMapReady and the permission result: turns on the location layer and
     * controls, applies selectedmap and starts loading the track. With neither location permission
     * it does nothing.
     */
    private void ContinueMapReady(){
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.getUiSettings().setAllGesturesEnabled(true);

            // Values follow MAP_TYPE_ITEMS; any value outside 0 to 3 leaves the map type
            // unchanged.
            switch (selectedmap){
                case 1:{
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }break;
                case 2:{
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }break;
                case 3:{
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }break;
                case 0:{
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }break;
            }

            //Start To ReAdd The New GPX Tracks to Map
            startGPXaction();

        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request made in onMapReady uses code 1.
        if (requestCode == 1){
            // Received permission result for location permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Location permission has been granted, the map can be set up
                if (mMap != null){
                    // The result can come before the map; in that case onMapReady finds the
                    // permission already granted and calls ContinueMapReady itself.
                    ContinueMapReady();
                }
            } else {
                // The fine request can be refused while coarse is held, for example when the user
                // allows only approximate location; then setup continues, and only with neither
                // permission does the dialog close the activity.
                if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
                    new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                            .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                            .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                            .setIcon(R.drawable.ic_tet_logo_black_white)
                            .setTitle(getResources().getString(R.string.no_permissions_title))
                            .setMessage(getResources().getString(R.string.no_permissions_message))
                            .setPositiveButton(getResources().getString(R.string.ok), view -> finish())
                            .setCancelable(false)
                            .show();
                }else{
                    ContinueMapReady();
                }
            }
        }
    }

    /**
     * Loads the track only when the intent carries the key "TET_VIEW_TRACK" and a database id; any
     * other intent leaves the map empty.
     */
    public void startGPXaction(){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String key = extras.getString("key");
            if (key != null && key.equals("TET_VIEW_TRACK")) {
                // LitePal.find gives null when no row has that id, which skips the rest.
                ActiveTrack = LitePal.find(TracksDB.class, extras.getLong("id"));
                if (ActiveTrack != null){
                    String Country = ActiveTrack.getCountry();
                    String GPX_File = ActiveTrack.getLocalPath();
                    // Locale.UK fixes the yyyy-MM-dd pattern to ASCII digits whatever the device
                    // language.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);

                    // With an update date, the subtitle is the last-updated label, the date, then
                    // the linesman name with the email in brackets; without one, only the linesman
                    // line is shown.
                    if (ActiveTrack.getLocalGPXUpdateDate() != null) {
                        String Date = simpleDateFormat.format(ActiveTrack.getLocalGPXUpdateDate());

                        String LineMan = ActiveTrack.getLinesmanName();
                        String LineManEmail = ActiveTrack.getLinesmanEmail();

                        Title.setText(Country);
                        String Message = getResources().getString(R.string.track_last_updated)+" " + Date + "\n" + LineMan + " (" + LineManEmail +")\n";
                        Subtitle.setText(Message);
                    }else{
                        String LineMan = ActiveTrack.getLinesmanName();
                        String LineManEmail = ActiveTrack.getLinesmanEmail();
                        Title.setText(Country);
                        String Message = LineMan + " (" + LineManEmail +")\n";
                        Subtitle.setText(Message);
                    }

                    //First Check if the File exists at this Path
                    File GPXFile = new File(GPX_File);
                    // A missing file is not parsed; the row is marked unsubscribed and saved, and
                    // the error dialog closes the activity.
                    if (GPXFile.exists()){
                        parsegpx(GPX_File);
                    }else{
                        //Disable current status and report error.
                        ActiveTrack.setSubscribed(false);
                        // Saving the unsubscribed state persists the change before the activity
                        // goes away.
                        ActiveTrack.save();
                        TrackErrorOpening();
                    }
                }
            }
        }
    }

    /**
     * Error dialog whose OK finishes the activity; used for a missing file, a failed parse, a file
     * with no tracks and a drawing failure.
     */
    private void TrackErrorOpening(){
        new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setTitle(getResources().getString(R.string.gpx_parse_error_title))
                .setMessage(getResources().getString(R.string.gpx_parse_error_message))
                .setPositiveButton(getResources().getString(R.string.ok), view -> finish())
                .show();
    }

    /**
     * Shows a non-cancelable progress dialog, parses the file on a new thread, then moves to the
     * UI thread to check the result and draw it.
     */
    public void parsegpx(String GPX_File) {
        LoadingTrackProgress = new LovelyProgressDialog(this)
                .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.gpx_open_dialog));

        LoadingTrackProgress.show();

        // The Handler binds to the calling thread's looper, which is the main thread here, so the
        // posted block can touch views and the map.
        final Handler handler = new Handler();

        Thread thread = new Thread(() -> {
            // Resetting the colour cycle makes a reload draw the same colours in the same order.
            ColorCounter = 0;
            //Clear Gpx Tracks and Waypoints When looping through multiple tracks
            if (tracks != null){
                if (tracks.size() > 0){
                    // Emptying the old lists before the new parse means a failed parse leaves no
                    // stale sections behind.
                    tracks.clear();
                }
            }

            if (waypoints != null){
                if (waypoints.size() > 0){
                    waypoints.clear();
                }
            }


            GPXParser parser = new GPXParser();
            // Cleared first so that any IO or XML error caught below shows up as null in the
            // posted step.
            parsedGpx = null;
            try {
                FileInputStream in = new FileInputStream(GPX_File);
                parsedGpx = parser.parse(new DataInputStream(new BufferedInputStream(in)));
            } catch (IOException | XmlPullParserException e) {
                Log.v("TET",e.toString());
                e.printStackTrace();
            }
            // Everything after parsing runs on the UI thread because it changes views and the map.
            handler.post(() -> {
                if (parsedGpx == null){
                    // Error handling if the gpx file parser has no data
                    TrackErrorOpening();
                }else{
                    //Get Tracks
                    tracks = parsedGpx.getTracks();

                    //Get Waypoints
                    waypoints = parsedGpx.getWayPoints();

                    // A file with waypoints but no tracks counts as an error and nothing is drawn.
                    if (tracks.size() == 0){
                        TrackErrorOpening();
                    }else{
                        LoadTracks();
                    }
                }

            });
        });
        thread.start();
    }

    /**
     * Draws every track and builds its checkbox row, totals the lengths, frames the camera on all
     * points and installs the polyline click dialog, then adds the waypoints. Any exception while
     * drawing shows the error dialog and skips the waypoints.
     */
    private void LoadTracks(){
        // Clears polylines and markers from an earlier load so that only this file is drawn.
        mMap.clear();
        if (tracks != null){
            if (tracks.size() > 0){
                try {
                    // Fresh lists so that indexes start at 0 for this file's tracks.
                    PolyLines = new ArrayList<>();
                    TracksToRemove = new ArrayList<>();
                    TrackSizes = new ArrayList<>();

                    // The local total shadows the field until it is copied over after the loop.
                    double TotalTrackSize = 0;

                    // Removes a table from a previous load before a new one is added.
                    Track_Manager.removeAllViews();

                    TableLayout tblLayout = new TableLayout(getApplicationContext());
                    tblLayout.setStretchAllColumns(true);


                    //Row Display Title
                    TableRow[] rows = new TableRow[ tracks.size() + 1 ];
                    // Row 0 is the header, so track i goes into rows[i+1]; the array has one more
                    // slot than there are tracks.
                    rows[0] = new TableRow(getApplicationContext());
                    rows[0].setGravity(Gravity.CENTER);

                    TextView TblTitle1 = new TextView(getApplicationContext());
                    TblTitle1.setGravity(Gravity.START);

                    TblTitle1.setText(getResources().getString(R.string.filter));
                    TblTitle1.setPadding(5,5,5,5);
                    TblTitle1.setTypeface(null, Typeface.BOLD);
                    //noinspection deprecation
                    TblTitle1.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);

                    TextView TblTitle2 = new TextView(getApplicationContext());
                    TblTitle2.setGravity(Gravity.START);
                    TblTitle2.setText(getResources().getString(R.string.track_section));
                    TblTitle2.setPadding(5,5,5,5);
                    TblTitle2.setTypeface(null, Typeface.BOLD);
                    //noinspection deprecation
                    TblTitle2.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);



                    rows[0].addView(TblTitle1);
                    rows[0].addView(TblTitle2);
                    tblLayout.addView(rows[0]);

                    // Each extreme keeps the whole point, not only the coordinate, because the
                    // bounds builder below needs full LatLng values.
                    LatLng WestLocation = new LatLng(0,0);
                    LatLng EastLocation = new LatLng(0,0);
                    LatLng SouthLocation = new LatLng(0,0);
                    LatLng NorthLocation = new LatLng(0,0);

                    // A value of 0 marks an extreme not yet set, so the first point seeds all four
                    // and later points replace them only when they lie further out.
                    double MostLeftLongitude = 0;
                    double MostRightLongitude = 0;
                    double MostTopLatitude = 0;
                    double MostBottomLatitude = 0;



                    // One pass per track builds its table row, its polyline, its length and its
                    // share of the bounds.
                    for (int i = 0; i < tracks.size(); i++) {
                        rows[i+1] = new TableRow(getApplicationContext());
                        rows[i+1].setGravity(Gravity.CENTER);

                        CheckBox cb = new CheckBox(getApplicationContext());
                        cb.setGravity(Gravity.START);
                        cb.setChecked(true);
                        // The id equals the track index, which is how the listeners and the
                        // polyline dialog find both the checkbox and PolyLines entry for a
                        // section.
                        cb.setId(i);

                        //noinspection SuspiciousNameCombination
                        cb.setOnClickListener((View v) -> {
                            // Unchecking hides the line, records the index for export and cleanup,
                            // and subtracts the section length from the shown total.
                            if (!cb.isChecked()){
                                PolyLines.get(cb.getId()).setVisible(false);
                                TracksToRemove.add(cb.getId());
                                //Track Size Calc
                                ReCalcSize(true,cb.getId());
                            }else{
                                //Remove From Removal List
                                if (TracksToRemove.contains(cb.getId())){
                                    //findIndex
                                    for (int k = 0; k < TracksToRemove.size(); k++) {
                                        // Drops entries equal to this section's index so that the
                                        // export includes it again.
                                        if (TracksToRemove.get(k) == cb.getId()){
                                            TracksToRemove.remove(k);
                                        }
                                    }
                                }
                                // Rechecking shows the line and adds its length back to the total.
                                PolyLines.get(cb.getId()).setVisible(true);
                                //Track Size Calc
                                ReCalcSize(false,cb.getId());
                            }
                        });

                        cb.setPadding(5,5,5,5);

                        TextView label = new TextView(getApplicationContext());
                        label.setGravity(Gravity.START);
                        //noinspection deprecation
                        label.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);

                        // Sections are numbered from 1 for the user, so track index 0 is labelled
                        // "Section 1".
                        label.setText(getResources().getString(R.string.section)+" "+(i+1));
                        label.setPadding(5,5,5, 5);

                        //noinspection SuspiciousNameCombination
                        label.setOnClickListener((View v) -> moveToBounds(PolyLines.get(cb.getId())));

                        // Column order matches the header: checkbox under the filter title, label
                        // under the section title.
                        rows[i+1].addView(cb);
                        rows[i+1].addView(label);

                        tblLayout.addView(rows[i+1]);

                        //Convert Tracks to LatLng Points
                        Track track = tracks.get(i);

                        // prevLat and prevLng carry across every segment of the same track, so the
                        // step from one segment's last point to the next segment's first point is
                        // summed too.
                        double prevLat = 0;
                        double prevLng = 0;
                        double finalDist = 0;

                        List<LatLng> points = new ArrayList<>();
                        List<TrackSegment> segments = track.getTrackSegments();
                        // Every point of every segment goes into a single points list, so one
                        // polyline joins all segments of the track.
                        for (int j = 0; j < segments.size(); j++) {
                            List<TrackPoint> trackPoints = segments.get(j).getTrackPoints();
                            for (TrackPoint point : trackPoints) {
                                //Calculate Most Left Longitude
                                if (MostLeftLongitude == 0){
                                    // The seeding point fixes the west extreme until a point with
                                    // a smaller longitude is seen.
                                    MostLeftLongitude = point.getLongitude();
                                    // Only the four extreme points, west, east, north and
                                    // south, are needed to size the camera bounds.
                                    WestLocation = new LatLng(point.getLatitude(),point.getLongitude());
                                }else{
                                    if (point.getLongitude() < MostLeftLongitude){
                                        MostLeftLongitude = point.getLongitude();
                                        WestLocation = new LatLng(point.getLatitude(),point.getLongitude());
                                    }
                                }

                                //Calculate Most Right Longitude
                                if (MostRightLongitude == 0){
                                    MostRightLongitude = point.getLongitude();
                                    EastLocation = new LatLng(point.getLatitude(),point.getLongitude());
                                }else{
                                    if (point.getLongitude() > MostRightLongitude){
                                        MostRightLongitude = point.getLongitude();
                                        EastLocation = new LatLng(point.getLatitude(),point.getLongitude());
                                    }
                                }

                                //Calculate Most Top Latitude
                                if (MostTopLatitude == 0){
                                    MostTopLatitude = point.getLatitude();
                                    NorthLocation = new LatLng(point.getLatitude(),point.getLongitude());
                                }else{
                                    if (point.getLatitude() > MostTopLatitude){
                                        MostTopLatitude = point.getLatitude();
                                        NorthLocation = new LatLng(point.getLatitude(),point.getLongitude());

                                    }
                                }

                                //Calculate Most Bottom Latitude
                                if (MostBottomLatitude == 0){
                                    MostBottomLatitude = point.getLatitude();
                                    SouthLocation = new LatLng(point.getLatitude(),point.getLongitude());
                                }else{
                                    if (point.getLatitude() < MostBottomLatitude){
                                        MostBottomLatitude = point.getLatitude();
                                        SouthLocation = new LatLng(point.getLatitude(),point.getLongitude());

                                    }
                                }



                                //Calculate Full Track Size
                                if (!(finalDist == 0 && prevLat == 0 && prevLng == 0)){
                                    // Reached from the second point on, since the first point
                                    // still has zero totals and coordinates; for points A, B and C
                                    // the result is distance(A,B) plus distance(B,C).
                                    if (finalDist == 0){
                                        finalDist = GPXTools.distance(prevLat,prevLng,point.getLatitude(),point.getLongitude());
                                    }else{
                                        finalDist = finalDist + GPXTools.distance(prevLat,prevLng,point.getLatitude(),point.getLongitude());
                                    }
                                }

                                // Saved after the distance step so the next point measures from
                                // this one.
                                prevLat = point.getLatitude();
                                prevLng = point.getLongitude();

                                //Add the Points
                                points.add(new LatLng(point.getLatitude(), point.getLongitude()));
                            }
                        }

                        // Tracks are coloured in turn blue, green, magenta, black, cyan and red;
                        // the seventh track starts again at blue.
                        if (ColorCounter == 0){
                            PolylineOptions lineOptions = new PolylineOptions()
                                    .width(12)
                                    .color(Color.BLUE)
                                    .geodesic(true);
                            lineOptions.addAll(points);
                            Polyline Track = mMap.addPolyline(lineOptions);
                            // Clickable lines are needed for the polyline click listener set
                            // further down to fire.
                            Track.setClickable(true);
                            PolyLines.add(Track);
                            ColorCounter++;
                        } else if (ColorCounter == 1){
                            PolylineOptions lineOptions = new PolylineOptions()
                                    .width(12)
                                    .color(Color.GREEN)
                                    .geodesic(true);
                            lineOptions.addAll(points);
                            Polyline Track = mMap.addPolyline(lineOptions);
                            Track.setClickable(true);
                            PolyLines.add(Track);
                            ColorCounter++;
                        }else if (ColorCounter == 2){
                            PolylineOptions lineOptions = new PolylineOptions()
                                    .width(12)
                                    .color(Color.MAGENTA)
                                    .geodesic(true);
                            lineOptions.addAll(points);
                            Polyline Track = mMap.addPolyline(lineOptions);
                            Track.setClickable(true);
                            PolyLines.add(Track);
                            ColorCounter++;
                        } else if (ColorCounter == 3){
                            PolylineOptions lineOptions = new PolylineOptions()
                                    .width(12)
                                    .color(Color.BLACK)
                                    .geodesic(true);
                            lineOptions.addAll(points);
                            Polyline Track = mMap.addPolyline(lineOptions);
                            Track.setClickable(true);
                            PolyLines.add(Track);
                            ColorCounter++;
                        }else if (ColorCounter == 4){
                            PolylineOptions lineOptions = new PolylineOptions()
                                    .width(12)
                                    .color(Color.CYAN)
                                    .geodesic(true);
                            lineOptions.addAll(points);
                            Polyline Track = mMap.addPolyline(lineOptions);
                            Track.setClickable(true);
                            PolyLines.add(Track);
                            ColorCounter++;
                        }else if (ColorCounter == 5){
                            PolylineOptions lineOptions = new PolylineOptions()
                                    .width(12)
                                    .color(Color.RED)
                                    .geodesic(true);
                            lineOptions.addAll(points);
                            Polyline Track = mMap.addPolyline(lineOptions);
                            Track.setClickable(true);
                            PolyLines.add(Track);
                            // Wraps the cycle after red so the counter stays between 0 and 5.
                            ColorCounter = 0;
                        }


                        // Stored at index i to match the checkbox id and PolyLines entry used by
                        // ReCalcSize.
                        TrackSizes.add(finalDist);
                        TotalTrackSize = TotalTrackSize + finalDist;
                    }

                    //Add the sections table to the track manager
                    Track_Manager.addView(tblLayout);

                    //Update Track Size
                    this.TotalTrackSize = TotalTrackSize;
                    // The total is shown as miles and converted to kilometres by 1.609344; a total
                    // of 10.00 shows as 16.09 km / 10.00 mi.
                    double Mi_Size = TotalTrackSize;
                    double Km_Size = TotalTrackSize * 1.609344;
                    String size_to_display = getResources().getString(R.string.track_length)+" "+String.format(Locale.UK,"%.2f",Km_Size)+"km / "+String.format(Locale.UK,"%.2f",Mi_Size)+"mi";
                    Track_Stats.setText(size_to_display);

                    if (mMap!= null){
                        LatLng FinalNorth = NorthLocation;
                        LatLng FinalSouth = SouthLocation;
                        LatLng FinalEast = EastLocation;
                        LatLng FinalWest = WestLocation;
                        // newLatLngBounds with padding needs the map to be laid out, so framing
                        // waits for the map-loaded callback; the four extreme points give the same
                        // bounds as all points, with 48 px of padding.
                        mMap.setOnMapLoadedCallback(() -> {
                            //Center Map on all these points
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            builder.include(FinalNorth);
                            builder.include(FinalSouth);
                            builder.include(FinalEast);
                            builder.include(FinalWest);

                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 48));
                        });

                        // Clicking a line opens a dialog to hide that section or to hide every
                        // other visible section.
                        mMap.setOnPolylineClickListener(polyline -> {
                            // The index is found by comparing against PolyLines; it stays 0 if no
                            // entry matches.
                            int index = 0;
                            for (int i = 0; i < PolyLines.size(); i++) {
                                if (PolyLines.get(i).equals(polyline)){
                                    index = i;
                                }
                            }

                            // Shown 1-based like the table labels, so index 2 is "Section 3".
                            String Section_id = "" + (index+1);
                            final int FinalIndex = index;
                            new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                                    .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                                    .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                                    .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                                    .setIcon(R.drawable.ic_tet_logo_black_white)
                                    .setTitle(getResources().getString(R.string.section)+" "+Section_id+" "+getResources().getString(R.string.options)+":")
                                    .setMessage(getResources().getString(R.string.dialog_remove_section))
                                    .setPositiveButton(getResources().getString(R.string.remove), view -> {
                                        // The checkbox is found through its id, which equals the
                                        // section index.
                                        CheckBox cb = Track_Manager.findViewById(FinalIndex);
                                        polyline.setVisible(false);
                                        TracksToRemove.add(FinalIndex);
                                        //Track Size Calc
                                        ReCalcSize(true,FinalIndex);
                                        // setChecked does not call the checkbox's click listener,
                                        // so the hide, removal list and size update are done by
                                        // hand just before it.
                                        cb.setChecked(false);
                                        // Hiding a section can leave waypoints far from any kept
                                        // line, so the user is offered a cleanup.
                                        AskForWayPointCleanUp();
                                    })
                                    .setNegativeButton(getResources().getString(R.string.only_visible), view -> {
                                        //Remove all other layers
                                        for (int i = 0; i < PolyLines.size(); i++) {
                                            // Only sections still visible are touched, so a
                                            // section already hidden is not subtracted from the
                                            // total or added to the list a second time.
                                            if (i != FinalIndex){
                                                if (PolyLines.get(i).isVisible()){
                                                    CheckBox cb = Track_Manager.findViewById(i);
                                                    cb.setChecked(false);
                                                    //Track Size Calc
                                                    ReCalcSize(true,i);
                                                    PolyLines.get(i).setVisible(false);
                                                    TracksToRemove.add(i);
                                                }
                                            }
                                        }
                                        // Offered after the loop so the prompt appears once, not
                                        // once per hidden section.
                                        AskForWayPointCleanUp();
                                    })
                                    .setNeutralButton(getResources().getString(R.string.cancel), null)
                                    .setCancelable(true)
                                    .show();
                        });
                    }







                }catch (Exception e){
                    // A failure while drawing reports the error, closes the progress dialog and
                    // returns before waypoints are added.
                    TrackErrorOpening();
                    LoadingTrackProgress.dismiss();
                    return;
                }
                // Waypoints are added only after all tracks are drawn successfully.
                LoadWaypoints();
            }else{
                TrackErrorOpening();
            }
        }else{
            TrackErrorOpening();
        }
        // Closes the progress dialog on each path, including the error paths that show the dialog
        // without an exception.
        LoadingTrackProgress.dismiss();
    }

    /**
     * Adds a marker for each waypoint that has both coordinates, using the icon that GPXTools maps
     * from the waypoint symbol, with a pin as fallback.
     */
    private void LoadWaypoints(){
        if (waypoints.size() > 0){
            try {
                //Convert Waypoints to be added to Map
                for (int i = 0; i < waypoints.size(); i++) {
                    WayPoint waypoint = waypoints.get(i);

                    //set Custom icon from the waypoint symbol
                    Drawable iconDrawable = null;
                    // A symbol that GPXTools maps to no drawable leaves iconDrawable null, which
                    // the next step replaces with the default pin.
                    if (waypoint.getSym() != null){
                        iconDrawable = ContextCompat.getDrawable(this,GPXTools.ReturnDrawableWaypoint(waypoint.getSym()));
                    }
                    if (iconDrawable == null){
                        iconDrawable = ContextCompat.getDrawable(this,R.drawable.ic_pin_following_big);
                    }

                    BitmapDescriptor waypointImage = null;
                    if (iconDrawable != null){
                        waypointImage = GPXTools.getMarkerIconFromDrawable(iconDrawable);
                    }

                    // The fullest marker form is chosen that the data allows: name and
                    // description, then name only, then just the position.
                    if ((waypoint.getLatitude() != null )&& (waypoint.getLongitude() != null) && (waypoint.getName() != null) && (waypoint.getDesc() != null)) {
                        Marker marker = mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(waypoint.getLatitude(), waypoint.getLongitude()))
                                .title(waypoint.getName())
                                .snippet(waypoint.getDesc())
                                .icon(waypointImage)
                        );

                        GPX_Markers.add(marker);


                    } else if ((waypoint.getLatitude() != null )&& (waypoint.getLongitude() != null) && (waypoint.getName() != null)) {
                        Marker marker = mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(waypoint.getLatitude(), waypoint.getLongitude()))
                                .title(waypoint.getName())
                                .icon(waypointImage)
                        );

                        GPX_Markers.add(marker);
                    }else if ((waypoint.getLatitude() != null )&& (waypoint.getLongitude() != null)) {
                        Marker marker = mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(waypoint.getLatitude(), waypoint.getLongitude()))
                                .icon(waypointImage)
                        );
                        GPX_Markers.add(marker);
                    }
                }
            }catch (Exception e){
                TrackErrorOpening();
            }
        }

        //Disable Dialog if it is still showing
        if (LoadingTrackProgress != null){
            // LoadTracks also dismisses this dialog; dismissing here covers the waypoint step
            // finishing first.
            LoadingTrackProgress.dismiss();
        }
    }

    /**
     * Lets the user pick a map style and applies it at once; the choice is kept in selectedmap,
     * which onSaveInstanceState saves.
     */
    private void MapTypeDialog() {
        new LovelyChoiceDialog(this, R.style.EditTextTintTheme)
                .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setTitle(getResources().getString(R.string.map_style_dialog_title))
                .setItems(MAP_TYPE_ITEMS, (selectedId, item) -> {
                    // selectedId is the index in MAP_TYPE_ITEMS, so picking "Terrain" gives 2 and
                    // MAP_TYPE_TERRAIN.
                    selectedmap = selectedId;
                    switch (selectedmap){
                        case 3: {
                            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        }break;
                        case 2: {
                            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        }break;
                        case 1: {
                            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        }break;
                        case 0:{
                            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        }break;
                    }
                })
                .show();
    }

    private void OpenStoreSearch(){
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("market://search?q=offline gpx navigation mode")));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same "MapStyle" key that onCreate reads back.
        outState.putInt("MapStyle",selectedmap);
        super.onSaveInstanceState(outState);
    }

    /**
     * Deletes the GPX file and resets the database row whether or not the delete worked; either
     * result dialog closes the activity on OK.
     */
    private void DeleteTrack() {
        boolean deleted;
        File file;

        file = new File(ActiveTrack.getLocalPath());
        // File.delete returns false instead of throwing when the file cannot be removed, and that
        // result chooses the dialog below.
        deleted = file.delete();

        // The row is unsubscribed and its path and update date cleared, so it no longer points at
        // a local file.
        ActiveTrack.setSubscribed(false);
        ActiveTrack.setLocalPath(null);
        ActiveTrack.setPendingGPXUpdate(false);
        ActiveTrack.setLocalGPXUpdateDate(null);
        ActiveTrack.save();

        if (deleted){
            new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                    .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                    .setIcon(R.drawable.ic_tet_logo_black_white)
                    .setTitle(getResources().getString(R.string.track_delete_success_title))
                    .setMessage(getResources().getString(R.string.track_delete_success_message))
                    .setPositiveButton("Ok", view -> finish())
                    .show();
        }else{
            new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                    .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                    .setIcon(R.drawable.ic_tet_logo_black_white)
                    .setTitle(getResources().getString(R.string.track_delete_error_title))
                    .setMessage(getResources().getString(R.string.track_delete_error_message))
                    .setPositiveButton("Ok", view -> finish())
                    .show();
        }


    }

    /**
     * Marks each waypoint marker that lies within 10 distance units of any point of a kept section
     * and hides all others; the distance search runs on a background thread and the visibility
     * changes are posted back to the UI thread.
     */
    private void CleanWaypoints(){
        CleanWaypointsProgress = new LovelyProgressDialog(this)
                .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.rebuilding_waypoints));

        CleanWaypointsProgress.show();

        final Handler handler = new Handler();

        Thread thread = new Thread(() -> {
            //Collect the waypoints that are not close to any kept track
            WaypointToRemove = new ArrayList<>();

            // With no waypoints the removal list stays empty, so the posted step leaves every
            // marker visible.
            if (waypoints.size() > 0){
                // Each marker is checked against every point of every track not in TracksToRemove.
                for (int i = 0; i < GPX_Markers.size(); i++) {
                    boolean watch_list = false;
                    for (int j = 0; j < tracks.size(); j++) {
                        // Sections the user hid do not count, so a waypoint near only hidden
                        // sections is removed.
                        if (!TracksToRemove.contains(j)){
                            Track track = tracks.get(j);
                            List<TrackSegment> segments = track.getTrackSegments();
                            for (int k = 0; k < segments.size(); k++) {
                                List<TrackPoint> trackPoints = segments.get(k).getTrackPoints();
                                for (TrackPoint point : trackPoints) {
                                    //Calc Distance for each waypoint + point
                                    double Distance = GPXTools.distance(waypoints.get(i).getLatitude(),waypoints.get(i).getLongitude(),point.getLatitude(),point.getLongitude());
                                    // 10 is in the units GPXTools.distance returns, the same units
                                    // LoadTracks sums and shows as miles.
                                    if (Distance < 10){
                                        //Add Watch
                                        watch_list = true;
                                        // The first point within range is enough, so this break
                                        // and the two below stop the search for this waypoint.
                                        break;
                                    }
                                }
                                if (watch_list){
                                    break;
                                }
                            }
                        }
                        if (watch_list){
                            break;
                        }
                    }
                    // A waypoint with no kept point in range is listed by its marker index.
                    if (!watch_list){
                        WaypointToRemove.add(i);
                    }
                }
            }

            // Marker visibility is a map change, so it is applied on the UI thread.
            handler.post(() -> {
                //Hide the waypoints that are far from the kept tracks
                for (int i = 0; i < GPX_Markers.size(); i++) {
                    if (WaypointToRemove.contains(i)){
                        GPX_Markers.get(i).setVisible(false);
                    }else{
                        // Kept markers are made visible again, so running cleanup after rechecking
                        // a section brings its waypoints back.
                        GPX_Markers.get(i).setVisible(true);
                    }
                }
                CleanWaypointsProgress.dismiss();
            });
        });
        thread.start();
    }

    /**
     * Asks whether to run CleanWaypoints after sections were hidden through the polyline dialog;
     * No leaves markers as they are.
     */
    private void AskForWayPointCleanUp(){
        new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setTitle(getResources().getString(R.string.remove_waypoints_dialog_title))
                .setMessage(getResources().getString(R.string.remove_waypoints_dialog_message))
                .setPositiveButton(getResources().getString(R.string.yes), view -> CleanWaypoints())
                .setNegativeButton(getResources().getString(R.string.no), null)
                .setCancelable(true)
                .show();
    }

    /**
     * Animates the camera so that every point of the chosen line fits, with 40 px of padding.
     */
    private void moveToBounds(Polyline selected) {

        // Pass the created LatLngBounds object and desired padding in pixels to animateCamera().
        // The camera is moved to the bounds with the desired padding.

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        //the include method will calculate the min and max bound.
        List<LatLng> latLngList = selected.getPoints();
        for (int i = 0; i < latLngList.size(); i++) {
            builder.include(latLngList.get(i));
        }

        LatLngBounds bounds = builder.build();

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 40);
        mMap.animateCamera(cu);
    }

    /**
     * Adds or subtracts one section's length from the running total and redraws the label; with a
     * total of 30.00 and section 0 of length 10.00, hiding it shows 32.19 km / 20.00 mi.
     */
    private void ReCalcSize(boolean Remove,int Track_index){
        if (Remove){
            TotalTrackSize = TotalTrackSize - TrackSizes.get(Track_index);
            String size_to_display = getResources().getString(R.string.track_length)+" "+String.format(Locale.UK,"%.2f", (TotalTrackSize * 1.609344))+"km / "+String.format(Locale.UK,"%.2f", TotalTrackSize)+"mi";
            Track_Stats.setText(size_to_display);
        }else{
            TotalTrackSize = TotalTrackSize + TrackSizes.get(Track_index);
            String size_to_display = getResources().getString(R.string.track_length)+" "+String.format(Locale.UK,"%.2f", (TotalTrackSize * 1.609344))+"km / "+String.format(Locale.UK,"%.2f", TotalTrackSize)+"mi";
            Track_Stats.setText(size_to_display);
        }
    }

    /**
     * Opens a GPX file in an app the user picks; when sections were hidden and this is not already
     * an edited file, an edited copy is exported first.
     */
    private void OpenTrack(String file,boolean Edit) {
        try {
            File file_to_open = new File(file);
            // Edit is true only for the copy OpenEditedTrack has just written, which stops the
            // export from starting again.
            if (!Edit){
                if (TracksToRemove != null){
                    if (TracksToRemove.size() > 0){
                        OpenEditedTrack();
                        return;
                    }
                }
            }
            // FileProvider turns the path into a content URI under the app's authority, and the
            // read flag lets the chosen app open it.
            Uri uri = FileProvider.getUriForFile(this, "com.melreria.tet", file_to_open);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The chooser lists apps that handle the application/gpx type.
            intent.setDataAndType(uri, "application/gpx");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.choose_app)));
        }catch (Exception e){
            // Any error here, such as the path not being mapped by the FileProvider, is logged and
            // shown as the no-app dialog.
            Log.v("TET",e.toString());
            new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                    .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                    .setIcon(R.drawable.ic_tet_logo_black_white)
                    .setTitle(getResources().getString(R.string.gpx_open_noapp_title))
                    .setMessage(getResources().getString(R.string.gpx_open_noapp_message))
                    .setPositiveButton(getResources().getString(R.string.ok), null)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Writes the kept waypoints and sections as a new GPX file next to the stored one, then opens
     * it through OpenTrack with Edit set.
     */
    private void OpenEditedTrack(){
        // The name comes from replacing ".gpx" with "_edited.gpx", so "Spain.gpx" becomes
        // "Spain_edited.gpx".
        File result = new File(ActiveTrack.getLocalPath().replace(".gpx","_edited.gpx"));

        // An old copy is deleted because the writer below appends; otherwise an empty file is
        // created for it.
        if (result.exists()){
            boolean Delete = result.delete();
            if (!Delete){Log.v("TET_API","Error Deleting Edited Track File");}
        }else{
            try {
                boolean NewFile = result.createNewFile();
                if (!NewFile){
                    Log.v("TET_API","Error Creating _edited.gpx Track file");
                }
            }catch (Exception e){
                Log.v("TET_API","Error Creating new Edited Track file");
            }
        }

        //Show export progress
        LoadingTrackProgress = new LovelyProgressDialog(this)
                .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.export_edited_gpx));

        LoadingTrackProgress.show();

        final Handler handler = new Handler();

        // Writing runs on a background thread and the file is opened from the posted UI step once
        // writing ends.
        Thread thread = new Thread(() -> {
            try {
                // The true flag opens in append mode, which is why an old copy is deleted first.
                gpxLogWriter = new BufferedWriter(new FileWriter(result,true));
                gpxLogWriter.append(xmlHeader).append(gpxTrackHeader);

                //Add the WayPoints that were not removed
                for (int i = 0; i < GPX_Markers.size(); i++) {
                    // Index i is used both for GPX_Markers and waypoints, and a null removal list
                    // means cleanup never ran, so every waypoint is written.
                    if (WaypointToRemove == null || !WaypointToRemove.contains(i)){
                        //Check For Description
                        if (waypoints.get(i).getElevation() != null && waypoints.get(i).getDesc() != null && waypoints.get(i).getSym() != null) {
                            gpxLogWriter.append(GPXTools.gpxWayPoint(waypoints.get(i).getLatitude(), waypoints.get(i).getLongitude(), waypoints.get(i).getElevation(), waypoints.get(i).getName(), waypoints.get(i).getDesc(), waypoints.get(i).getSym()));
                        }else if (waypoints.get(i).getElevation() != null  && waypoints.get(i).getSym() != null) {
                            gpxLogWriter.append(GPXTools.gpxWayPoint(waypoints.get(i).getLatitude(), waypoints.get(i).getLongitude(), waypoints.get(i).getElevation(), waypoints.get(i).getName()," ", waypoints.get(i).getSym()));
                        }else if (waypoints.get(i).getDesc() != null  && waypoints.get(i).getSym() != null) {
                            gpxLogWriter.append(GPXTools.gpxWayPoint(waypoints.get(i).getLatitude(), waypoints.get(i).getLongitude(), 0.0, waypoints.get(i).getName(), waypoints.get(i).getDesc(), waypoints.get(i).getSym()));
                        }else if (waypoints.get(i).getSym() != null) {
                            gpxLogWriter.append(GPXTools.gpxWayPoint(waypoints.get(i).getLatitude(), waypoints.get(i).getLongitude(), 0.0, waypoints.get(i).getName()," ", waypoints.get(i).getSym()));
                        }else if ((waypoints.get(i).getLatitude() != null )&& (waypoints.get(i).getLongitude() != null) && (waypoints.get(i).getElevation() != null) && (waypoints.get(i).getName() != null)) {
                            // Without a symbol a waypoint is written only when it has coordinates,
                            // elevation and name.
                            gpxLogWriter.append(GPXTools.gpxWayPoint(waypoints.get(i).getLatitude(), waypoints.get(i).getLongitude(), waypoints.get(i).getElevation(), waypoints.get(i).getName()," ", "Default"));
                        }
                    }
                }

                //Add the Tracks that were not removed
                for (int i = 0; i < tracks.size(); i++) {
                    // Hidden sections are left out; each kept one is written with its name and all
                    // its segments.
                    if (!TracksToRemove.contains(i)){
                        Track track = tracks.get(i);
                        gpxLogWriter.append("<trk>\n");
                        // The name is HTML-encoded so characters like & or < do not break the XML.
                        String trackName = track.getTrackName() != null ? TextUtils.htmlEncode(track.getTrackName()) : null;
                        gpxLogWriter.append("  <name>").append(trackName).append("</name>\n");

                        // iterate  trkpts
                        List<TrackSegment> segments = track.getTrackSegments();
                        for (int j = 0; j < segments.size(); j++) {
                            gpxLogWriter.append("  <trkseg>\n");
                            List<TrackPoint> trackPoints = segments.get(j).getTrackPoints();
                            for (TrackPoint point : trackPoints) {
                                // Points missing elevation get 0.0 and points missing time get the
                                // current time; points missing a coordinate are left out.
                                if (point.getLatitude() != null && point.getLongitude() != null && point.getElevation() != null && point.getTime() != null){
                                    gpxLogWriter.append(GPXTools.gpxTrackPoint(point.getLatitude(),point.getLongitude(),point.getElevation(),point.getTime().toString()));

                                }else if (point.getLatitude() != null && point.getLongitude() != null && point.getTime() != null){
                                    gpxLogWriter.append(GPXTools.gpxTrackPoint(point.getLatitude(),point.getLongitude(),0.0,point.getTime().toString()));
                                }else if (point.getLatitude() != null && point.getLongitude() != null && point.getElevation() != null){
                                    // A Joda DateTime created here holds the current moment,
                                    // formatted by toString in ISO form.
                                    DateTime dateTime = new DateTime();
                                    gpxLogWriter.append(GPXTools.gpxTrackPoint(point.getLatitude(),point.getLongitude(),point.getElevation(),dateTime.toString()));
                                }else if (point.getLatitude() != null && point.getLongitude() != null){
                                    DateTime dateTime = new DateTime();
                                    gpxLogWriter.append(GPXTools.gpxTrackPoint(point.getLatitude(),point.getLongitude(),0.0,dateTime.toString()));
                                }

                            }

                            gpxLogWriter.append("  </trkseg>\n");
                        }
                        gpxLogWriter.append("</trk>\n");
                    }
                }

                // The closing tag is written last, after every waypoint and track.
                gpxLogWriter.append(gpxend);
                gpxLogWriter.flush();
                gpxLogWriter.close();

            } catch (Exception e) {
                // On failure the error is logged and the writer closed, and the file is still
                // offered to share with whatever was written.
                Log.v("TET_API","Exception " + e);
                // On failure the writer is closed too; an error while closing is ignored.
                try {if (gpxLogWriter != null) {gpxLogWriter.close();}} catch (IOException ignored) {}
            }
            // Back on the UI thread the progress dialog is closed and the file opened with Edit
            // true so no second export starts.
            handler.post(() -> {
                LoadingTrackProgress.dismiss();
                OpenTrack(result.getAbsolutePath(),true);
            });
        });
        thread.start();
    }

    /**
     * Sends the listed keys to keyActions and consumes them, which includes Back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_F6:
            case KeyEvent.KEYCODE_F7:
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
            case KeyEvent.KEYCODE_NUMPAD_ADD:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                keyActions(keyCode);
                return true;
        }
        // Any other key returns false, so the activity does not consume it.
        return false;
    }

    /**
     * Shared handler for hardware keys and the keypress broadcast: arrows scroll, A and volume up
     * zoom in, volume down zooms out, D opens the track, Enter centres and Back closes.
     */
    private void keyActions(int keyCode){
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:{
                // scrollBy moves the camera in screen pixels, here 200 per press; a negative y
                // scrolls up.
                mMap.moveCamera(CameraUpdateFactory.scrollBy(0,-200));
            } break;
            case KeyEvent.KEYCODE_DPAD_DOWN:{
                mMap.moveCamera(CameraUpdateFactory.scrollBy(0,200));
            } break;
            case KeyEvent.KEYCODE_DPAD_LEFT:{
                mMap.moveCamera(CameraUpdateFactory.scrollBy(-200,0));
            } break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:{
                mMap.moveCamera(CameraUpdateFactory.scrollBy(200,0));
            } break;
            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_ESCAPE:{
                // callOnClick runs the Open button's listener, so the same export check applies.
                OpenTrack.callOnClick();
            } break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:{
                CenterLocation.callOnClick();
            } break;
            case KeyEvent.KEYCODE_BACK: {
                // Back finishes the activity directly because onKeyDown consumes the key.
                finish();
            } break;
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_F7:
            case KeyEvent.KEYCODE_NUMPAD_ADD:{
                // Zooms one level from the current camera zoom, for example from 12 to 13.
                mMap.animateCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom + 1));
            } break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_F6:
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:{
                mMap.animateCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom - 1));
            } break;
        }

    }
}
