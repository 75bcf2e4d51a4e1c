/*
 * Shows a map on which the user picks the spot of a track problem, either by long-pressing the map
 * or by taking the device's last known location, and passes that spot with its country name to the
 * next report step. The map is set up in onMapReady and ContinueMapReady once location permission
 * is held. onResume starts GPS updates whose accuracy is shown on screen, and the first fix under
 * 19 m places the marker automatically. Each time a marker is placed, its country is found by
 * reverse geocoding, and the stored GPX track for a newly seen country is parsed on a worker
 * thread and drawn as coloured polylines and waypoint markers. Map type and marker position are
 * kept across rotation through the saved instance state, and hardware keys or a keypress broadcast
 * trigger the same actions as the on-screen buttons.
 */
package com.melreria.tet.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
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
import com.melreria.tet.models.ReportsDB;
import com.melreria.tet.models.TracksDB;
import com.melreria.tet.utilities.GPXTools;
import com.melreria.tet.utilities.General;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity is its own map callback and the LocationListener given to LocationManager, so GPS
 * fixes arrive in onLocationChanged on the main looper.
 */
@SuppressWarnings("MissingPermission")
public class Report extends AppCompatActivity implements OnMapReadyCallback, LocationListener {

    private MaterialButton Report_Next_Button;
    private FusedLocationProviderClient fusedLocationClient;
    private Marker ReportMarker;
    private ImageView CenterLocation;
    private GoogleMap mMap;
    /**
     * Index into MAP_TYPE_ITEMS of the chosen map style. It is saved under MapStyle on rotation
     * and applied again in ContinueMapReady.
     */
    private int selectedmap = 0;
    /**
     * MapTypeDialog and ContinueMapReady map indexes 0 to 3 to normal, satellite, terrain and
     * hybrid, so reordering these labels changes which type each entry sets.
     */
    private static final String[] MAP_TYPE_ITEMS = { "Roads", "Satellite", "Terrain", "Hybrid"};
    /**
     * Obtained in onResume. onResume, onRequestPermissionsResult and onPause use it to start and
     * stop GPS updates.
     */
    private LocationManager locationManager = null;
    private TextView Gps_Accuracy_Text;
    private TextView Gps_Accuracy_Message;
    /**
     * Set once a marker has been placed from restored state, by the my-location button or by the
     * first accurate fix. While true, locationAction no longer places the marker itself.
     */
    boolean MarkedLocation = false;
    /**
     * Marker position restored after rotation. ContinueMapReady places it and then clears it.
     */
    private LatLng previousMarkedresume = null;
    private ImageView Map_Type;
    /**
     * Receiver for the keypress broadcast. It is created and registered in every onResume and
     * unregistered in onPause.
     */
    private BroadcastReceiver remoteListener = null;
    /**
     * Country of the current marker from reverse geocoding. It is reset to none before every
     * lookup and is sent to the next step as it stands.
     */
    private String Countryname = "none";
    /**
     * Country names whose GPX track has already been requested since the last onResume, so a
     * country's track is opened at most once per resume.
     */
    private List<String> GPXfilesOpen;
    // GPX
    private LovelyProgressDialog TrackLoadProgress = null;
    /**
     * Tracks and waypoints of the last parsed GPX file. They are replaced on the main thread only
     * when parsing succeeds.
     */
    private List<Track> tracks;
    private List<WayPoint> waypoints;
    /**
     * Waypoint markers added by LoadWaypoints. The list is never cleared here, so markers from
     * several loaded files collect in it.
     */
    private List<Marker> GPX_Markers;
    private Gpx parsedGpx;
    /**
     * Polylines drawn by the most recent LoadTracks call. The list is recreated on each call, but
     * earlier lines stay on the map.
     */
    private List<Polyline> PolyLines;
    /**
     * Position in the six-colour cycle used by LoadTracks. OpenLocalGPX resets it to 0 at the
     * start of each file load.
     */
    private int ColorCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database has to be initialised before the pending-report query further down in this
        // method.
        LitePal.initialize(this);

        setContentView(R.layout.report_main);
        // Keep Screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        GPXfilesOpen = new ArrayList<>();

        Map_Type = findViewById(R.id.MapTypeButton);
        GPX_Markers = new ArrayList<>();

