/*
 * Lets the user pick an observation spot on a Google Map, keeps a list of named spots in
 * SharedPreferences, and returns the chosen latitude, longitude, zoom and time zone to the calling
 * activity. onCreate reads the caller's extras into slot 1 (the working choice) and slot 0 (a
 * reference point) of the coordinate arrays, loads the saved list and map type, wires the buttons
 * and requests the map; onMapReady later sets up the map, listeners and markers. Picking from the
 * list, tapping a marker or adding a spot updates slot 1 and selectedIndex. confirmMapLocation
 * checks the time zone and hands over to applySelection, which sets the result, saves and
 * finishes. The locations list, markers and selectedIndex are shared by every handler, and markers
 * is kept in the same order as locations.
 */
package jp.co.norvirel.EclipseBook;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/// 観測地選択
public class LocationSettings extends FragmentActivity implements
        CompoundButton.OnCheckedChangeListener, OnMapReadyCallback {

    /**
     * Holds one saved spot. saveLocations writes these back by their position in the list, and
     * loadLocations rebuilds them.
     */
    public class SavedLocation {
        public float latitude;
        public float longitude;
        public float timeZone;
        public String name;
        /**
         * loadLocations treats a positive zoom as the sign that a stored entry exists.
         */
        public float zoom;

        public SavedLocation(final float lat, final float lng, final float tz, final float zoom, final String name) {
            this.latitude = lat;
            this.longitude = lng;
            this.timeZone = tz;
            this.zoom = zoom;
            this.name = name;
        }
    }

    public Button setLocationButton;
    public Button addButton;
    public Button selectButton;
    public Button deleteButton;
    public Button closeButton;
    public Button mapTypeButton;
    public Button timeZoneDownButton;
    public Button timeZoneUpButton;
    public TextView timeZoneLabel;
    public TextView locationLabel;
    public EditText timeZoneEdit;
    /**
     * Stays null until onMapReady runs, and also when Play services are unavailable.
     * addLocationMarker and every camera read need it set.
     */
    public GoogleMap map;

    /**
     * In these three arrays, slot 1 is the working choice that is edited and sent back in the
     * result. Slot 0 holds the reference position and zone from the "Latitude0", "Longitude0" and
     * "TimeZone0" extras, which only confirmMapLocation compares against.
     */
    public float[] latitudes = new float[2];
    public float[] longitudes = new float[2];
    public float[] timeZones = new float[2];
    public String locationName = "";
    public int dispWidth = 480;
    public int dispHeight = 320;
    /**
     * Used when the intent carries no "LatLngZoom" extra.
     */
    public float zoom = 7.0f;
    public boolean gingerbread;
    public boolean tablet;
    /**
     * True means satellite and false means normal. It is stored under "MapType" and read with a
     * default of true.
     */
    public boolean mapTypeFlag;
    /**
     * Only ever set to true here, by the my-location button or by confirming a spot at the
     * reference position; it is returned as the "MyLocation" extra.
     */
    public boolean useMyLocation;
    /**
     * Chooses between two preference files, so each mode keeps its own list, selection and map
     * type.
     */
    public boolean landmark;

    /**
     * Per-entry delete checks. showDeleteLocationDialog rebuilds the array and
     * confirmDeleteLocations reads it, so its indices match locations as the list stood when the
     * dialog opened.
     */
    public boolean[] checkedItems;
    /**
     * Tolerance in degrees for matching the camera position to a saved spot. Values pass through
     * double LatLng and back to float, so exact equality is not relied on.
     */
    public final float tolerance = 0.00001f;

    /**
     * In-memory copy of the saved list. Entry i is stored under key suffix i+1, and selectedIndex
     * points into this list.
     */
    public ArrayList<SavedLocation> locations = new ArrayList<LocationSettings.SavedLocation>();
    /**
     * Markers drawn for saved spots. refreshMarkers rebuilds it so that entry i belongs to
     * locations entry i, which confirmDeleteLocations relies on when it removes by index.
     */
    public ArrayList<Marker> markers = new ArrayList<Marker>();

    /**
     * Reads the count "nLocation", then each entry under the suffixes 1 to count. An entry whose
     * zoom is missing (read as -1) or not positive is skipped, so the list can be shorter than the
     * count and later entries move down. On any exception, the selection becomes -1 and the
     * entries already read stay in the list.
     */
    private void loadLocations() {
        try {
            SharedPreferences pref;

            if (landmark) {
                pref = getSharedPreferences("LandmarkLocation", Activity.MODE_PRIVATE);
            } else {
                pref = getSharedPreferences("StarBookLocation", Activity.MODE_PRIVATE);
            }
            // Clearing first stops a repeated load from adding duplicates.
            locations.clear();
            int locationCount = pref.getInt("nLocation", 0);
            for (int i = 1; i <= locationCount; i++) {
                float savedLatitude = pref.getFloat("Latitude" + i, 0);
                float savedLongitude = pref.getFloat("Longitude" + i, 0);
                float savedTimeZone = pref.getFloat("TimeZone" + i, 0);
                float savedZoom = pref.getFloat("LatLngZoom" + i, -1);
                String savedName = pref.getString("LocationName" + i, "---");

                if (savedZoom > 0) {
                    locations.add(new SavedLocation(savedLatitude, savedLongitude, savedTimeZone,
                            savedZoom, savedName));
                }
            }

            // The stored selection is an index into the loaded list. For example, with a count of
            // 3, one entry lacking a zoom and a stored index of 2, the list size is 2, so the
            // selection falls back to -1.
            this.selectedIndex = pref.getInt("SelLocation", -1);

            if (this.selectedIndex >= locations.size()) {
                this.selectedIndex = -1;
            }
        } catch (Exception e) {
            this.selectedIndex = -1;
        }
    }

    /**
     * Shown by confirmMapLocation when the typed zone looks far from the map longitude. OK still
     * finishes through applySelection with the zone as typed; Cancel leaves the user on this
     * screen.
     */
    public final void showNoTimeZoneDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle("タイムゾーンが経度にあっていません");
        dialog.setMessage("このまま星図画面に戻りますか?");

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OKをクリックしたときの処理
                applySelection();
            }
        });

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelをクリックしたときの処理
            }
        });

        dialog.setCancelable(true);

        AlertDialog alert = dialog.create();

        alert.show();
    }

    /**
     * Shows a toast instead of a dialog when the list is empty, because a single-choice list with
     * no items gives nothing to pick.
     */
    public final void showLocationPicker() {
        if (this.locations.size() > 0) {
            showSelectDialog();
        } else {
            Toast.makeText(this, R.string.location_non, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only for SUCCESS. Otherwise it shows Google's resolution dialog when the error
     * is user-resolvable and returns false, so onCreate never requests the map and map stays null.
     */
    public final boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }

        if (apiAvailability.isUserResolvableError(resultCode)) {
            apiAvailability.getErrorDialog(this, resultCode, GOOGLE_PLAY_SERVICES_REQUEST)
                    .show();
        }
        return false;
    }

    /**
     * Rewrites the count and each entry under 1-based suffixes in list order. Keys of entries past
     * a smaller new count stay in the file, but loadLocations stops at nLocation and never reads
     * them. With save false the stored selection is left as it was; the back key uses this. commit
     * writes synchronously, so the data is on disk before finish.
     */
    public final void saveLocations(boolean save) {
        SharedPreferences pref;

        if (landmark) {
            pref = getSharedPreferences("LandmarkLocation", Activity.MODE_PRIVATE);
        } else {
            pref = getSharedPreferences("StarBookLocation", Activity.MODE_PRIVATE);
        }

        SharedPreferences.Editor ed = pref.edit();

        ed.putInt("nLocation", this.locations.size());
        int i = 1;
        for (SavedLocation info : this.locations) {
            ed.putFloat("Latitude" + i, info.latitude);
            ed.putFloat("Longitude" + i, info.longitude);
            ed.putFloat("TimeZone" + i, info.timeZone);
            ed.putFloat("LatLngZoom" + i, info.zoom);
            ed.putString("LocationName" + i, info.name);
            i++;
        }

        if (save) {
            ed.putInt("SelLocation", this.selectedIndex);
        }

        ed.commit();
    }

    /**
     * When nothing has been saved, the map opens in satellite mode.
     */
    public final void loadMapType() {
        SharedPreferences pref;

        if (landmark) {
            pref = getSharedPreferences("LandmarkLocation", Activity.MODE_PRIVATE);
        } else {
            pref = getSharedPreferences("StarBookLocation", Activity.MODE_PRIVATE);
        }

        this.mapTypeFlag = pref.getBoolean("MapType", true);
    }

    public final void saveMapType() {
        SharedPreferences pref;

        if (landmark) {
            pref = getSharedPreferences("LandmarkLocation", Activity.MODE_PRIVATE);
        } else {
            pref = getSharedPreferences("StarBookLocation", Activity.MODE_PRIVATE);
        }

        SharedPreferences.Editor ed = pref.edit();

        ed.putBoolean("MapType", this.mapTypeFlag);

        ed.commit();
    }

    /**
     * Takes the typed zone and the camera centre and zoom as the result. parseFloat throws on text
     * that is not a number, and confirmMapLocation catches that. If a saved spot is selected and
     * the camera sits within tolerance of it, the spot's exact coordinates and zoom replace the
     * camera values. The steps run in order: set the result, write both preference groups, then
     * finish.
     */
    public final void applySelection() {
        SpannableStringBuilder sb = (SpannableStringBuilder) timeZoneEdit.getText();
        float tz = Float.parseFloat(sb.toString());
        this.timeZones[1] = tz;

        CameraPosition camera = map.getCameraPosition();
        this.latitudes[1] = (float) camera.target.latitude;
        this.longitudes[1] = (float) camera.target.longitude;
        this.zoom = camera.zoom;

        if (selectedIndex >= 0) {
            SavedLocation loc = this.locations.get(selectedIndex);

            if (Math.abs(loc.latitude - this.latitudes[1]) < this.tolerance
                    && Math.abs(loc.longitude - this.longitudes[1]) < this.tolerance) {
                // The typed zone is copied into the selected saved entry, so saveLocations(true)
                // below stores the edited zone with that spot.
                if (this.timeZones[1] != loc.timeZone) {
                    loc.timeZone = this.timeZones[1];
                }
                this.latitudes[1] = loc.latitude;
                this.longitudes[1] = loc.longitude;
                this.timeZones[1] = loc.timeZone;
                this.zoom = loc.zoom;
            }
        }

        setResultIntent();

        saveLocations(true);

        saveMapType();

        finish();
    }

    /**
     * Changes the flag, the map type and the button label together: map_type0 goes with normal and
     * map_type1 with satellite. It needs a non-null map. The choice is only stored when
     * saveMapType runs.
     */
    public final void switchMapType() {
        if (this.mapTypeFlag) {
            this.mapTypeFlag = false;
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mapTypeButton.setText(getResources().getString(R.string.map_type0));
        } else {
            this.mapTypeFlag = true;
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            mapTypeButton.setText(getResources().getString(R.string.map_type1));
        }
    }

    /**
     * Packs the slot-1 values, zoom, name and my-location flag under the keys the caller reads,
     * with RESULT_OK. Always returns true.
     */
    public final boolean setResultIntent() {
        Intent intent = new Intent();

        intent.putExtra("Latitude", this.latitudes[1]);
        intent.putExtra("Longitude", this.longitudes[1]);
        intent.putExtra("LatLngZoom", this.zoom);
        intent.putExtra("TimeZone", this.timeZones[1]);
        intent.putExtra("LocName", this.locationName);
        intent.putExtra("MyLocation", this.useMyLocation);
        setResult(Activity.RESULT_OK, intent);
        return true;
    }

    /**
     * Steps from timeZones[1], not from the box text, so a typed value that was never confirmed
     * with Enter is replaced. The result is clamped to the range -12 to 12. For example, 11.5 plus
     * 1 gives 12.5, which is clamped to 12, and the box shows "12.0".
     */
    public final void applyTimeZoneStep(int step) {
        float tz = this.timeZones[1] + step;
        if (tz < -12) {
            tz = -12;
        }
        if (tz > 12) {
            tz = 12;
        }
        this.timeZones[1] = tz;
        String timeZone = String.valueOf(tz);
        timeZoneEdit.setText(timeZone);
    }

    /**
     * Back saves the list but keeps the stored selection, and finishes without setResult, so the
     * caller receives Android's default RESULT_CANCELED. Other keys return false so normal
     * handling continues.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveLocations(false);
            finish();
            return true;
        }
        return false;
    }

    public boolean portrait = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires requestWindowFeature to come before setContentView, so these window
        // calls stay ahead of the layout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent intent = getIntent();

        // These defaults apply when the caller passes no extras.
        this.latitudes[1] = intent.getFloatExtra("Latitude", 51.09f);
        this.longitudes[1] = intent.getFloatExtra("Longitude", 0.00f);
        this.timeZones[1] = intent.getFloatExtra("TimeZone", 0.0f);
        this.latitudes[0] = intent.getFloatExtra("Latitude0", 51.09f);
        this.longitudes[0] = intent.getFloatExtra("Longitude0", 0.00f);
        this.timeZones[0] = intent.getFloatExtra("TimeZone0", 0.0f);
        this.locationName = intent.getStringExtra("LocName");
        if (this.locationName == null) {
            this.locationName = "---";
        }

        this.dispWidth = intent.getIntExtra("DispWidth", this.dispWidth);
        this.dispHeight = intent.getIntExtra("DispHeight", this.dispHeight);
        this.zoom = intent.getFloatExtra("LatLngZoom", this.zoom);
        this.gingerbread = intent.getBooleanExtra("Gingerbread", false);
        this.tablet = intent.getBooleanExtra("Tablet", false);
        this.landmark = intent.getBooleanExtra("Landmark", false);

        // The separate tablet layout is used only in portrait; landscape uses one layout for every
        // device.
        portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        int id;
        if (portrait) {
            if (this.tablet) {
                id = R.layout.location_settings_port_tablet;
            } else {
                id = R.layout.location_settings_port;
            }
        } else {
            id = R.layout.location_settings;
        }
        setContentView(id);

        // Must run before the labels below, which read selectedIndex and mapTypeFlag.
        loadLocations();
        loadMapType();

        // getMapAsync calls onMapReady later, and map is null until then.
        if (checkPlayServices()) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);

            mapFragment.getMapAsync(this);
        }

        // Close saves only the map type. Adds and deletes to the list are not written on this
        // path, and no result is set.
        this.closeButton = (Button) findViewById(R.id.button7);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMapType();
                LocationSettings.this.finish();
            }
        });
        this.closeButton.setText(getResources().getString(R.string.action_close));

        this.mapTypeButton = (Button) findViewById(R.id.button8);
        this.mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMapType();
            }
        });
        String label;
        if (this.mapTypeFlag) {
            label = getResources().getString(R.string.map_type1);
        } else {
            label = getResources().getString(R.string.map_type0);
        }
        this.mapTypeButton.setText(label);

        // [ここに設定]ボタン
        this.setLocationButton = (Button) findViewById(R.id.button1);
        this.setLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmMapLocation();
            }
        });
        this.setLocationButton.setText(getResources().getString(R.string.set_location));

        // タイムゾーンラベル
        this.timeZoneLabel = (TextView) findViewById(R.id.textView1);
        this.timeZoneLabel.setText(getResources().getString(R.string.timezone));

        // タイムゾーン入力
        this.timeZoneEdit = (EditText) findViewById(R.id.editText1);
        // Acts only on events carrying the Enter key. On key-up it hides the keyboard and accepts
        // a value from -12 to 12 into timeZones[1]; a value out of range or text that does not
        // parse shows a toast and leaves the zone unchanged. Both Enter down and Enter up return
        // true. IME actions arriving without a KeyEvent return false.
        this.timeZoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (null != event && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        try
                        {
                            SpannableStringBuilder sb = (SpannableStringBuilder) v.getText();
                            float tz = Float.parseFloat(sb.toString());
                            if (tz >= -12 && tz <= 12) {
                                timeZones[1] = tz;
                            } else {
                                Toast.makeText(LocationSettings.this,
                                        R.string.err_value_of_timezone, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                        catch(Exception e)
                        {
                            Toast.makeText(LocationSettings.this,
                                    R.string.err_value_of_timezone, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        // The box starts with the incoming zone; for example, 9.0f is shown as "9.0".
        String timeZone = String.valueOf(timeZones[1]);
        timeZoneEdit.setText(timeZone);
        timeZoneEdit.clearFocus();

        this.timeZoneDownButton = (Button) findViewById(R.id.button2);
        this.timeZoneDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTimeZoneStep(-1);
            }
        });

        this.timeZoneUpButton = (Button) findViewById(R.id.button3);
        this.timeZoneUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTimeZoneStep(1);
            }
        });

        // A stored selection is kept only if its coordinates match the incoming slot-1 position
        // within tolerance, and then its name is shown. Otherwise the selection is dropped. With
        // no selection, an incoming name other than "---" or empty is kept, and its marker is
        // added now only if the map is already ready.
        this.locationLabel = (TextView) findViewById(R.id.textView2);
        if (this.selectedIndex >= 0 && this.selectedIndex < this.locations.size()) {
            SavedLocation loc = this.locations.get(selectedIndex);

            if (Math.abs(loc.latitude - this.latitudes[1]) < this.tolerance
                    && Math.abs(loc.longitude - this.longitudes[1]) < this.tolerance) {
                this.locationName = loc.name;
            } else {
                this.selectedIndex = -1;
                this.locationName = "---";
            }
        } else if (this.locationName.equals("---") || this.locationName.equals("")) {
            // An empty incoming name is normalised to "---", so the later checks and labels see
            // one placeholder.
            this.locationName = "---";
        } else {
            // 地図の準備前はonMapReadyでマーカーを追加する
            if (map != null) {
                SavedLocation loc = new SavedLocation(latitudes[1], longitudes[1], timeZones[1],
                        this.zoom, this.locationName);
                addLocationMarker(loc);
            }
        }
        String title = getResources().getString(R.string.location_settings) + " "
                + this.locationName;
        this.locationLabel.setText(title);

        this.selectButton = (Button) findViewById(R.id.button4);
        this.selectButton.setText(getResources().getString(R.string.location_select_btn));
        this.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocationPicker();
            }
        });

        this.addButton = (Button) findViewById(R.id.button5);
        this.addButton.setText(getResources().getString(R.string.location_add_btn));
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddLocationDialog();
            }
        });

        this.deleteButton = (Button) findViewById(R.id.button6);
        this.deleteButton.setText(getResources().getString(R.string.location_delete_btn));
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteLocationDialog();
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    /**
     * Applies the stored map type first. Without fine-location permission it returns at once, so
     * no my-location layer, listeners or markers are set up and the camera is not moved to the
     * incoming position. With permission, the code below sets up controls, listeners and markers,
     * then animates to slot 1.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (mapTypeFlag) {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        map.setMyLocationEnabled(true);
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);

        // Clears the name and selection and marks the result as my-location. Returning false lets
        // the Maps SDK run its default action of moving the camera to the device position.
        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                locationName = "---";
                String title = getResources().getString(R.string.location_settings)
                        + " ---";
                locationLabel.setText(title);
                selectedIndex = -1;
                useMyLocation = true;
                return false;
            }
        });

        // Finds the entry by comparing the marker title with saved names; the add dialog rejects
        // duplicate names. The entry is copied into slot 1, the zone box and the label. Returning
        // false keeps the SDK's default of centring the marker and showing its info window.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                int id = 0;
                for (SavedLocation info : locations) {
                    if (marker.getTitle().equals(info.name)) {
                        break;
                    }
                    id++;
                }
                selectedIndex = id;
                SavedLocation loc = locations.get(selectedIndex);
                latitudes[1] = loc.latitude;
                longitudes[1] = loc.longitude;
                timeZones[1] = loc.timeZone;
                zoom = loc.zoom;

                timeZoneEdit.setText(String.valueOf(timeZones[1]));
                locationName = loc.name;
                String title = getResources().getString(R.string.location_settings)
                        + " " + locationName;
                locationLabel.setText(title);

                return false;
            }
        });

        // The incoming name gets its own marker, built from slot 1, even though it may not be in
        // the saved list.
        if (this.locationName.equals("---") || this.locationName.equals("")) {
            this.locationName = "---";
        } else {
            SavedLocation loc = new SavedLocation(latitudes[1], longitudes[1], timeZones[1],
                    this.zoom, this.locationName);
            addLocationMarker(loc);
        }

        // Animates to the incoming slot-1 position at the incoming zoom.
        LatLng saved = new LatLng(latitudes[1], longitudes[1]);
        map.setMyLocationEnabled(true);

        map.animateCamera(CameraUpdateFactory.newLatLngZoom(saved, this.zoom));

        // This rebuilds markers from locations alone. The marker just added for the incoming name
        // stays on the map but leaves the list, which keeps markers aligned with locations.
        refreshMarkers();
    }

    /**
     * Draws a blue marker whose title is the spot name; the marker-click listener matches on that
     * title. It needs a non-null map. Calls made in list order keep markers at the same index as
     * locations.
     */
    public final void addLocationMarker(final SavedLocation info) {
        LatLng pos = new LatLng(info.latitude, info.longitude);
        MarkerOptions options = new MarkerOptions();
        options.position(pos);
        options.title(info.name);
        options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
        markers.add(map.addMarker(options));
    }

    /**
     * Empties only the list; markers already drawn are not taken off the map. It then adds one
     * marker per saved spot in order. Does nothing while the map is null.
     */
    public final void refreshMarkers() {
        if (map != null) {
            markers.clear();
            for (final SavedLocation info : this.locations) {
                addLocationMarker(info);
            }
        }
    }

    /**
     * Builds the names and a fresh all-false check array of the same length. The dialog's listener
     * writes each tick into checkedItems. Nothing is removed until the user confirms in
     * confirmDeleteLocations.
     */
    public final void showDeleteLocationDialog() {
        checkedItems = new boolean[this.locations.size()];
        String[] items = new String[this.locations.size()];
        int i = 0;

        for (SavedLocation info : locations) {
            items[i] = info.name;
            checkedItems[i] = false;
            i++;
        }

        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        final Resources res = getResources();
        dialog.setTitle(res.getString(R.string.location_delete));
        dialog.setIcon(R.drawable.orange_ball20);

        // 引数に、複数選択用のアイテムと、選択されているアイテムのbooleanを渡して、リスナーを設定します。
        dialog.setMultiChoiceItems(items, checkedItems,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        LocationSettings.this.checkedItems[which] = isChecked;
                    }
                });

        // 保留ボタン
        dialog.setNeutralButton(res.getString(R.string.location_delete_btn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        confirmDeleteLocations();
                    }
                });

        dialog.setNegativeButton(res.getString(R.string.action_cancel), null);

        dialog.show();
    }

    /**
     * Asks again before removing. The Yes handler walks from the end so that each removal leaves
     * the lower, unvisited indices that checkedItems refers to unchanged. Changes stay in memory
     * until saveLocations runs.
     */
    public final void confirmDeleteLocations() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        Resources res = getResources();

        dialog.setTitle(res.getString(R.string.confirm_delete));

        dialog.setPositiveButton(res.getString(R.string.action_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Each marker is removed at the same index as its entry, while markers is
                        // long enough.
                        for (int i = LocationSettings.this.locations.size() - 1; i >= 0; i--) {
                            if (LocationSettings.this.checkedItems[i]) {
                                LocationSettings.this.locations.remove(i);
                                // Without the location permission onMapReady adds no markers,
                                // so the list can be shorter than locations.
                                if (map != null && i < markers.size()) {
                                    markers.get(i).remove();
                                    markers.remove(i);
                                }
                                // Keeps the selection pointing at the same spot. For example, with
                                // spot 3 selected, deleting spot 1 moves the selection to 2, and
                                // deleting spot 3 clears it.
                                if (LocationSettings.this.selectedIndex == i) {
                                    LocationSettings.this.selectedIndex = -1;
                                } else if (LocationSettings.this.selectedIndex > i) {
                                    LocationSettings.this.selectedIndex--;
                                }
                            }
                        }
                        // Also runs when nothing was selected beforehand, so the label shows "---"
                        // whenever no selection remains.
                        if (LocationSettings.this.selectedIndex < 0) {
                            LocationSettings.this.locationName = "---";
                            String title = getResources().getString(R.string.location_settings)
                                    + " ---";
                            LocationSettings.this.locationLabel.setText(title);
                            LocationSettings.this.selectedIndex = -1;
                        }
                    }
                });
        dialog.setNegativeButton(res.getString(R.string.action_no), null);

        dialog.show();
    }

    /**
     * Reads a name from a text field. String.trim strips characters up to ' ', and trimWhitespace
     * also strips 0x3000 at either end. An empty name or an exact, case-sensitive duplicate shows
     * a toast. Otherwise the camera centre and zoom are saved with timeZones[1]. This is the last
     * accepted zone, not the box text.
     */
    public final void showAddLocationDialog() {
        // テキスト入力を受け付けるビューを作成します。
        final EditText editView = new EditText(this);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        final Resources res = getResources();

        dialog.setIcon(R.drawable.orange_ball20);
        dialog.setTitle(res.getString(R.string.location_add));
        dialog.setView(editView);

        dialog.setPositiveButton(res.getString(R.string.action_ok),
                new DialogInterface.OnClickListener() {
                    // OK button pressed
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editView.getText().toString().trim();
                        name = trimWhitespace(name);

                        if (name.equals("")) {
                            Toast.makeText(LocationSettings.this, R.string.err_add_location_name,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            boolean exist = false;
                            for (SavedLocation info : LocationSettings.this.locations) {
                                if (info.name.equals(name)) {
                                    exist = true;
                                    break;
                                }
                            }
                            if (exist) {
                                Toast.makeText(LocationSettings.this, R.string.err_add_location,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // This step reads the map camera, so the map must already be
                                // ready.
                                CameraPosition camera = map.getCameraPosition();
                                LocationSettings.this.latitudes[1] = (float) camera.target.latitude;
                                LocationSettings.this.longitudes[1] = (float) camera.target.longitude;
                                LocationSettings.this.zoom = camera.zoom;

                                LocationSettings.this.locations.add(new SavedLocation(
                                        LocationSettings.this.latitudes[1],
                                        LocationSettings.this.longitudes[1],
                                        LocationSettings.this.timeZones[1], LocationSettings.this.zoom, name));

                                LocationSettings.this.locationName = name;
                                String title = getResources().getString(
                                        R.string.location_settings)
                                        + " "
                                        + LocationSettings.this.locationName;
                                LocationSettings.this.locationLabel.setText(title);
                                // The new entry is last in the list, so selecting it uses size
                                // minus one.
                                LocationSettings.this.selectedIndex = LocationSettings.this.locations.size() - 1;
                                SavedLocation loc = LocationSettings.this.locations
                                        .get(LocationSettings.this.locations.size() - 1);
                                addLocationMarker(loc);
                            }
                        }
                    }
                });
        dialog.setNegativeButton(res.getString(R.string.action_cancel), null);

        dialog.show();
    }

    /**
     * A defid of -1 shows no item ticked. A tap copies the entry into slot 1 at once. Without
     * fine-location permission the handler returns there, leaving the dialog open and the box and
     * label unchanged. With permission it updates the box, name and label, moves the camera if the
     * map is ready, and closes the dialog. Any exception shows the time-zone toast.
     */
    public final void showSelectDialog() {
        String[] items = new String[this.locations.size()];
        int i = 0;

        for (SavedLocation info : locations) {
            items[i] = info.name;
            i++;
        }

        int defid = this.selectedIndex;

        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        final Resources res = getResources();
        dialog.setTitle(res.getString(R.string.location_select));
        dialog.setIcon(R.drawable.orange_ball20);

        // リスト選択肢を定義します。
        dialog.setSingleChoiceItems(items, defid, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocationSettings.this.selectedIndex = which;

                SavedLocation loc = LocationSettings.this.locations
                        .get(LocationSettings.this.selectedIndex);
                LocationSettings.this.latitudes[1] = loc.latitude;
                LocationSettings.this.longitudes[1] = loc.longitude;
                LocationSettings.this.timeZones[1] = loc.timeZone;
                LocationSettings.this.zoom = loc.zoom;

                try {
                    if (ContextCompat.checkSelfPermission(LocationSettings.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    timeZoneEdit.setText(String.valueOf(LocationSettings.this.timeZones[1]));
                    LocationSettings.this.locationName = loc.name;

                    String title = getResources().getString(R.string.location_settings) + " "
                            + LocationSettings.this.locationName;
                    locationLabel.setText(title);

                    if (map != null) {
                        LatLng saved = new LatLng(LocationSettings.this.latitudes[1],
                                LocationSettings.this.longitudes[1]);
                        map.setMyLocationEnabled(true);
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(saved,
                                LocationSettings.this.zoom));
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    Toast.makeText(LocationSettings.this, R.string.err_value_of_timezone,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.setNegativeButton(res.getString(R.string.action_cancel), null);

        dialog.show();
    }

    /**
     * Runs when the user confirms the current map spot. A zone that does not parse or lies outside
     * -12 to 12 shows a toast. Otherwise the camera centre goes into slot 1, and stays there even
     * if the later dialog is cancelled. A spot within 0.005 degrees of the reference point on both
     * axes takes the reference zone and returns as my-location with the name "---".
     */
    public final void confirmMapLocation() {
        try {
            SpannableStringBuilder sb = (SpannableStringBuilder) timeZoneEdit.getText();
            float tz = Float.parseFloat(sb.toString());

            if (tz >= -12 && tz <= 12) {
                CameraPosition camera = map.getCameraPosition();
                this.latitudes[1] = (float) camera.target.latitude;
                this.longitudes[1] = (float) camera.target.longitude;

                if (Math.abs(this.latitudes[0] - this.latitudes[1]) < 0.005f && Math.abs(this.longitudes[0] - this.longitudes[1]) < 0.005f) {
                    this.timeZones[1] = this.timeZones[0];
                    this.locationName = "---";
                    this.useMyLocation = true;
                    applySelection();
                    return;
                }

                // Each hour of zone stands for 15 degrees of longitude. For example, a zone of 9
                // gives 135, and a camera longitude of 139.7 differs by 4.7, under 25, so the
                // selection is applied. A zone of 0 at that spot differs by 139.7, so the warning
                // dialog appears.
                float zoneLongitude = 180.0f * tz / 12.0f;   // 予想タイムゾーン経度

                if (Math.abs(zoneLongitude - this.longitudes[1]) < 25.0) {
                    applySelection();
                } else {
                    showNoTimeZoneDialog();
                }
            } else {
                Toast.makeText(this, R.string.err_value_of_timezone, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.err_value_of_timezone, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * -1 means no saved spot is selected; any other value indexes locations. Every handler above
     * reads or changes it.
     */
    public int selectedIndex = -1;

    /**
     * Strips characters up to and including ' ', plus 0x3000, from both ends. The end scan stops
     * at start, so the two scans never cross. For example, " ab " gives start 1 and end 3, which
     * returns "ab". A string of only such characters ends with start and end both equal to the
     * length and returns "". It returns the same instance when nothing is trimmed.
     */
    public String trimWhitespace(final String str) {
        char[] chars = str.toCharArray();

        int start;
        int end;
        int length = chars.length;
        for (start = 0; start < length; start++) {
            if (chars[start] > ' ' && chars[start] != 0x3000) {
                break;
            }
        }
        for (end = length; end > start; end--) {
            if (chars[end - 1] > ' ' && chars[end - 1] != 0x3000) {
                break;
            }
        }
        if (start > 0 || end < chars.length) {
            return str.substring(start, end);
        }
        return str;
    }

    /**
     * Request code given to the Play services error dialog in checkPlayServices.
     */
    private final static int GOOGLE_PLAY_SERVICES_REQUEST = 9000;
}