        Gps_Accuracy_Text = findViewById(R.id.gps_accuracy_top);
        Gps_Accuracy_Message = findViewById(R.id.gps_accuracy_bottom);
        Report_Next_Button = findViewById(R.id.Report_Second_Step_Text);

        // The button, and the D and Escape keys through keyActions, all go through NextStep, which
        // will not continue without a marker.
        Report_Next_Button.setOnClickListener(view -> NextStep());

        Map_Type.setOnClickListener(view -> {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(Map_Type);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .repeat(0)
                    .playOn(Map_Type);
            // The dialog opens after 150 ms, which gives both 100 ms zoom animations time to play
            // first.
            Handler handler = new Handler();
            handler.postDelayed(this::MapTypeDialog, 150);
        });

        // Handle Device Rotation 1/2
        if (savedInstanceState != null) {
            // 0.0 is the default for a missing key, so a saved position with either coordinate
            // equal to 0.0 counts as no saved marker.
            selectedmap = savedInstanceState.getInt("MapStyle", 0);
            double Lat = savedInstanceState.getDouble("LAT", 0.0);
            double Long = savedInstanceState.getDouble("LONG", 0.0);
            if (Lat != 0.0 && Long != 0.0) {
                previousMarkedresume = new LatLng(Lat, Long);
                MarkedLocation = true;
            }
        }

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);

        // The map arrives later in onMapReady, so mMap stays null until that callback runs.
        mapFragment.getMapAsync(this);

        // This dialog only informs the user. Nothing else in onCreate depends on the connection
        // check.
        if (!General.isInternetConnection(this)) {
            new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                    .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                    .setIcon(R.drawable.ic_tet_logo_black_white)
                    .setTitle(getResources().getString(R.string.No_Internet_title))
                    .setMessage(getResources().getString(R.string.No_Internet_message))
                    .setPositiveButton(getResources().getString(R.string.ok), null)
                    .setCancelable(false)
                    .show();
        }

        CenterLocation = findViewById(R.id.CenterLocation);
        CenterLocation.setOnClickListener(view -> MarkLastLocation());
        CenterLocation.requestFocus();

        // DO WE HAVE PENDING REPORTS THEN WE SHOW A DIALOG

        List<ReportsDB> ReportsList = LitePal.findAll(ReportsDB.class);

        // Pending reports are offered only while online. Yes opens Report_Submit in pending mode,
        // and later leaves the stored reports untouched.
        if (General.isInternetConnection(this) && ReportsList != null && ReportsList.size() > 0) {
            new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                    .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                    .setIcon(R.drawable.ic_tet_logo_black_white)
                    .setTitle(getResources().getString(R.string.pending_report_title_1) + " " + ReportsList.size() + " " + getResources().getString(R.string.pending_report_title_2))
                    .setMessage(getResources().getString(R.string.pending_report_message))
                    .setPositiveButton(getResources().getString(R.string.yes), view -> submitPendingReports())
                    .setNegativeButton(getResources().getString(R.string.later), null)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Applies the chosen type at once and records its index in selectedmap, so ContinueMapReady
     * can apply it again after rotation or resume.
     */
    private void MapTypeDialog() {
        new LovelyChoiceDialog(this, R.style.EditTextTintTheme)
                .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setTitle(getResources().getString(R.string.map_style_dialog_title))
                .setItems(MAP_TYPE_ITEMS, (selectedIndex, item) -> {
                    selectedmap = selectedIndex;
                    switch (selectedIndex) {
                        case 0:
                            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            break;
                        case 1:
                            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            break;
                        case 2:
                            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                            break;
                        case 3:
                            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            break;
                        default:
                            break;
                    }
                })
                .show();
    }

    /**
     * Starts Report_Submit with the key extra TET_REPORT_PENDING. This activity is not finished,
     * so it stays underneath.
     */
    private void submitPendingReports() {
        Intent Open_Submit = new Intent(this, Report_Submit.class);
        Open_Submit.putExtra("key", "TET_REPORT_PENDING");
        startActivity(Open_Submit);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only fine permission is requested, with request code 1, which onRequestPermissionsResult
        // matches. If fine or coarse is already held, the map is set up at once.
        mMap = googleMap;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            ContinueMapReady();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults[0] belongs to the fine permission, the only one asked for in onMapReady.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Same request as in onResume: GPS fixes with no minimum time or distance,
                    // delivered on the main looper.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, this.getMainLooper());
                }
                // The request comes from onMapReady, so the map is normally set by now. The check
                // keeps ContinueMapReady from running on a null map.
                if (mMap != null) {
                    ContinueMapReady();
                }
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                        .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                        .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                        .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                        .setIcon(R.drawable.ic_tet_logo_black_white)
                        .setTitle(getResources().getString(R.string.no_permissions_title))
                        .setMessage(getResources().getString(R.string.no_permissions_message))
                        .setPositiveButton(getResources().getString(R.string.ok), view -> finish())
                        .setCancelable(false)
                        .show();
            } else {
                // Fine was refused but coarse is held, so the map is set up with coarse location.
                ContinueMapReady();
            }
        }
    }

    /**
     * Runs from onMapReady, from onRequestPermissionsResult and from each onResume once the map
     * exists. Each run sets the listeners again and applies the map type from selectedmap.
     */
    private void ContinueMapReady() {
        // Map features are switched on when fine or coarse permission is held. If both are
        // missing, this method does nothing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.getUiSettings().setAllGesturesEnabled(true);

            // A long press replaces the single report marker with one at the pressed point and
            // zooms to level 16 over 800 ms. The country lookup is posted 500 ms later and reads
            // the new marker's position.
            mMap.setOnMapLongClickListener(latLng -> {
                if (ReportMarker != null) {
                    ReportMarker.remove();
                }
                MarkerOptions NewMarker = new MarkerOptions().title(getResources().getString(R.string.marker_report_location)).position(latLng);
                ReportMarker = mMap.addMarker(NewMarker);
                if (ReportMarker != null) {
                    ReportMarker.showInfoWindow();
                }
                CameraPosition Follow = new CameraPosition.Builder().target(latLng).zoom(16).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(Follow), 800, null);
                Handler handler = new Handler();
                handler.postDelayed(this::getCountryName, 500);
            });

            // Returning true stops the default recentring. MarkLastLocation moves the camera and
            // places the marker instead, and setting MarkedLocation keeps the first accurate fix
            // from placing it again.
            mMap.setOnMyLocationButtonClickListener(() -> {
                MarkedLocation = true;
                MarkLastLocation();
                return true;
            });

            //Handle Rotation 2
            switch (selectedmap) {
                case 0:
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case 1:
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case 2:
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    break;
                case 3:
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                default:
                    break;
            }

            //Handle Rotation 3
            if (previousMarkedresume != null) {
                MarkerOptions NewMarker = new MarkerOptions().title(getResources().getString(R.string.marker_report_location)).position(previousMarkedresume);
                ReportMarker = mMap.addMarker(NewMarker);
                if (ReportMarker != null) {
                    ReportMarker.showInfoWindow();
                }
                getCountryName();
                // The restored position is placed once; a later resume keeps the current marker.
                previousMarkedresume = null;
            }
        }
    }

    //Handle Rotation 4
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the map type and marker position are saved. Drawn GPX lines are not saved; they
        // come back through the country lookup in ContinueMapReady.
        savedInstanceState.putInt("MapStyle", selectedmap);
        if (ReportMarker != null) {
            savedInstanceState.putDouble("LAT", ReportMarker.getPosition().latitude);
            savedInstanceState.putDouble("LONG", ReportMarker.getPosition().longitude);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Uses the fused provider's cached last location, which can be null. In that case, or while
     * mMap is null, nothing changes. fusedLocationClient is set in onResume.
     */
    public void MarkLastLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
                if (location != null && mMap != null) {
                    if (ReportMarker != null) {
                        ReportMarker.remove();
                    }
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    MarkerOptions NewMarker = new MarkerOptions().title(getResources().getString(R.string.marker_report_location)).position(latLng);
                    ReportMarker = mMap.addMarker(NewMarker);
                    if (ReportMarker != null) {
                        ReportMarker.showInfoWindow();
                    }
                    CameraPosition Follow = new CameraPosition.Builder().target(latLng).zoom(16).build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(Follow), 800, null);
                    Handler handler = new Handler();
                    // The lookup waits 800 ms, the same length as the camera animation.
                    handler.postDelayed(this::getCountryName, 800);
                }
            });
        }
    }

    /**
     * Asks for a single result in US English, so the country name used to query TracksDB in
     * CountryGPX does not depend on the device language.
     */
    private void getCountryName() {
        Countryname = "none";
        try {
            Geocoder Coder = new Geocoder(this, Locale.US);
            // The marker must exist here. A null marker, a missing geocoder or a network error
            // ends up in the catch, and Countryname stays "none".
            List<Address> result = Coder.getFromLocation(ReportMarker.getPosition().latitude, ReportMarker.getPosition().longitude, 1);
            // If the name is already in GPXfilesOpen, only Countryname is updated and no track is
            // opened again.
            if (result.size() > 0) {
                Countryname = result.get(0).getCountryName();
                if (!GPXfilesOpen.contains(Countryname)) {
                    GPXfilesOpen.add(Countryname);
                    CountryGPX(Countryname);
                }
            }
        } catch (Exception e) {
            Log.v("TET", "Unable to detect country");
        }
    }

    private void CountryGPX(String Country_String) {
        // Takes the first TracksDB row for the country after sorting by Subscribed in descending
        // order, so the highest Subscribed value wins. Nothing happens when there is no row or its
        // local file is missing.
        List<TracksDB> tracksDB = LitePal.where("Country == ?", Country_String).order("Subscribed desc").find(TracksDB.class);
        if (tracksDB != null && tracksDB.size() > 0) {
            File TET_Track = new File(tracksDB.get(0).getLocalPath());
            // File GPX Exists
            if (TET_Track.exists()) {
                OpenLocalGPX(tracksDB.get(0).getLocalPath());
            }
        }
    }

    /**
     * The location extra holds latitude and longitude rounded to five places and joined by a comma
     * and a space, e.g. 12.34568, 98.76543. Countryname is sent even when it is still none.
     */
    public void NextStep() {
        if (ReportMarker != null) {
            Intent Open_Report_Step2 = new Intent(this, Report_Step2.class);
            Open_Report_Step2.putExtra("key", "TET_REPORT_TRACK_PROBLEM");
            Open_Report_Step2.putExtra("country", Countryname);
            Open_Report_Step2.putExtra("location", round(ReportMarker.getPosition().latitude, 5) + ", " + round(ReportMarker.getPosition().longitude, 5));
            startActivity(Open_Report_Step2);
        } else {
            new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                    .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                    .setIcon(R.drawable.ic_tet_logo_black_white)
                    .setTitle(getResources().getString(R.string.no_location_selected_title))
                    .setMessage(getResources().getString(R.string.no_location_selected_message))
                    .setPositiveButton(getResources().getString(R.string.ok), null)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Scales by 10 to the power of places, rounds with Math.round and scales back. For example,
     * round(12.3456789, 5) becomes 1234567.89, then 1234568, then 12.34568. Negative places throw
     * IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fused client and the location manager are fetched again on every resume.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // GPS updates start only with fine permission. With coarse alone the accuracy texts stay
        // unchanged and no fix places the marker.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.v("TETLocation", "Requesting Location");
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, this.getMainLooper());
        }

        // Clearing the list lets the next country lookup load that country's track again after the
        // activity comes back.
        if (GPXfilesOpen != null) {
            GPXfilesOpen.clear();
        }

        // Sets the map up again when returning from another activity, such as the next report
        // step.
        if (mMap != null) {
            ContinueMapReady();
        }

        // The broadcast carries the key code as text in the down extra. After trimming, e.g. 22 is
        // parsed to KEYCODE_DPAD_RIGHT and handled exactly like that hardware key.
        remoteListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                if (i.getAction() != null && i.getAction().equals("com.thorkracing.wireddevices.keypress")) {
                    if (i.hasExtra("down")) {
                        String down = i.getStringExtra("down");
                        if (down != null) {
                            try {
                                keyActions(Integer.parseInt(down.trim()));
                            } catch (NumberFormatException e) {
                                // Text that is not a number is logged and ignored. A number that
                                // keyActions does not handle simply does nothing.
                                Log.v("TET", "Invalid key code: " + e);
                            }
                        }
                    }
                }
            }
        };
        // From Android 13, receivers registered at runtime need an export flag. RECEIVER_EXPORTED
        // lets other apps send this broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(remoteListener, new IntentFilter("com.thorkracing.wireddevices.keypress"), RECEIVER_EXPORTED);
        } else {
            registerReceiver(remoteListener, new IntentFilter("com.thorkracing.wireddevices.keypress"));
        }
    }

    @Override
    protected void onPause() {
        // Stops GPS updates in the background. onResume starts them again.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (remoteListener != null) {
            // Unregistering a receiver that is not registered throws, so the exception is caught
            // and only logged.
            try {
                unregisterReceiver(remoteListener);
            } catch (Exception e) {
                Log.v("TET", "Failed to Unregister Adv Ctrl Receiver: " + e);
            }
        }
        super.onPause();
    }

    ////////////////////////////////
    //     OPEN GPX FILE      ////////////////////////
    //////////////////////////////

    @SuppressWarnings("CharsetObjectCanBeUsed")
    public void OpenLocalGPX(String GPXSelected) {
        // The dialog cannot be cancelled. It is dismissed in the posted block when nothing can be
        // drawn, or at the end of LoadWaypoints.
        TrackLoadProgress =
                new LovelyProgressDialog(this)
                        .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                        .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                        .setIcon(R.drawable.ic_tet_logo_black_white)
                        .setTitle(getResources().getString(R.string.gpx_open_dialog))
                        .setCancelable(false);
        TrackLoadProgress.show();

        final Handler handler = new Handler();
        // Parsing runs on a plain thread. The previous lists are cleared here, before the new
        // result replaces them on the main thread.
        Thread thread = new Thread(() -> {
            ColorCounter = 0;
            if (tracks != null && tracks.size() > 0) {
                tracks.clear();
            }
            if (waypoints != null && waypoints.size() > 0) {
                waypoints.clear();
            }

            GPXParser parser = new GPXParser();
            parsedGpx = null;
            try {
                FileInputStream in = new FileInputStream(GPXSelected);
                parsedGpx = parser.parse(new DataInputStream(new BufferedInputStream(in)));
            } catch (IOException | XmlPullParserException e) {
                Log.v("TET", e.toString());
                e.printStackTrace();
            }

            // The Handler was created on the thread that called OpenLocalGPX, so map and dialog
            // work is posted back to that thread. If parsing failed, parsedGpx is still null here,
            // nothing is drawn and the progress dialog is closed.
            handler.post(() -> {
                // A file with waypoints but no tracks draws nothing, because LoadWaypoints is
                // reached only through LoadTracks.
                if (parsedGpx != null) {
                    tracks = parsedGpx.getTracks();
                    waypoints = parsedGpx.getWayPoints();

                    if (tracks.size() > 0) {
                        LoadTracks();
                        return;
                    }
                }
                TrackLoadProgress.dismiss();
            });
        });
        thread.start();
    }


    private void LoadTracks() {
        // Each track becomes one polyline holding the points of all its segments in order, so
        // consecutive segments are joined by a straight line.
        if (tracks != null && tracks.size() > 0) {
            try {
                PolyLines = new ArrayList<>();
                for (int i = 0; i < tracks.size(); i++) {
                    Track track = tracks.get(i);
                    List<LatLng> trackpointslist = new ArrayList<>();
                    List<TrackSegment> segments = track.getTrackSegments();

                    for (int j = 0; j < segments.size(); j++) {
                        TrackSegment segment = segments.get(j);
                        List<TrackPoint> points = segment.getTrackPoints();
                        for (TrackPoint point : points) {
                            trackpointslist.add(new LatLng(point.getLatitude(), point.getLongitude()));
                        }
                    }

                    // Colours cycle blue, green, magenta, black, cyan and red, then start again.
                    // With seven tracks, the seventh is blue again. All lines are 12 px wide,
                    // geodesic and clickable.
                    if (ColorCounter == 0) {
                        PolylineOptions polyLineOptions = new PolylineOptions().width(12).color(Color.BLUE).geodesic(true);
                        polyLineOptions.addAll(trackpointslist);
                        Polyline ActivePolyLine = mMap.addPolyline(polyLineOptions);
                        ActivePolyLine.setClickable(true);
                        PolyLines.add(ActivePolyLine);
                        ColorCounter = ColorCounter + 1;
                    } else if (ColorCounter == 1) {
                        PolylineOptions polyLineOptions = new PolylineOptions().width(12).color(Color.GREEN).geodesic(true);
                        polyLineOptions.addAll(trackpointslist);
                        Polyline ActivePolyLine = mMap.addPolyline(polyLineOptions);
                        ActivePolyLine.setClickable(true);
                        PolyLines.add(ActivePolyLine);
                        ColorCounter = ColorCounter + 1;
                    } else if (ColorCounter == 2) {
                        PolylineOptions polyLineOptions = new PolylineOptions().width(12).color(Color.MAGENTA).geodesic(true);
                        polyLineOptions.addAll(trackpointslist);
                        Polyline ActivePolyLine = mMap.addPolyline(polyLineOptions);
                        ActivePolyLine.setClickable(true);
                        PolyLines.add(ActivePolyLine);
                        ColorCounter = ColorCounter + 1;
                    } else if (ColorCounter == 3) {
                        PolylineOptions polyLineOptions = new PolylineOptions().width(12).color(Color.BLACK).geodesic(true);
                        polyLineOptions.addAll(trackpointslist);
                        Polyline ActivePolyLine = mMap.addPolyline(polyLineOptions);
                        ActivePolyLine.setClickable(true);
                        PolyLines.add(ActivePolyLine);
                        ColorCounter = ColorCounter + 1;
                    } else if (ColorCounter == 4) {
                        PolylineOptions polyLineOptions = new PolylineOptions().width(12).color(Color.CYAN).geodesic(true);
                        polyLineOptions.addAll(trackpointslist);
                        Polyline ActivePolyLine = mMap.addPolyline(polyLineOptions);
                        ActivePolyLine.setClickable(true);
                        PolyLines.add(ActivePolyLine);
                        ColorCounter = ColorCounter + 1;
                    } else if (ColorCounter == 5) {
                        PolylineOptions polyLineOptions = new PolylineOptions().width(12).color(Color.RED).geodesic(true);
                        polyLineOptions.addAll(trackpointslist);
                        Polyline ActivePolyLine = mMap.addPolyline(polyLineOptions);
                        ActivePolyLine.setClickable(true);
                        PolyLines.add(ActivePolyLine);
                        ColorCounter = 0;
                    }
                }
            } catch (Exception e) {
                // An exception stops the remaining tracks from being drawn, but waypoints are
                // still loaded below.
                Log.v("TET", e.toString());
            }
            LoadWaypoints();
        }
    }

    private void LoadWaypoints() {
        // A marker is added only when the waypoint has both coordinates. The name becomes the
        // title, and the description becomes the snippet only when a name is also present.
        if (waypoints.size() > 0) {
            try {
                for (int i = 0; i < waypoints.size(); i++) {
                    Marker Marker_GPX;
                    Drawable Icon = null;
                    BitmapDescriptor descriptor = null;
                    WayPoint wpt = waypoints.get(i);
                    // GPXTools maps the sym value to a drawable. If that gives no drawable, or sym
                    // is null, a default pin is used.
                    if (wpt.getSym() != null) {
                        Icon = ContextCompat.getDrawable(this, GPXTools.ReturnDrawableWaypoint(wpt.getSym()));
                    }
                    if (Icon == null) {
                        Icon = ContextCompat.getDrawable(this, R.drawable.ic_pin_following_big);
                    }
                    if (Icon != null) {
                        descriptor = GPXTools.getMarkerIconFromDrawable(Icon);
                    }
                    if (wpt.getLatitude() != null && wpt.getLongitude() != null && wpt.getName() != null && wpt.getDesc() != null) {
                        Marker_GPX = mMap.addMarker(
                                new MarkerOptions().position(new LatLng(wpt.getLatitude(), wpt.getLongitude())).title(wpt.getName()).snippet(wpt.getDesc()).icon(descriptor)
                        );
                        GPX_Markers.add(Marker_GPX);
                    } else if (wpt.getLatitude() != null && wpt.getLongitude() != null && wpt.getName() != null) {
                        Marker_GPX = mMap.addMarker(
                                new MarkerOptions().position(new LatLng(wpt.getLatitude(), wpt.getLongitude())).title(wpt.getName()).icon(descriptor)
                        );
                        GPX_Markers.add(Marker_GPX);
                    } else if (wpt.getLatitude() != null && wpt.getLongitude() != null) {
                        Marker_GPX = mMap.addMarker(
                                new MarkerOptions().position(new LatLng(wpt.getLatitude(), wpt.getLongitude())).icon(descriptor)
                        );
                        GPX_Markers.add(Marker_GPX);
                    }
                }
            } catch (Exception e) {
                Log.v("TET", e.toString());
            }
        }
        // Closes the dialog opened by OpenLocalGPX. This is where every load that drew tracks
        // ends.
        TrackLoadProgress.dismiss();
    }

    @Override
    public void onFlushComplete(int requestCode) {
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // Returning true for these keys means the system's own handling, such as volume change or
        // back navigation, does not run, because keyActions does that work itself.
        boolean ActionFound = false;
        // These are the same codes that keyActions handles. Any other key is left to the default
        // handling by returning false.
        switch (key) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_F6:
            case KeyEvent.KEYCODE_F7:
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
            case KeyEvent.KEYCODE_NUMPAD_ADD:
                ActionFound = true;
                break;
            default:
                break;
        }
        if (ActionFound) {
            keyActions(key);
            return true;
        }
        return false;
    }

    /**
     * Shared by hardware keys and the broadcast receiver. The arrow keys pan the camera by 200
     * pixels, with negative values moving up or left. The zoom keys change the current zoom by one
     * level.
     */
    private void keyActions(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (mMap != null) {
                    mMap.moveCamera(CameraUpdateFactory.scrollBy(0, -200));
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (mMap != null) {
                    mMap.moveCamera(CameraUpdateFactory.scrollBy(0, 200));
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mMap != null) {
                    mMap.moveCamera(CameraUpdateFactory.scrollBy(-200, 0));
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mMap != null) {
                    mMap.moveCamera(CameraUpdateFactory.scrollBy(200, 0));
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Enter and play/pause act like the centre button and place the marker at the last
                // known location.
                CenterLocation.callOnClick();
                break;
            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_ESCAPE:
                // D and Escape go to the next step, just like the next button.
                Report_Next_Button.callOnClick();
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_F7:
            case KeyEvent.KEYCODE_NUMPAD_ADD:
                if (mMap != null) {
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom + 1));
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_F6:
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                if (mMap != null) {
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom - 1));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        locationAction(location);
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    @SuppressLint("MissingPermission")
    @Override
    public void onLocationChanged(@NonNull List<Location> locations) {
        // On Android 12 and later several locations can arrive in one batch. Only the first one is
        // used.
        locationAction(locations.get(0));
    }

    private void locationAction(@NonNull Location location) {
        if (location.hasAccuracy()) {
            // Formatted with one decimal and a dot separator, so an accuracy of 4.0 shows as 4.0m.
            String accuracy = String.format(Locale.UK, "%.1f", location.getAccuracy()) + "m";
            // An accuracy under 19 m is accepted. The first such fix places the marker once,
            // unless MarkedLocation was already set.
            if (location.getAccuracy() < 19) {
                Gps_Accuracy_Message.setText(getResources().getString(R.string.gps_accuracy_message_not_bad));
                Gps_Accuracy_Text.setText("GPS Accuracy: " + accuracy);
                if (!MarkedLocation) {
                    MarkLastLocation();
                    MarkedLocation = true;
                }
            } else {
                // At 19 m or worse, only the wait message is shown and the marker is not placed.
                Gps_Accuracy_Message.setText(getResources().getString(R.string.gps_accuracy_message_wait));
                Gps_Accuracy_Text.setText("GPS Accuracy: " + accuracy);
            }
        }
    }

    /**
     * The remaining LocationListener callbacks, like onFlushComplete, have nothing to do here and
     * are left empty.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String s) {
    }

    @Override
    public void onProviderDisabled(@NonNull String s) {
    }
}
