/*
 * Main eclipse-viewer activity. It loads saved settings, builds the star chart, and switches
 * between two modes: a live mode that shows the sky at the current time, and an eclipse mode
 * (intervalMode) centred on a chosen eclipse date with a 0..480 time slider and optional
 * time-lapse frames. Accelerometer and magnetometer events become azimuth and pitch targets, and a
 * 30 ms timer started in onResume drives updateFrame, which eases the view toward those targets,
 * tracks loading and re-renders. Two location slots are shared throughout: slot 0 is the device
 * position, slot 1 the map-picked place, and selectedLocation picks which one every calculation
 * uses. The settings, location, map and each-place screens return through onActivityResult by
 * request code, while a ViewState tutorial advances as the user taps the matching controls.
 */
package jp.co.norvirel.EclipseBook;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AppSettings;
import unnamed.DatePickerFragment;
import unnamed.SkyRenderer;
import unnamed.TutorialOverlay;

/**
 * Implements the dialog, sensor, eclipse-list and date-set callbacks itself: onResume registers
 * this activity with the sensor manager, showDateList registers it with the list adapter, and
 * onDateSet switches to eclipse mode for a picked date.
 */
public class EclipseBook
extends FragmentActivity
implements
DialogInterface.OnClickListener,
SensorEventListener,
EclipseListAdapter.EclipseListListener,
DatePickerDialog.OnDateSetListener
{

	//AppSettings
	public AppSettings settings = AppSettings.getInstance() ;
	//starchart
	public StarChartGLSurfaceView starChart = null ;
	//gesture
	public GestureDetector gestureDetector = null ;
	/**
	 * Built in onCreate around scaleListener; onTouchEvent feeds it every touch event after its
	 * own swipe and scroll handling, in every direction mode.
	 */
	public ScaleGestureDetector scaleDetector = null ;
	/**
	 * Draws the small sun-centred sky bitmap shown in skyImage; created in onCreate and refreshed
	 * by updateSkyPreview and updateSkyRenderer.
	 */
	public SkyRenderer skyRenderer = null ;
	/**
	 * Set to 2 while a pinch is in progress and back to 0 when it ends.
	 */
	public int scaleState = 0 ;
	/**
	 * Current chart zoom: pinching clamps it to 1..40, the eclipse marker view uses 40, the
	 * time-lapse view uses timelapseZoom and live mode resets it to 1; saved as ScaleFactor.
	 */
	public float zoom = 1.0f ;
	/**
	 * Zoom captured at onScaleBegin, so onScale and onScaleEnd both multiply the detector's scale
	 * factor onto the same base value.
	 */
	public float pinchStartZoom = 1.0f ;
	/**
	 * Zoom applied whenever the time-lapse frames are shown, in applyTimeMode and toggleZoomMode.
	 */
	public final int timelapseZoom = 4 ;
	/**
	 * In onSensorChanged, zooms above 3 narrow the dead band for sensor retargeting from 1.2 to
	 * 0.6 degrees, so a magnified view follows smaller movements.
	 */
	public final int zoomThreshold = 3 ;
	/**
	 * Mirrors the ShowDialog flag in the TimeLapseStartUp preferences; setShowDialog writes both,
	 * and it is true while the settings screen is open.
	 */
	public boolean showStartDialog = false;
	//顔
	public ImageView tutorialImage ;
	//テキスト
	public TextView tutorialText ;
	//ボタン
	public ImageButton settingsButton ;
	public ImageButton modeButton ;
	public ImageButton playButton ;
	public ImageButton dateButton ;
	public ImageButton helpButton ;
	/**
	 * Shown only through updateEachPlaceVisibility, which requires Japanese mode, day display, an
	 * eclipse on the chosen date and a place within the zone and latitude limits checked there.
	 */
	public ImageButton eachPlaceButton ;
	//リスト
	public ListView dateList ;
	/**
	 * Rebuilt on each showDateList call and dropped after a selection; its rows are two header
	 * entries followed by the eclipse labels, so row i maps to eclipse i - 2.
	 */
	public EclipseListAdapter dateListAdapter ;
	/**
	 * Transparent button shown together with the sliding list; tapping it slides the list back
	 * out.
	 */
	public ImageButton dateListToggle ;
	//時間
	public TextView dateTimeText ;
	/**
	 * Base instant of eclipse mode: slider value p shows shootingTime plus (p - 240) minutes, so
	 * 0..480 spans four hours either side. Persisted as ShootingTime in yyyy/MM/dd HH:mm form.
	 */
	public Calendar shootingTime ;
	/**
	 * Midnight of the date last picked by the user; seeds the date picker and is persisted
	 * separately from shootingTime.
	 */
	public Calendar userTime ;
	/**
	 * Shows starChart.loadProgress on a 0..100 scale; visible only while the controls are hidden.
	 */
	public ProgressBar progressBar ;
	public TextView titleText ;
	public ImageView listHeaderImage ;
	public ImageView dialogImage ;
	public ImageView cursorImage ;
	/**
	 * Holds the sun-centred preview bitmap; updateFrame redraws it only after the chart has panned
	 * more than 0.5 degrees on three ticks.
	 */
	public ImageView skyImage ;
	/**
	 * Filled black at display size in onCreate and hidden when the sky view appears.
	 */
	public ImageView thumbnailImage;
	/**
	 * Shows the bitmap from infoRenderer.createInfoBitmap, regenerated on mode, location,
	 * night-vision and eclipse-mode pan changes.
	 */
	public ImageView infoImage ;
	/**
	 * Range 0..480 with 240 as shootingTime itself; visible only in eclipse mode while the
	 * time-lapse frames are not shown.
	 */
	public SeekBar timeSeekBar ;

	/**
	 * Assigned at the end of onCreate; startLocationUpdates checks it for null before requesting
	 * network updates.
	 */
	public LocationManager locationManager;
	public SensorManager sensorManager;
	/**
	 * Lists from getSensorList; onResume and onPause only test them for null before registering or
	 * unregistering the default sensor of each type.
	 */
	public List accelerometers ;
	public List magnetometers ;
	public List gyroscopes;
	/**
	 * Created in onResume and cancelled in onPause; a cancelled java.util.Timer cannot be
	 * scheduled again, so each resume builds a new one.
	 */
	public Timer refreshTimer;

	//マップ用
	public GeomagneticField geomagneticField = null ;

	/**
	 * Two-slot location state read through selectedLocation: slot 0 is the device position,
	 * overwritten by location fixes, and slot 1 is the place picked on the map screen.
	 */
	public float latitudes[] = new float[2];
	public float longitudes[] = new float[2];
	/**
	 * Zones in hours east of UTC. Displayed times add (timeZones[selected] - timeZones[0]) hours
	 * to device-zone calendars, e.g. a place at +8 with the device at +9 shifts the text by -60
	 * minutes.
	 */
	public float timeZones[] = new float[2];
	/**
	 * Display names; slot 1 comes from the map screen and is copied into slot 0 when both slots
	 * are the same place.
	 */
	public String locationNames[] = new String[2];
	/**
	 * 0 uses the device position, 1 the map position; derived from nowLocation in loadPreferences
	 * and onActivityResult.
	 */
	public int selectedLocation = 0;
	/**
	 * True when the active place is the device position; set again whenever slots 0 and 1 are
	 * within coordTorelance in both latitude and longitude. It also picks the house or airplane
	 * mode icon.
	 */
	public boolean nowLocation = true;
	public final float defaultLatitude = 35.7f ;	//東京
	public final float defaultLongitude = 139.7f ;
	public final float defaultTimeZone = 9.0f ;
	/**
	 * Degree tolerance used to decide that slots 0 and 1 are the same place.
	 */
	public final float coordTorelance = 0.01f ;

	/**
	 * Set only on Amazon devices that have no saved map latitude, detected by the 1000 default.
	 */
	public boolean useDefaultLocation = false;
	/**
	 * True only while locationListener is registered, so removeUpdates runs only after a
	 * successful request.
	 */
	public boolean locationListening = false;

	//GPS
	public int gpsFixCount = 0;
	/**
	 * Recomputed on every fix from slot 1's distance to its zone's central meridian, as traced in
	 * onLocationReceived.
	 */
	public boolean locationMoved = false;

	//センサー
	public float magneticValues[] = new float[3];
	/**
	 * Latest raw readings, cloned per event; onSensorChanged combines the last of each kind into
	 * the rotation matrix.
	 */
	public float[] accelerometerValues = new float[3];

	/**
	 * Set in onCreate when Build.BRAND equals Amazon; only affects useDefaultLocation.
	 */
	public boolean isAmazon = false ;
	/**
	 * Recomputed on each sensor event: true when portrait is reported with a 90/270 rotation or
	 * landscape with a 0/180 rotation. It selects the other axis remap and a 180-degree azimuth
	 * turn.
	 */
	public boolean samsungDevice = false;
	/**
	 * Stays true until the first magnetic reading; while true, toggleAutoDirection keeps automatic
	 * direction off.
	 */
	public boolean noMagneticData = true ;
	/**
	 * Cleared by the first non-null location fix.
	 */
	public boolean noLocationFix = true ;

	/**
	 * Both come from the default locale in onCreate: Japan gives false and 0, any other locale
	 * true and 1. The tutorial and the each-place button exist only in Japanese mode.
	 */
	public Boolean englishMode = false ;
	public int englishFlag = 0 ;
	/**
	 * Refreshed from the configuration in onCreate and on every sensor event.
	 */
	public boolean portrait = false ;
	/**
	 * Copied from hasGingerbread(), which returns false, so updateButtonTheme always sets the seek
	 * bar drawables.
	 */
	public boolean hasGingerbread;
	/**
	 * From isTabletScreen; selects the tablet layout and larger text, and allows the help and
	 * each-place buttons in landscape.
	 */
	public boolean isTablet ;
	/**
	 * Read from preference Shokai, default true.
	 */
	public boolean showIntro ;

	/**
	 * Device orientation in degrees from onSensorChanged, after axis remapping; azimuth is
	 * corrected by declination and wrapped to 0..360.
	 */
	public double pitchAngle = 0.0;
	public double azimuthAngle = 0.0;
	public double rollAngle = 0.0;

	/**
	 * Overwritten in onCreate with the display size in pixels; displayMax holds the longer side.
	 */
	public int displayWidth = 480;
	public int displayHeight = 320;
	public int displayMax = 480;

	//太陽中心視野
	public float targetAzimuth = 0 ;
	/**
	 * With targetAzimuth, the direction the view is eased toward; set from sensor readings or the
	 * sun position and approached by savedAzimuth and savedPitch in updateFrame.
	 */
	public float targetPitch = 0 ;
	/**
	 * Eased view direction: each easing tick moves it one eighth of the remaining distance toward
	 * the target.
	 */
	public float savedAzimuth = 0;
	public float savedPitch = 0;
	/**
	 * Tick countdown that gates the easing; it is set to 16 once the target is reached, so the
	 * view rests about half a second before following a new target.
	 */
	public int sliderTicks = 0;
	/**
	 * Counts timer ticks; every 1001st tick (about 30 s) in live mode, the chart is moved to the
	 * current time.
	 */
	public int frameCounter = 0 ;
	/**
	 * Counts ticks with more than 0.5 degrees of pan since the last preview render; the preview is
	 * redrawn on the third.
	 */
	public int panCounter = 0 ;
	/**
	 * Direction at the last preview render, compared against the chart's direction on each tick.
	 */
	public float lastAzimuth = 0;
	public float lastPitch = 0;
	/**
	 * Angle factor last passed to skyRenderer; a difference above 2 from starChart.angleFactor
	 * triggers updateSkyRenderer.
	 */
	public float angleFactor = 1.0f ;
	/**
	 * True while the view is being eased toward the target; cleared on arrival and by
	 * applySliderTime.
	 */
	public boolean pendingUpdate = false ;
	/**
	 * Loaded from preference AutoDirAngle and copied to starChart.autoDirAngle in showSkyView.
	 */
	public boolean autoDirection = false ;
	/**
	 * True from onCreate until updateFrame sees starChart.loadProgress reach 100.
	 */
	public boolean loading = true;

	/**
	 * Read from TimeLapseStartUp and reset there at once, so it affects only one launch.
	 */
	public boolean showStartUp = false ;
	public boolean showAnimation = true ;
	/**
	 * 1 when the startup flag was set, which keeps the controls hidden after onCreate.
	 */
	public int startupState = 0;
	/**
	 * Ticks to wait after loading finishes before the sky view appears; 10 ticks of the 30 ms
	 * timer is about 300 ms.
	 */
	public int firstViewDelay = 0 ;
	/**
	 * Builds the information overlay bitmap shown in infoImage.
	 */
	public SkyBitmapRenderer infoRenderer = new SkyBitmapRenderer() ;
	public boolean showTimeEclipse = false ;
	public boolean prefsLoaded = false ;
	public boolean resumeFlag = false ;
	/**
	 * When true, applySliderTime points the view straight at the sun for each slider time.
	 */
	public boolean showSunCenter = false ;

	//時刻
	public Calendar now = Calendar.getInstance();

	//日食
	public Calendar[] eclipseDates ;
	/**
	 * Sun position for the info overlay and view target, taken from starChart.eclipseInfo or
	 * getSunDisc; its longitude and latitude are radians.
	 */
	public SphericalMath.Vector3 sunDirection ;
	/**
	 * -1 means live mode, 0..eclipseMatchCount-1 a listed eclipse, and eclipseMatchCount a date
	 * picked by the user. It is stored +1, so a missing preference reads back as -1.
	 */
	public int solarEclipseIndex ;
	/**
	 * Ticks of forced re-rendering after a mode change; applyTimeMode sets it to 5.
	 */
	public int refreshCountdown ;
	/**
	 * Ticks until one more slider re-application, armed at 20 (about 600 ms) when refreshCountdown
	 * runs out in eclipse mode.
	 */
	public int pendingCount ;
	/**
	 * Raised to at least 1 when loading, and raising it also restarts the tutorial at Info1.
	 */
	public int tutorialLevel ;

	/**
	 * Parallel lists of label text and type name for each visible eclipse in table order;
	 * eclipseCalendars holds the matching dates.
	 */
	public ArrayList eclipseLabels = new ArrayList();
	public ArrayList eclipseTypes = new ArrayList();
	/**
	 * Number of table rows visible from the selected place; the list's final set-the-date entry
	 * uses this value as its index.
	 */
	public int eclipseMatchCount = 0 ;
	/**
	 * True in eclipse mode; applyTimeMode recomputes it as solarEclipseIndex >= 0 and mirrors it
	 * to the chart.
	 */
	public boolean intervalMode = false ;

	/**
	 * Zoom level exchanged with the map screen and saved as LatLngZoom.
	 */
	public float mapZoom = 7.0f ;
	/**
	 * Time-lapse frame spacing and count passed to computeEclipseFrames; reset to 300 and 50 on a
	 * startup launch.
	 */
	public int frameInterval = 300 ;
	public int frameCount = 50 ;
	/**
	 * Current tutorial step; its ordinal is saved as Tutorial and restored through viewStateOf.
	 */
	public ViewState viewState = ViewState.NON;
	/**
	 * Tutorial balloons: showTutorial configures 12 items, and setViewState shows one by ordinal.
	 */
	public TutorialOverlay tutorialOverlay = new TutorialOverlay() ;

	//日食リスト
	public int selectedEclipse = -1 ;
	/**
	 * Length of the eclipse string array, the final set-the-date entry included.
	 */
	public int eclipseCount = 0 ;

	//左端スワイプ
	public int touchStartX;
	/**
	 * With touchStartX, the last touch position; updated on every move, so scroll distances are
	 * measured per event.
	 */
	public int touchStartY;
	/**
	 * True when a touch began within 50 px of the left edge; such a drag does not scroll, and
	 * opens the list if released more than 20 px to the right.
	 */
	public boolean swipeStarted = false ;
	public long lastScrollTime = 0L ;

	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	public final int PERMISSION_REQUEST_CODE = 1000;

	/**
	 * Each row has six comma fields: date yyyy/MM/dd, start and end longitude of the visibility
	 * band, hemisphere flag (1 north, -1 south, 0 both), Japanese type and English type. A band
	 * with start greater than end wraps across 180 degrees.
	 */
	public String[] eclipseTable = {
			//2000年代
			"2005/04/09,-170, -60, 0,金環皆既,hybrid eclipse"
			,"2005/10/03, -30,  80, 0,金環,annular eclipse"
			,"2006/03/29, -30,  90, 0,皆既,total eclipse"
			,"2006/09/22, -60,  45,-1,金環,annular eclipse"
			,"2007/03/19,  70, 180, 1,部分,partial eclipse"
			,"2007/09/11, -75, -30,-1,部分,partial eclipse"
			,"2008/08/01, -90, 120, 1,皆既,total eclipse"
			,"2009/01/26,   0, 120,-1,金環,annular eclipse"
			,"2009/07/22,  70,-165, 1,皆既,total eclipse"
			,"2010/01/15,  15, 120, 0,金環,annular eclipse"
			,"2010/07/12,-170, -75,-1,皆既,total eclipse"
			,"2011/01/04,   0,  80, 1,部分,partial eclipse"
			//2010年代
			,"2012/05/21, 105,-105, 1,金環,annular eclipse"
			,"2012/11/14, 135, -80,-1,皆既,total eclipse"
			,"2013/05/10, 105,-135, 0,金環,annular eclipse"
			,"2013/11/03, -60,  45, 0,金環皆既,hybrid eclipse"
			,"2014/04/29,  30, 150,-1,金環,annular eclipse"
			,"2014/10/24,-150, -75, 1,部分,partial eclipse"
			,"2015/03/20, -45, 105, 1,皆既,total eclipse"
			,"2016/03/09,  90,-150, 0,皆既,total eclipse"
			,"2016/09/01, -15,  90, 0,金環,annular eclipse"
			,"2017/02/26,-105,  30,-1,金環,annular eclipse"
			,"2017/08/22,-165, -30, 1,皆既,total eclipse"
			,"2019/01/06,  90,-165, 1,部分,partial eclipse"
			,"2019/07/03,-165, -60,-1,皆既,total eclipse"
			,"2019/12/26,  45, 150, 0,金環,annular eclipse"
			//2020年代
			,"2020/06/21,  15, 150, 0,金環,annular eclipse"
			,"2020/12/15,-135,  15,-1,皆既,total eclipse"
			,"2021/06/10, -45,  90, 1,金環,annular eclipse"
			,"2021/12/04,-135, -45,-1,皆既,total eclipse"
			,"2022/05/01,-175, -90,-1,部分,partial eclipse"
			,"2022/10/25, -40,  75, 1,部分,partial eclipse"
			,"2023/04/20,  90, 170, 0,金環,annular eclipse"
			,"2023/10/15,-175, -30, 1,金環,annular eclipse"
			,"2024/04/09,-175, -20, 1,皆既,total eclipse"
			,"2024/10/03,-175, -30,-1,金環,annular eclipse"
			,"2025/03/29,-110,  90, 1,部分,partial eclipse"
			,"2025/09/22, 180, -30,-1,部分,partial eclipse"
			,"2026/02/17, -70,  60,-1,金環,annular eclipse"
			,"2026/08/13,-160,  10, 1,皆既,total eclipse"
			,"2027/02/07,-100,  10,-1,金環,annular eclipse"
			,"2027/08/02, -50, 105, 0,皆既,total eclipse"
			,"2028/01/27,-100,   0, 0,金環,annular eclipse"
			,"2028/07/22,  60, 175, 0,皆既,total eclipse"
			,"2029/01/15,-130, -30, 1,部分,partial eclipse"
			,"2029/06/12,  30, 120, 1,部分,partial eclipse"
			,"2029/07/12, -90, -60,-1,部分,partial eclipse"
			,"2029/12/06, 100, 160,-1,部分,partial eclipse"
			,"2030/06/01,   0, 150, 0,金環,annular eclipse"
			,"2030/11/25, -10, 155,-1,皆既,total eclipse"
			,"2031/05/21,   0, 120, 0,金環,annular eclipse"
			,"2031/11/15,-180, -75, 0,金環,annular eclipse"
			,"2032/05/09, -75,  30,-1,金環,annular eclipse"
			,"2032/11/03,  30, 170, 1,部分,partial eclipse"
			,"2033/03/31,-170, -15, 1,皆既,total eclipse"
			,"2033/09/23, -90, -10,-1,部分,partial eclipse"
			,"2034/03/20, -30,  90, 0,皆既,total eclipse"
			,"2034/09/13,-120, -10,-1,金環,annular eclipse"
			,"2035/03/10, 120,-105,-1,金環,annular eclipse"
			,"2035/09/02,  75, 170, 1,皆既,total eclipse"
			,"2036/02/27,  30, 175,-1,部分,partial eclipse"
			,"2036/07/23, -30,   0,-1,部分,partial eclipse"
			,"2036/08/22,-150,   0, 1,部分,partial eclipse"
			,"2037/01/16, -10,  75, 1,部分,partial eclipse"
			,"2037/07/13,  90, 180,-1,皆既,total eclipse"
			,"2038/01/05, -90,  50, 0,金環,annular eclipse"
			,"2038/07/02,-105,  45, 0,金環,annular eclipse"
			,"2038/12/26, 105, 180,-1,皆既,total eclipse"
			,"2039/06/22,-175,  15, 1,金環,annular eclipse"
			,"2039/12/16,-175,  20,-1,皆既,total eclipse"
			,"2040/05/11, 110, 175,-1,部分,partial eclipse"
			,"2040/11/05,-177, -45, 1,部分,partial eclipse"
	};

	//日食リストのキャッシュ判定用
	public float cachedLongitude = 0 ;
	/**
	 * With cachedLongitude, the place used for the last list rebuild; buildEclipseList reuses its
	 * results while the place stays within 0.5 degrees and 0.1 zone hours.
	 */
	public float cachedLatitude = 0 ;
	public float cachedTimeZone = 0 ;
	/**
	 * Date of each visible eclipse, appended by buildEclipseLabel in the same order as
	 * eclipseLabels; setSelectedEclipse clones from it.
	 */
	public ArrayList eclipseCalendars = new ArrayList() ;

	/**
	 * ピンチによる拡大縮小
	 */
	public final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		// Multiplies the zoom captured at gesture start by the detector's scale factor and clamps
		// it to 1..40, e.g. 4 × 2.5 = 10 and 20 × 3 = 60 → 40; onScaleEnd passes true to setZoom
		// instead of false.
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			zoom = pinchStartZoom * detector.getScaleFactor();
			if (zoom < 1.0f) { zoom = 1.0f; }
			if (zoom > 40.0f) { zoom = 40.0f; }
			starChart.setZoom(zoom, false) ;
			starChart.updateScene(null,true);
			return super.onScale(detector);
		}
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			pinchStartZoom = zoom;
			scaleState = 2;
			return super.onScaleBegin(detector);
		}
		// Recomputes the zoom the same way and commits it with setZoom(..., true), then marks the
		// gesture finished.
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			zoom = pinchStartZoom * detector.getScaleFactor();
			if (zoom < 1.0f) { zoom = 1.0f; }
			if (zoom > 40.0f) { zoom = 40.0f; }
			starChart.setZoom(zoom, true);
			starChart.updateScene(null,true);
			scaleState = 0;
			super.onScaleEnd(detector);
		}
	};

	// LocationListener
	public final LocationListener locationListener = new LocationListener() {
		// Fixes go to onLocationReceived; a disabled provider passes null, which
		// onLocationReceived ignores.
		@Override
		public void onLocationChanged(Location location) { onLocationReceived(location); }
		@Override
		public void onProviderDisabled(String provider) { onLocationReceived(null); }
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	public boolean mapMoved = false ;

	/**
	 * Returns false, so the hasGingerbread field is false and the seek bar theme branch in
	 * updateButtonTheme always runs.
	 */
	public static boolean hasGingerbread() {
		return false;
	}

	/**
	 * 各場所ボタンを表示するかどうか
	 * @param visibility
	 */
	public final void updateEachPlaceVisibility(int visibility){
		//タブレットか縦画面のみ表示
		boolean tabletOrPortrait = false;
		// The button is forced hidden unless the screen is a tablet or portrait, whatever
		// visibility the caller asked for.
		if (isTablet||portrait) {
			tabletOrPortrait = true ;
		}
		if (tabletOrPortrait == false) {
			visibility = View.INVISIBLE;
		}
		// Visible only when all conditions hold: requested visible, Japanese mode, day display, an
		// eclipse found for the date and a qualifying place; every other path ends hidden.
		if (englishMode == false&&visibility == View.VISIBLE) {
			if (starChart.nightVision == false) {
				if (AppSettings.hasEclipse) {
					// Only a place in the +9 hour zone between latitudes 23 and 46 qualifies, e.g.
					// 35.7 at +9 shows the button, while the same latitude at +8 hides it.
					if (timeZones[selectedLocation] == 9.0
							&& latitudes[selectedLocation]>23
							&& latitudes[selectedLocation]<46) {
						eachPlaceButton.setVisibility(View.VISIBLE) ;
						return;
					}
				}
			}
		}
		eachPlaceButton.setVisibility(View.INVISIBLE) ;
	}

	/**
	 * ヘルプボタンを表示するかどうか
	 * @param visibility
	 */
	public final void updateHelpVisibility(int visibility){
		//タブレットか縦画面のみ表示
		boolean tabletOrPortrait = false;
		// Same tablet-or-portrait gate as the each-place button; the help button is also hidden in
		// English mode and in night vision.
		if (isTablet||portrait) {
			tabletOrPortrait = true ;
		}
		if (tabletOrPortrait == false) {
			visibility = View.INVISIBLE;
		}
		if (englishMode) {
			helpButton.setVisibility(View.INVISIBLE) ;
		} else {
			if (visibility == View.VISIBLE) {
				if (starChart.nightVision == false) {
					helpButton.setVisibility(View.VISIBLE) ;
				} else {
					helpButton.setVisibility(View.INVISIBLE) ;
				}
			} else {
				helpButton.setVisibility(View.INVISIBLE) ;
			}
		}
	}

	/**
	 * 各場所ボタンクリック時
	 */
	public final void openEachPlaces() {
		// Passes the active place, display and mode flags and the date of shootingTime to
		// EachPlacesView; its result returns with code 1004, which onActivityResult uses only to
		// advance the tutorial.
		Intent eclipseIntent = new Intent(EclipseBook.this, EachPlacesView.class);
		try {
			float latitude = latitudes[selectedLocation];
			float longitude = longitudes[selectedLocation];
			Calendar cl = shootingTime;
			eclipseIntent.putExtra("Latitude", latitude);
			eclipseIntent.putExtra("Longitude", longitude);
			eclipseIntent.putExtra("TimeZone", timeZones[selectedLocation]);
			eclipseIntent.putExtra("DispWidth", displayWidth);
			eclipseIntent.putExtra("DispHeight", displayHeight);
			eclipseIntent.putExtra("EnglishMode", englishMode);
			eclipseIntent.putExtra("Portrait", portrait);
			eclipseIntent.putExtra("Tablet", isTablet);
			//食の日
			eclipseIntent.putExtra("Year", cl.get(Calendar.YEAR));
			// Calendar months are 0-based, so adding 1 sends 1..12.
			eclipseIntent.putExtra("Month", cl.get(Calendar.MONTH) + 1);
			eclipseIntent.putExtra("Day", cl.get(Calendar.DAY_OF_MONTH));

			startActivityForResult(eclipseIntent, 1004);
		} catch (Exception e) {
			Toast.makeText(EclipseBook.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * モードアイコン変更
	 */
	public final void updateModeIcon() {
		// House icon for the device position and airplane for a map-chosen place; the d variants
		// are used in night vision.
		if (starChart.nightVision) {
			if (nowLocation) {
				modeButton.setImageResource(R.drawable.house256d);
			} else {
				modeButton.setImageResource(R.drawable.airplane256d);
			}
		} else {
			if (nowLocation) {
				modeButton.setImageResource(R.drawable.house256);
			} else {
				modeButton.setImageResource(R.drawable.airplane256);
			}
		}
	}

	/**
	 * ヘルプボタン: チュートリアルの開始と終了
	 */
	public final void toggleHelp() {
		// Acts only in Japanese mode. With no tutorial open, it positions the balloons and starts
		// at Info1; otherwise it closes the tutorial.
		if (englishFlag == 0) {
			if (viewState == ViewState.NON) {
				showTutorial() ;
				viewState = ViewState.Info1 ;
				setViewState(viewState) ;
			} else {
				setViewState(ViewState.NON) ;
			}
		}
	}

	/**
	 * ナイトビジョン切替時などの再描写
	 */
	public final void refreshSkyView(boolean redraw) {
		// Night vision dims the dialog image to half alpha, uses dark red text and hides the
		// each-place button; day mode restores full alpha and white text, then re-evaluates the
		// button.
		if (starChart.nightVision) {
			dialogImage.setAlpha(128);
			dateTimeText.setTextColor(Color.rgb(80, 0, 0)) ;
			eachPlaceButton.setVisibility(View.INVISIBLE) ;
		} else {
			dialogImage.setAlpha(255);
			dateTimeText.setTextColor(Color.WHITE) ;
			updateEachPlaceVisibility(View.VISIBLE);
		}

		// The last argument is the hour difference between the selected place and the device zone,
		// as in every createInfoBitmap call.
		Bitmap infoBitmap = infoRenderer.createInfoBitmap(starChart.nightVision, locationNames[selectedLocation], sunDirection, eclipseDates, intervalMode,  timeZones[selectedLocation] - timeZones[0]) ;
		infoImage.setImageBitmap(infoBitmap) ;
		// onCreate passes false, which skips the sky redraw and renderer update and tells
		// updateButtonTheme to stay quiet.
		if (redraw) {
			redrawSky() ;
			updateSkyRenderer() ;
		}
		updateButtonTheme(!redraw) ;
	}

	/**
	 * Shows the overlay item whose index is the state's ordinal, or hides the overlay for NON. It
	 * then stores the state and switches the help icon to its active variant while a step is open.
	 */
	public final void setViewState(ViewState v) {
		if (v != ViewState.NON) {
			tutorialOverlay.show(v.ordinal()) ;
		} else {
			viewState = ViewState.NON ;
			//表示消える.
			tutorialOverlay.hide() ;
		}
		viewState = v ;
		if (v != ViewState.NON) {
			helpButton.setImageResource(R.drawable.help1_256a);
		} else {
			helpButton.setImageResource(R.drawable.help1_256);
		}
	}

	/**
	 * 左端日食選択リスト
	 */
	public final void showDateList() {
		// The list is two header rows (the select prompt and the end-selection entry) followed by
		// the eclipse labels and the final set-the-date entry; onEclipseSelected undoes the +2
		// offset.
		String[] eclipseStrings = buildEclipseList();
		eclipseCount = eclipseStrings.length;
		boolean[] availableDates = new boolean[eclipseCount + 2];
		// Every row is marked available.
		availableDates[1] = true;
		availableDates[0] = true;
		String[] dateStrings = new String[eclipseCount + 2];
		dateStrings[0] = getResources().getString(R.string.select_eclipse_date);
		dateStrings[1] = getResources().getString(R.string.select_eclipse_end);
		for (int i = 0; i < eclipseCount; ++i) {
			availableDates[i + 2] = true;
			dateStrings[i + 2] = eclipseStrings[i];
		}
		dateListAdapter = new EclipseListAdapter(this, dateStrings, availableDates, getResources());
		dateListAdapter.nightVision = starChart.nightVision ;
		dateListAdapter.tablet = isTablet ;
		// Highlights the current eclipse: index k becomes row k + 2, while -1 is passed through
		// unchanged.
		dateListAdapter.selectedIndex = solarEclipseIndex >= 0 ? solarEclipseIndex + 2 :  solarEclipseIndex ;
		dateListAdapter.setListener(this);
		dateList.setAdapter(dateListAdapter);
		dateList.setAdapter(dateListAdapter);

		dateList.setBackgroundColor(Color.argb(255, 0, 20, 40));
		// Dark blue background, or near-black red in night vision.
		int background= Color.argb(255, 0, 20, 40);
		if(starChart.nightVision== true){
			background=Color.argb(255, 5, 0, 0);
		}
		dateList.setBackgroundColor(background);
		dateList.setVisibility(View.VISIBLE);
		dateListToggle.setVisibility(View.VISIBLE);
		// Slides in from one list width to the left over 500 ms; hideDateList reverses the motion.
		float fromXDelta = dateList.getWidth();
		ObjectAnimator translateAnimation = ObjectAnimator.ofFloat(dateList,"translationX", -fromXDelta , 0);
		translateAnimation.setDuration(500);
		translateAnimation.start();
		translateAnimation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
			}
		});
		// Advances the tutorial if the list opens during the ShowList step; the date button's
		// click handler makes the same check.
		if (viewState == ViewState.ShowList) {
			setViewState(ViewState.ListTap);
		}
	}

	/**
	 * 位置情報の取得開始
	 */
	public void startLocationUpdates() {
		// Requests network-provider updates at most every 60 s or 1000 m, and only when the
		// manager exists and fine location is granted. A failure leaves locationListening false,
		// so onPause skips removeUpdates.
		if (locationManager != null) {
			try {
				if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
					return ;
				}
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 1000.0f, locationListener);
				locationListening = true;
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "例外が発生、位置情報のPermissionを許可していますか？", Toast.LENGTH_LONG).show();
				locationListening = false ;
			}
		}
	}

	/**
	 * タイムラプス用の画像生成呼び出し
	 */
	public final void startTimelapse(){
		// Computes the time-lapse frames around shootingTime; a failure is only logged, and the
		// slider and each-place button are hidden either way before the overlay is refreshed.
		try {
			starChart.computeEclipseFrames(eclipseDates, frameInterval, frameCount, shootingTime) ;
		} catch (Exception e) {
			e.printStackTrace() ;
		}
		timeSeekBar.setVisibility(View.INVISIBLE) ;
		updateEachPlaceVisibility(View.INVISIBLE) ;
		Bitmap infoBitmap = infoRenderer.createInfoBitmap(
				starChart.nightVision, locationNames[selectedLocation], sunDirection,
				eclipseDates, intervalMode, timeZones[selectedLocation] - timeZones[0]);
		infoImage.setImageBitmap(infoBitmap) ;
	}

	/**
	 * 起動ダイアログ用の設定を読み出し
	 */
	public final void loadStartUpPreferences() {
		// The StartUp flag is one-shot: when set, it is cleared and committed at once, so only
		// this launch takes the startup path in onCreate.
		SharedPreferences preferences = getSharedPreferences("TimeLapseStartUp", MODE_PRIVATE);
		showStartUp = preferences.getBoolean("StartUp", false);
		showStartDialog = preferences.getBoolean("ShowDialog", false) ;
		if (showStartUp) {
			SharedPreferences.Editor editor = (getSharedPreferences("TimeLapseStartUp", MODE_PRIVATE)).edit();
			editor.putBoolean("StartUp", false);
			editor.commit();
		}
	}

	/**
	 * チュートリアルを次の段階へ進める
	 */
	public final void advanceViewState() {
		// Tapping the balloon text advances only these steps: Info1 → ShowList, and SelectPlace →
		// SelectOff → InfoEnd → NON. The other steps move on from their own controls.
		if (viewState != ViewState.NON) {
			if (viewState == ViewState.Info1) {
				setViewState(ViewState.ShowList) ;
			} else if (viewState == ViewState.SelectPlace) {
				setViewState(ViewState.SelectOff) ;
			} else if (viewState == ViewState.SelectOff) {
				setViewState(ViewState.InfoEnd) ;
			} else if (viewState == ViewState.InfoEnd) {
				setViewState(ViewState.NON) ;
			}
		}
	}

	/**
	 * 位置情報を受け取った時の更新
	 * @param location
	 */
	public final void onLocationReceived(Location location) {
		// A null location changes nothing. A fix overwrites slot 0 only, so the chart moves only
		// when slot 0 is selected.
		if (location != null) {
			latitudes[0] = (float)location.getLatitude();
			longitudes[0] = (float)location.getLongitude();
			noLocationFix = false ;
			++gpsFixCount;
			// Caps the fix count at 10.
			if (gpsFixCount > 10) gpsFixCount = 10;
			// Altitude and position feed the GeomagneticField whose declination onSensorChanged
			// subtracts to turn magnetic azimuth into true azimuth.
			float altitude = (float)location.getAltitude() ;
			//地磁気補正の為のGeomagneticField
			geomagneticField = new GeomagneticField(latitudes[0], longitudes[0], altitude, new Date().getTime()) ;
			// Slot 0's zone is the device's raw UTC offset, without daylight saving.
			timeZones[0] = getTimeZoneOffset();
			// Compares slot 1's longitude with its zone's central meridian at 15 degrees per hour:
			// longitude 139.7 at zone 9 gives |139.7 - 135| = 4.7, within 20, so locationMoved
			// stays false.
			double diff=Math.abs(longitudes[1] - timeZones[1] * 180.0f / 12.0f);
			if (diff<=20) {
				locationMoved=false;
			} else {
				locationMoved=true;
			}
			// Switches back to the device position once it arrives at the map-chosen place.
			if (nowLocation==false) {
				if (Math.abs(latitudes[0]-latitudes[1])<coordTorelance && Math.abs(longitudes[0]-longitudes[1])<coordTorelance) {
					//現場所
					nowLocation = true ;
					updateModeIcon() ;
				}
			}

			starChart.setLocation(timeZones[selectedLocation], latitudes[selectedLocation], longitudes[selectedLocation], timeZones[0]);
		}
	}

	/**
	 * フレーム更新用ループ
	 */
	public final void updateFrame() {
		// Each 30 ms timer tick runs on the UI thread and, in order, finishes loading, handles the
		// delayed first display, eases the view, refreshes live time, drives inertia, throttles
		// previews and counts down post-mode-change refreshes.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// At 100% loading, applies the saved mode and schedules the first view 10 ticks
				// later.
				if (loading) {
					progressBar.setProgress(starChart.loadProgress) ;
					if (starChart.loadProgress == 100) {
						applyTimeMode(false) ;
						loading = false ;
						firstViewDelay = 10 ;
					}
				}
				if (firstViewDelay > 0) {
					firstViewDelay-- ;
					// Shows the sky view and controls, renders a snapshot at the eclipse time or
					// the current time, and restores any tutorial step loaded from preferences.
					if (firstViewDelay == 0) {
						showSkyView() ;
						setControlsVisible(true) ;
						if (intervalMode) {
							starChart.prepareSnapshot(shootingTime);
						} else {
							Calendar cl = Calendar.getInstance();
							starChart.prepareSnapshot(cl);
						}
						starChart.requestRenderSafe() ;
						if (englishMode == false && viewState != ViewState.NON) {
							showTutorial() ;
							setViewState(viewState) ;
						}
					}
				}
				// Easing runs only once sliderTicks drops below zero; pinning it at -1 keeps it
				// from counting down further.
				if (--sliderTicks < 0) {
					sliderTicks = -1 ;
					if (pendingUpdate) {
						// Unwraps azimuth across north before easing: target 350 with saved 10
						// differs by 340, which is over 300, so saved becomes 370 and the view
						// moves the short 20 degrees instead of 340.
						if (targetAzimuth - savedAzimuth > 300) {
							savedAzimuth = savedAzimuth + 360 ;
						} else if (savedAzimuth - targetAzimuth > 300) {
							savedAzimuth = savedAzimuth - 360 ;
						}
						// Moves one eighth of the remaining distance per tick, e.g. a 40-degree
						// gap becomes 35, then 30.6; within 0.01 degrees the easing stops and the
						// 16-tick rest starts.
						savedAzimuth = savedAzimuth + (targetAzimuth - savedAzimuth) * 0.125f ;
						savedPitch = savedPitch + (targetPitch - savedPitch) * 0.125f ;
						starChart.setViewAngles(savedAzimuth, savedPitch);
						starChart.requestRenderSafe() ;
						if (Math.abs(targetAzimuth - savedAzimuth) < 0.01f &&  Math.abs(targetPitch - savedPitch) < 0.01f) {
							pendingUpdate = false ;
							sliderTicks = 16 ;
						}
					}
				}
				frameCounter++ ;
				// Every 1001 ticks the live chart moves to the current time, unless inertial
				// scrolling is running or an eclipse is shown.
				if (frameCounter > 1000) {
					frameCounter = 0 ;
					if (starChart.inertiaActive == false) {
						if (intervalMode == false) {
							Calendar cl = getCurrentTime();
							starChart.setTime(cl, true);
							starChart.updateScene(cl, true);
						}
					}
				}
				if (starChart.inertiaActive) {
					starChart.updateInertia(false) ;
				}
				// Rebuilds the sky renderer when the chart's angle factor has moved more than 2
				// from the one it was built with.
				if (Math.abs(angleFactor - starChart.angleFactor) > 2.0f){
					updateSkyRenderer() ;
					panCounter = 0 ;
				}
				// The preview is redrawn only on the third tick with more than 0.5 degrees of pan,
				// to limit bitmap rendering; in eclipse mode the info overlay follows.
				if (Math.abs(lastPitch - starChart.elevation) > 0.5f || Math.abs(lastAzimuth - starChart.azimuth) > 0.5f) {
					panCounter++ ;
					if (panCounter > 2) {
						updateSkyPreview() ;
						panCounter = 0 ;
						if (intervalMode) {
							Bitmap infoBitmap = infoRenderer.createInfoBitmap(
									starChart.nightVision, locationNames[selectedLocation], sunDirection,
									eclipseDates, intervalMode, timeZones[selectedLocation] - timeZones[0]);
							infoImage.setImageBitmap(infoBitmap) ;
						}
					}
				}
				// Counts down the forced renders set by applyTimeMode. In eclipse mode, the last
				// two ticks re-apply the slider time instead, and each arms pendingCount for one
				// more re-application 20 ticks later.
				if (refreshCountdown > 0) {
					refreshCountdown-- ;
					if (refreshCountdown < 2 && intervalMode) {
						applySliderTime(timeSeekBar.getProgress()) ;
						pendingCount = 20 ;
					} else {
						starChart.requestRenderSafe() ;
					}
				}
				if (pendingCount > 0) {
					pendingCount-- ;
					if (pendingCount == 0) {
						applySliderTime(timeSeekBar.getProgress()) ;
					}
				}
			}
		});
	}

	/**
	 * 拡大表示とタイムラプス表示の切り替え
	 */
	public final void toggleZoomMode() {
		// eventsReady decides the direction: if set, the frames are cleared and the marker view at
		// zoom 40 with the slider returns; otherwise the frames are computed and shown at
		// timelapseZoom. The Thumbnail and ThumbOff tutorial steps advance in the matching
		// direction.
		if (starChart.eventsReady) {
			//タイムラプス表示→マーカー表示
			starChart.clearTimelapse() ;
			zoom = 40.0f ;
			timeSeekBar.setVisibility(View.VISIBLE);
			updateEachPlaceVisibility(View.VISIBLE);
			if (viewState == ViewState.ThumbOff) {
				setViewState(ViewState.EachPlace);
			}
		} else {
			//マーカー表示→タイムラプス表示
			startTimelapse() ;
			zoom = timelapseZoom ;
			timeSeekBar.setVisibility(View.INVISIBLE);
			updateEachPlaceVisibility(View.INVISIBLE);
			if (viewState == ViewState.Thumbnail) {
				setViewState(ViewState.ThumbOff);
			}
		}
		starChart.setZoom(zoom, false);
		// Both directions recentre the slider at 240, which is shootingTime itself.
		timeSeekBar.setProgress(240) ;
		applySliderTime(240) ;
	}

	/**
	 * 経緯度テーブルの1行から、現在の観測地で見える日食なら表示用の日付を作る
	 * @param line
	 * @return 見えない場合は null
	 */
	public final String buildEclipseLabel(String line) {
		// Splitting with limit -1 keeps trailing empty fields, so a row with any field count other
		// than six is rejected.
		String[] items = line.split(",",-1);
		if (items.length == 6) {
			float startDegree = Float.parseFloat(items[1].trim());
			float endDegree = Float.parseFloat(items[2].trim()) ;
			float localDegree = longitudes[selectedLocation] ;
			// Bands crossing 180 degrees have start greater than end; adding 360 to the end and to
			// a negative local longitude makes them contiguous, e.g. band 105..-105 becomes
			// 105..255, and longitude -120 becomes 240, inside it.
			if (startDegree > endDegree) {
				endDegree += 360 ;
				if (localDegree < 0) {
					localDegree += 360 ;
				}
			}
			// Hemisphere flag 1 requires a northern place, -1 a southern one, and 0 accepts both;
			// a place exactly on the equator passes only with 0.
			int hemisphereFlag = Integer.parseInt(items[3].trim());
			if (startDegree <= localDegree && endDegree >= localDegree ) {
				//北半球・南半球・両方
				if ((latitudes[selectedLocation] > 0 && hemisphereFlag > 0)
					|| (latitudes[selectedLocation] < 0 && hemisphereFlag < 0)
					|| (hemisphereFlag == 0)) {
					String[] dates = items[0].split("/", 0);
					Calendar cl=Calendar.getInstance();
					// The table month is 1-based, hence the -1; the time is set to 09:00 and then
					// moved back 540 minutes.
					cl.set(Integer.parseInt(dates[0]), Integer //年・月・日
							.parseInt(dates[1]) - 1, Integer
							.parseInt(dates[2]), 9, 0);
					//テーブルの時刻は日本時間
					cl.add(Calendar.MINUTE, -540) ;
					// The row is kept only when entries 0, 1, 3 and 4 exist, entry 3 is before
					// entry 1 and entry 4 is after entry 0, the test named for the eclipse
					// beginning before sunset and ending after sunrise.
					Calendar[] dateArray = starChart.computeEclipseTimes(cl);
					if (dateArray[0] != null && dateArray[1] != null && dateArray[3] != null && dateArray[4] != null) {
						int beginVsSunset = dateArray[3].compareTo(dateArray[1]) ;
						int endVsSunrise = dateArray[4].compareTo(dateArray[0]) ;
						if (beginVsSunset < 0 && endVsSunrise > 0) {
							// Appended only for visible eclipses, which keeps eclipseCalendars
							// aligned with the labels collected by buildEclipseList.
							eclipseCalendars.add(cl) ;
							String pattern = englishMode ? "MMM.dd.yyyy" : "yyyy/MM/dd" ;
							DateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
							Calendar cl2 = (Calendar)cl.clone() ;
							// The label date is shifted by the place's zone difference from the
							// device, so an eclipse near midnight can carry the neighbouring day.
							cl2.add(Calendar.MINUTE, (int)((timeZones[selectedLocation] - timeZones[0]) * 60)) ;
							return format.format(cl2.getTime()) ;
						}
					}
				}
			}
		}
		return null ;
	}

	/**
	 * Starts updates at once when fine location is granted, otherwise asks; a later grant arrives
	 * through onRequestPermissionsResult.
	 */
	public void requestLocationIfAllowed() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			startLocationUpdates();
		} else {
			requestLocationPermission();
		}
	}

	/**
	 * アプリ設定の読み込み
	 */
	public final void loadPreferences() {
		// Reads the EclipseBook preferences into this activity and the chart, so starChart must
		// already exist. Any exception jumps to the catch block, which resets everything to
		// default location values and live mode.
		try {
			SharedPreferences preferences = getSharedPreferences("EclipseBook", MODE_PRIVATE);
			showIntro = preferences.getBoolean("Shokai", true) ;
			intervalMode = preferences.getBoolean("IntervalImageMode", false);
			if (shootingTime == null) {
				shootingTime = Calendar.getInstance();
			}
			if (userTime == null) {
				userTime = Calendar.getInstance() ;
			}
			DateFormat format = new SimpleDateFormat
					("yyyy/MM/dd HH:mm", Locale.ENGLISH);
			// Times are stored as yyyy/MM/dd HH:mm text, with the current value formatted the same
			// way as the default; an unparsable value resets both calendars to now.
			String tempDate = preferences.getString("ShootingTime",format.format(shootingTime.getTime()));
			String tempUser = preferences.getString("ShootingTimeUser", format.format(userTime.getTime()));

			try {
				Date shootingDate = new Date(format.parse(tempDate).getTime());
				shootingTime.setTime(shootingDate) ;
				Date userDate = new Date(format.parse(tempUser).getTime());
				userTime.setTime(userDate) ;
			} catch (Exception e) {
				shootingTime = Calendar.getInstance();
				userTime = Calendar.getInstance();
			}
			mapZoom = preferences.getFloat("LatLngZoom", 7.0f);

			starChart.nightVision = preferences.getBoolean("NightVision", false);
			// The 1000 default marks a missing saved map position; on Amazon devices that sets
			// useDefaultLocation before slot 0 is read from its own keys.
			latitudes[0] = preferences.getFloat("Latitude", 1000.0f);
			if (isAmazon) {
				if (latitudes[0] == 1000.0f) {
					useDefaultLocation = true ;
				}
			}
			//現在位置
			latitudes[0] = preferences.getFloat("NowLatitude", defaultLatitude);
			longitudes[0] = preferences.getFloat("NowLongitude", defaultLongitude);
			timeZones[0] = preferences.getFloat("NowTimeZone", defaultTimeZone) ;
			locationNames[0] = preferences.getString("NowLocName", "---");
			//地図位置
			latitudes[1] = preferences.getFloat("Latitude", defaultLatitude);
			longitudes[1] = preferences.getFloat("Longitude", defaultLongitude);
			timeZones[1] = preferences.getFloat("TimeZone", defaultTimeZone) ;
			locationNames[1] = preferences.getString("LocName", "---");
			nowLocation = preferences.getBoolean("NowLocation", nowLocation);

			selectedLocation = 1 ;
			if (nowLocation) {
				selectedLocation = 0 ;
			}
			// The stored index is +1, so the default 0 gives -1, meaning no eclipse.
			solarEclipseIndex = preferences.getInt("SolarEclipse", 0) - 1;

			samsungDevice = preferences.getBoolean("Samsung", false) ;
			starChart.nightVision = preferences.getBoolean("NightVision", false);
			zoom = preferences.getFloat("ScaleFactor", 1.0f) ;
			starChart.angleFactor = preferences.getFloat("AngleFactor", starChart.defaultAngleFactor);
			starChart.moonDeform = preferences.getBoolean("MoonDeform", true);
			starChart.seizaLine = preferences.getBoolean("SeizaLine",true);
			starChart.showSkyLine = preferences.getBoolean("ShowSkyLine", true) ;
			showSunCenter = preferences.getBoolean("ShowSunCenter", true);
			// Forced on regardless of the saved ShowTmEclipse value.
			showTimeEclipse = true ;
			showAnimation = preferences.getBoolean("ShowAnimetion", true);
			starChart.raDecLine = preferences.getInt("RaDecLine", 2);
			autoDirection = preferences.getBoolean("AutoDirAngle", false);
			starChart.azimuth = preferences.getFloat("StartDir", 180.0f);
			starChart.elevation = preferences.getFloat("StartAngle", 20.0f);

			tutorialLevel = preferences.getInt("LvlTutorial", 0) ;
			int tutorial = preferences.getInt("Tutorial", -1);
			// A level below 1 forces step 1 (Info1) and raises the level to 1.
			if (tutorialLevel < 1) {
				tutorial = 1 ;
				tutorialLevel = 1 ;
			}
			// In English mode viewState stays as it was; otherwise the saved ordinal is mapped
			// back, and -1 (nothing saved) gives Info1.
			if (englishMode == false) {
				ViewState v0 = null ;
				if (tutorial >= 0) {
					v0 = viewStateOf(tutorial) ;
				} else {
					v0 = ViewState.Info1 ;
				}
				viewState = v0 ;
			}

		} catch (Exception e2) {
			//デフォルト
			starChart.nightVision = false;
			latitudes[0] = defaultLatitude;
			longitudes[0] = defaultLongitude;
			timeZones[0] = defaultTimeZone;
			locationNames[0] = "Tokyo";
			latitudes[1] = defaultLatitude;
			longitudes[1] = defaultLongitude;
			timeZones[1] = defaultTimeZone;
			locationNames[1] = "Tokyo";
			nowLocation = true ;
			samsungDevice = false ;
			starChart.nightVision = false;
			starChart.seizaLine = true;
			starChart.showSkyLine = true;
			zoom = 1.0f ;
			starChart.angleFactor = starChart.defaultAngleFactor;
			starChart.moonDeform = true;
			showSunCenter = true;
			showTimeEclipse = true ;
			starChart.raDecLine = 2;
			showAnimation = true;
			autoDirection = false;
			starChart.azimuth = 180.0f;
			starChart.elevation = 20.0f;
			selectedLocation = 0 ;
			intervalMode = false ;
			shootingTime = Calendar.getInstance() ;
			userTime = Calendar.getInstance() ;
			mapZoom = 7.0f ;
		}
		// Runs after both paths: moonDeform is forced on and the loaded zoom is pushed to the
		// chart.
		prefsLoaded = true ;
		starChart.moonDeform = true;
		starChart.setZoom(zoom, false) ;
	}

	/**
	 * アプリ設定の保存
	 */
	public final void savePreferences() {
		// Writes the keys loadPreferences reads, with solarEclipseIndex stored +1; commit writes
		// synchronously before returning, including when called from onPause.
		SharedPreferences preferences = getSharedPreferences("EclipseBook", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("NightVision", starChart.nightVision);

		editor.putFloat("Latitude", latitudes[1]);
		editor.putFloat("Longitude", longitudes[1]);
		editor.putFloat("TimeZone", timeZones[1]);
		editor.putString("LocName", locationNames[1]);

		//位置
		editor.putFloat("NowLatitude", latitudes[0]);
		editor.putFloat("NowLongitude", longitudes[0]);
		editor.putFloat("NowTimeZone", timeZones[0]);
		editor.putString("NowLocName", locationNames[0]);
		editor.putBoolean("NowLocation", nowLocation);

		editor.putInt("SolarEclipse", solarEclipseIndex + 1);

		editor.putBoolean("Samsung", samsungDevice);
		editor.putBoolean("NightVision", starChart.nightVision);
		editor.putFloat("ScaleFactor", zoom);
		editor.putFloat("AngleFactor", starChart.angleFactor);
		editor.putBoolean("MoonDeform", starChart.moonDeform);
		editor.putBoolean("SeizaLine", starChart.seizaLine);
		editor.putBoolean("ShowSkyLine", starChart.showSkyLine) ;
		editor.putBoolean("ShowSunCenter", showSunCenter);
		editor.putBoolean("ShowTmEclipse", showTimeEclipse);
		editor.putBoolean("ShowAnimetion", showAnimation);
		editor.putInt("RaDecLine", starChart.raDecLine);
		editor.putBoolean("AutoDirAngle", starChart.autoDirAngle);
		editor.putFloat("StartDir", starChart.azimuth);
		editor.putFloat("StartAngle", starChart.elevation);

		editor.putInt("LvlTutorial", tutorialLevel) ;
		// Stores the tutorial step's ordinal, and viewStateOf maps it back, so reordering
		// ViewState changes the meaning of saved values.
		editor.putInt("Tutorial", viewState.ordinal());
		editor.putBoolean("IntervalImageMode", intervalMode);
		DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH);
		editor.putString("ShootingTime", format.format(shootingTime.getTime()));
		editor.putString("ShootingTimeUser", format.format(userTime.getTime()));
		//経緯度画面ズーム
		editor.putFloat("LatLngZoom", mapZoom) ;
		editor.commit();
	}

	/**
	 * 太陽中心モードbitmap描写
	 */
	public final void updateSkyPreview(){
		// Renders from the chart's current direction and records that direction, so updateFrame
		// measures further panning from here.
		Bitmap skyBitmap = skyRenderer.render(starChart.azimuth, starChart.elevation, starChart.nightVision) ;
		skyImage.setImageBitmap(skyBitmap) ;
		lastAzimuth = starChart.azimuth ;
		lastPitch = starChart.elevation ;
	}

	/**
	 * Swaps the loading header for the sky view and applies the saved auto-direction flag; only
	 * live mode redraws at the current time, since eclipse mode keeps its own time.
	 */
	public final void showSkyView() {
		listHeaderImage.setVisibility(View.INVISIBLE) ;
		dialogImage.setVisibility(View.VISIBLE);
		cursorImage.setVisibility(View.INVISIBLE);
		starChart.autoDirAngle = autoDirection ;
		if (intervalMode == false) {
			redrawSky() ;
		}
		thumbnailImage.setVisibility(View.INVISIBLE) ;
		skyImage.setVisibility(View.VISIBLE);
	}

	/**
	 * 日食リストクリック時
	 */
	@Override
	public void onEclipseSelected(int index) {
		// Row 0, the prompt, is ignored. Row 1 gives index -1, which clears the selection; later
		// rows map to index - 2, and the last row to eclipseMatchCount, which opens the date
		// picker.
		if (index > 0) {
			setSelectedEclipse(index - 2) ;
			savePreferences();
			hideDateList();
			dateListAdapter=null;
			// Advances the tutorial to Slider only for a listed eclipse, not for the date entry.
			if (index-2>=0 && index-2 < eclipseMatchCount && viewState == ViewState.ListTap) {
				setViewState(ViewState.Slider);
			}
		}
	}

	/**
	 * 日食の選択を解除して現在時刻の表示に戻す
	 */
	public final void clearEclipseSelection() {
		// Returns to live mode: -1 makes applyTimeMode take its current-time branch, and then the
		// eclipse controls are hidden and the play icon is updated.
		solarEclipseIndex = -1 ;
		starChart.clearTimelapse() ;
		applyTimeMode(false) ;
		timeSeekBar.setVisibility(View.INVISIBLE);
		dateTimeText.setVisibility(View.INVISIBLE) ;
		updateEachPlaceVisibility(View.INVISIBLE);
		updatePlayIcon() ;
	}

	/**
	 * サムネイルを黒で初期化
	 */
	public final void clearThumbnail(int width, int height) {
		// Creates an opaque black bitmap of the given size for the thumbnail.
		Bitmap eclipseBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		eclipseBitmap.eraseColor(Color.rgb(0, 0, 0));
		thumbnailImage.setImageBitmap(eclipseBitmap) ;
	}

	/**
	 * 日食リストの文字列作成.
	 * @return
	 */
	public final String[] buildEclipseList() {
		// Rebuilds from eclipseTable only when the place has moved beyond the cache tolerances or
		// nothing matched last time; a rebuild also resets solarEclipseIndex to -1, since list
		// positions may change.
		String afterCaption ;
		if (Math.abs(cachedLongitude-longitudes[selectedLocation])>0.5
				|| Math.abs(cachedLatitude-latitudes[selectedLocation])>0.5
				|| Math.abs(cachedTimeZone-timeZones[selectedLocation])>0.1
				|| eclipseMatchCount == 0) {
			eclipseMatchCount = 0 ;
			eclipseCalendars.clear() ;
			eclipseLabels.clear() ;
			eclipseTypes.clear() ;
			for (int i = 0; i < eclipseTable.length;++i) {
				String s = buildEclipseLabel(eclipseTable[i]) ;
				if (s!= null) {
					eclipseLabels.add(s) ;
					eclipseMatchCount++ ;
					String[] items = eclipseTable[i].split(",",-1);
					if (items.length == 6) {
						// The type name is in column 5 in English mode and column 4 in Japanese.
						int n = englishMode ? 5 : 4 ;
						eclipseTypes.add(items[n]);
					} else {
						eclipseTypes.add(" ") ;
					}
				}
			}
			cachedLongitude = longitudes[selectedLocation] ;
			cachedLatitude = latitudes[selectedLocation] ;
			cachedTimeZone = timeZones[selectedLocation] ;
			solarEclipseIndex = -1 ;
		}
		// One extra slot at the end holds the set-the-date caption, so the array is never empty.
		String[] labels = new String[eclipseMatchCount + 1] ;
		for (int j = 0; j < eclipseMatchCount ; j++) {
			labels[j] = (String)eclipseLabels.get(j) + "  " + (String)eclipseTypes.get(j) ;
			// Japanese labels append 食 (eclipse) to the type, e.g. 金環 becomes 金環食.
			if (englishMode == false) {
				labels[j] += "食" ;
			}
		}
		Resources r=getResources();

		afterCaption = r.getString(R.string.set_the_date);

		labels[eclipseMatchCount] = afterCaption ;

		return labels ;
	}

	/**
	 * 現在時刻の取得
	 * @return
	 */
	public final Calendar getCurrentTime() {
		return Calendar.getInstance();
	}

	/**
	 * スライダーから算出される時刻取得
	 * @return
	 */
	public final Calendar getSliderTime() {
		// Adds two minutes per slider step, e.g. progress 240 gives shootingTime + 480 minutes;
		// applySliderTime calls it only for negative offsets and otherwise adds (offset - 240)
		// minutes itself.
		int progress = timeSeekBar.getProgress();
		Calendar cl = (Calendar)shootingTime.clone() ;
		cl.add(Calendar.MINUTE, progress * 2) ;
		return cl ;
	}

	/**
	 * 端末の現在のタイムゾーンを取得
	 * @return
	 */
	public final float getTimeZoneOffset() {
		// Raw offset in hours, without daylight saving, e.g. 32400000 ms gives 9.0 and 19800000 ms
		// gives 5.5.
		TimeZone def = TimeZone.getDefault();
		int timeZoneMs = def.getRawOffset();
		return timeZoneMs / (1000 * 60 * 60.0f);
	}

	/**
	 * viewState.ordinal()からViewStateを取得
	 * @param ordinal
	 * @return
	 */
	public final ViewState viewStateOf(int ordinal) {
		// Unknown ordinals, including -1, give NON.
		for (ViewState s : ViewState.values()) {
			if (s.ordinal() == ordinal) {
				return s ;
			}
		}
		return ViewState.NON ;
	}

	/**
	 * ダイアログリストを閉じる
	 */
	public final void hideDateList() {
		// The list and its toggle are hidden only when the 500 ms slide finishes, so both stay
		// visible during the animation.
		float toXDelta = dateList.getWidth();
		ObjectAnimator translateAnimation = ObjectAnimator.ofFloat(dateList,"translationX", 0, -toXDelta);
		translateAnimation.setDuration(500L);
		translateAnimation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				dateList.setVisibility(View.INVISIBLE);
				dateListToggle.setVisibility(View.INVISIBLE);
			}
		});
		translateAnimation.start();
	}

	/**
	 * チュートリアルの吹き出し位置と文言を設定
	 */
	public final void showTutorial() {
		// Twelve balloon anchors indexed by ViewState ordinal, computed from the current view
		// positions, so the method needs laid-out views; toggleHelp and the first display after
		// loading call it.
		PointF[] points = {
				new PointF(0.0f, 0.0f),
				new PointF(displayWidth / 2 - tutorialImage.getWidth() / 2, displayHeight / 2 - tutorialImage.getHeight() / 2),
				new PointF(dateButton.getLeft() + dateButton.getWidth(), dateButton.getTop() + dateButton.getHeight()),
				new PointF(displayWidth / 2 - tutorialImage.getWidth() / 2, displayHeight / 2 - tutorialImage.getHeight() / 2),
				new PointF(timeSeekBar.getLeft() + timeSeekBar.getWidth() / 2 - tutorialImage.getWidth() / 2, timeSeekBar.getTop() - tutorialImage.getHeight()),
				new PointF(playButton.getLeft() - tutorialImage.getWidth(), playButton.getTop() - tutorialImage.getHeight()),
				new PointF(playButton.getLeft() - tutorialImage.getWidth(), playButton.getTop() - tutorialImage.getHeight()),
				new PointF(eachPlaceButton.getLeft() - tutorialImage.getWidth(), eachPlaceButton.getTop() + eachPlaceButton.getHeight()),
				new PointF(eachPlaceButton.getLeft() - tutorialImage.getWidth(), eachPlaceButton.getTop() + eachPlaceButton.getHeight()),
				new PointF(modeButton.getLeft() - tutorialImage.getWidth(), modeButton.getTop() + modeButton.getHeight()),
				new PointF(dateButton.getLeft() + dateButton.getWidth(), dateButton.getTop() + dateButton.getHeight()),
				new PointF(helpButton.getLeft() - tutorialImage.getWidth(), helpButton.getTop() - tutorialImage.getHeight())};
		// Each message starts with a number and a semicolon that tutorialOverlay receives with the
		// text; messages[i] pairs with points[i] and ViewState ordinal i, and index 0 is empty.
		String[] messages = {"",
				"0;日食選択ボタンの長押しで、選択された日食のサムネイル表示を行う機能を追加しました。\n説明が不要な時は画面右下の緑の'?'ボタンをタップしてください。",
				"1;最初に日食選択ボタンをタップして日食選択リストを表示します。",
				"3;日食をタップして選択してください。",
				"6;このスライダーを動かすと、時刻が変わって日食の様子を見ることが出来ます。",
				"9;このボタンは部分食が始まり最大食にになった後、部分食の終わりまでの一連の状況を表示します。",
				"9;このボタンをもう一度タップして、戻してください。",
				"2;このボタンは日食の各地の最大食の状況を表示します。",
				"2;表示されるまで数秒時間がかかりますので、そのままお待ち下さい。",
				"8;このボタンで現在地以外の観測場所を地図上で設定することが出来ます。",
				"7;日食選択を終了するにはもう一度日食選択ボタンをタップして、一番上の[日食表示終了]を選びます。",
				"11;以上で、Solar Book アプリの説明を終了します。\nもう一度この説明を見たい場合はこの画面右下の'?'ボタンをタップします"};
		tutorialOverlay.setImages(new int[]{
				R.drawable.tutrial2_nnj,R.drawable.tutrial2_lt,R.drawable.tutrial2_rt,
				R.drawable.tutrial2_nn,R.drawable.tutrial2_lb,R.drawable.tutrial2_nnj2,
				R.drawable.tutrial2_cb,R.drawable.tutrial2_ltj,R.drawable.tutrial2_rtj,
				R.drawable.tutrial2_rb,R.drawable.tutrial2_rbj,R.drawable.tutrial2_rbj2
		}) ;
		tutorialOverlay.setup(displayWidth, displayHeight, tutorialImage, tutorialText);
		// The bound 12 matches both arrays and the number of ViewState values.
		for (int i = 0; i < 12; i++) {
			PointF point = points[i];
			tutorialOverlay.setItem(i, point.x, point.y, messages[i]);
		}
	}

	/**
	 * タブレット画面かどうかの判定
	 */
	public final boolean isTabletScreen() {
		// Tablet when the size class is at least large and the diagonal exceeds 6.5 inches, or
		// when it is xlarge with one of the listed densities; e.g. 1200×1920 px at 240 dpi is 5 ×
		// 8 inches, about 9.4 diagonal.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		float widthPixels = metrics.widthPixels;
		int densityDpi = metrics.densityDpi;
		// Pixels divided by dots per inch gives inches.
		float widthInch = widthPixels / densityDpi;
		float heightInch = (float) metrics.heightPixels / densityDpi;
		float diagonal = (float) Math.sqrt(widthInch * widthInch + heightInch * heightInch);
		Context context = getApplicationContext();
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE && diagonal > 6.5f) {
			return true;
		}
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			int dpi = context.getResources().getDisplayMetrics().densityDpi;
			if (dpi == DisplayMetrics.DENSITY_MEDIUM || dpi == DisplayMetrics.DENSITY_HIGH || dpi == DisplayMetrics.DENSITY_DEFAULT || dpi == DisplayMetrics.DENSITY_TV || dpi == DisplayMetrics.DENSITY_XHIGH) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 日食画像表示画面を開く
	 */
	public final void openEclipseView() {
		// Acts only with an eclipse or picked date selected. It sends the active place, display
		// and mode data, the date of shootingTime and the moon bitmap width to EclipseSolarView;
		// any exception shows the screen error toast.
		if (solarEclipseIndex >= 0) {
			Intent eclipseIntent = new Intent(EclipseBook.this, EclipseSolarView.class);
			try {
				Bitmap moonBitmap = starChart.getEclipseBitmap(shootingTime);
				eclipseIntent.putExtra("Latitude", latitudes[selectedLocation]);
				eclipseIntent.putExtra("Longitude", longitudes[selectedLocation]);
				eclipseIntent.putExtra("TimeZone", timeZones[selectedLocation]);
				eclipseIntent.putExtra("DispWidth", displayWidth);
				eclipseIntent.putExtra("DispHeight", displayHeight);
				eclipseIntent.putExtra("MoonImgSize", moonBitmap.getWidth());
				eclipseIntent.putExtra("NightVision", starChart.nightVision);
				eclipseIntent.putExtra("Tablet", isTablet);
				eclipseIntent.putExtra("Portrait", portrait);
				eclipseIntent.putExtra("IxEnglish", englishFlag);
				eclipseIntent.putExtra("EclipseYear", shootingTime.get(Calendar.YEAR));
				eclipseIntent.putExtra("EclipseMonth", shootingTime.get(Calendar.MONTH) + 1);
				eclipseIntent.putExtra("EclipseDate", shootingTime.get(Calendar.DAY_OF_MONTH));
				eclipseIntent.putExtra("TimeZoneOffset", timeZones[selectedLocation] - timeZones[0]);
				StarChartGLSurfaceView.logTime(shootingTime, "日食の日付");
				startActivity(eclipseIntent);
			} catch (Exception e) {
				Toast.makeText(EclipseBook.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 太陽中心視野の画角変更時の再取得
	 */
	public final void updateSkyRenderer() {
		// Records the factor given to the renderer so updateFrame can detect the next change.
		skyRenderer.setAngleFactor(starChart.angleFactor, starChart.nightVision);
		angleFactor = starChart.angleFactor ;
		updateSkyPreview() ;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Handles only RESULT_OK, by request code: 1002 map location, 1003 date string, 1001 settings,
	 * 1004 each-place screen. Afterwards, eclipse mode re-applies the slider time and live mode
	 * just re-renders.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 1002) {
				// Picking a place on the map stops device location updates until the next resume.
				if (locationListening) {
					locationManager.removeUpdates(locationListener);
				}
				locationListening = false;
				boolean myLocation = data.getBooleanExtra("MyLocation", false);
				latitudes[1] = data.getFloatExtra("Latitude", latitudes[1]);
				longitudes[1] = data.getFloatExtra("Longitude", longitudes[1]);
				// Choosing my location on the map keeps the device zone for slot 1.
				if (myLocation) {
					timeZones[1] = timeZones[0];
				} else {
					timeZones[1] = data.getFloatExtra("TimeZone", timeZones[1]);
				}
				mapZoom = data.getFloatExtra("LatLngZoom", 7.0f);
				locationNames[1] = data.getStringExtra("LocName");
				nowLocation = false ;

				// If the picked place coincides with the device position, slot 0 is used and takes
				// the picked name.
				if (Math.abs(latitudes[0]-latitudes[1])<coordTorelance && Math.abs(longitudes[0]-longitudes[1])<coordTorelance){
					//現場所
					nowLocation = true ;
					locationNames[0] = locationNames[1];
				}
				selectedLocation = 1 ;
				if (nowLocation) {
					selectedLocation = 0 ;
				}
				starChart.setLocation(timeZones[selectedLocation], latitudes[selectedLocation], longitudes[selectedLocation], timeZones[0]);
				// A place change drops any eclipse selection and returns to live mode; otherwise
				// live mode is re-applied for the new place.
				eclipseDates = starChart.computeEclipseTimes(shootingTime) ;
				if (solarEclipseIndex >= 0) {
					clearEclipseSelection() ;
				} else {
					applyTimeMode(false) ;
				}
				updateModeIcon() ;
				savePreferences();
			} else if (requestCode == 1003) {
				String shooting = data.getStringExtra("ShootingTime");
				// Expects yyyy/MM/dd; that date at midnight becomes shootingTime and is marked as
				// the date entry, index eclipseMatchCount.
				String[] dates = shooting.split("/", 0);
				Calendar calendar = Calendar.getInstance();
				calendar.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]), 0, 0);
				userTime = calendar;
				shootingTime = (Calendar) calendar.clone();
				solarEclipseIndex = eclipseMatchCount ;
				applyTimeMode(true);
				starChart.autoDirAngle = false;
				timeSeekBar.setProgress(240);
				applySliderTime(240);
				savePreferences();
			} else if (requestCode == 1001) {
				boolean nightVision = data.getBooleanExtra("NightVision", starChart.nightVision);
				boolean sunCenter = data.getBooleanExtra("ShowSunCenter", showSunCenter);
				int raDecLine = data.getIntExtra("RaDecLine", starChart.raDecLine);
				// Only a changed night-vision flag triggers the full refresh and re-render.
				if (starChart.nightVision != nightVision) {
					starChart.nightVision = nightVision;
					refreshSkyView(true);
					starChart.requestRenderSafe();
				}
				if (showSunCenter != sunCenter) {
					showSunCenter = sunCenter;
				}
				if (starChart.raDecLine != raDecLine) {
					starChart.raDecLine = raDecLine;
				}
				savePreferences();
				// Settings have closed, so the startup dialog flag is cleared.
				setShowDialog(false) ;
				if (intervalMode) {
					starChart.prepareSnapshot(shootingTime);
				} else {
					Calendar cl = Calendar.getInstance() ;
					starChart.prepareSnapshot(cl);
				}
			} else if (requestCode == 1004 && viewState == ViewState.EachPlace2) {
				setViewState(ViewState.SelectPlace);
			}
			if (intervalMode) {
				int progress = timeSeekBar.getProgress() ;
				applySliderTime(progress) ;
			} else {
				starChart.requestRenderSafe();
			}
		}
	}

	/**
	 * ダイアログの出力選択肢
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// English unless the default locale equals Locale.JAPAN (ja_JP).
		englishFlag = 1 ;
		englishMode = true ;
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			englishMode = false ;
			englishFlag = 0 ;
		}

		hasGingerbread = hasGingerbread();
		isTablet = isTabletScreen();
		// Display.getWidth and getHeight give pixels; displayMax keeps the longer side.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		displayMax = displayWidth;
		if (displayWidth < displayHeight) {
			displayMax = displayHeight;
		}

		String brand = Build.BRAND ;
		if (brand.equals("Amazon") == true) {
			isAmazon = true ;
		}

		// Window flag set. It must be set before a setContentView
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE) ;
		if (isTablet) {
			setContentView(R.layout.solar_book_tablet);
		} else {
			setContentView(R.layout.solar_book);
		}
		starChart = (StarChartGLSurfaceView)findViewById(R.id.starchartGLSurfaceView1);
		starChart.languageIndex = englishMode ? 1 : 0 ;
		//開始時ウィンドウ
		loadStartUpPreferences() ;
		// Startup launch resets the shooting time, map name, zoom and time-lapse settings before
		// loadPreferences, which then reads shootingTime from saved values if present.
		if (showStartUp) {
			shootingTime = Calendar.getInstance();
			locationNames[1] = "";
			mapZoom = 7.0f ;
			frameInterval = 300 ;
			frameCount = 50 ;
		}
		// Must follow findViewById, because loadPreferences writes into starChart; the location
		// and bitmap setup that follows uses the loaded values.
		this.loadPreferences();
		starChart.setLocation(timeZones[selectedLocation], latitudes[selectedLocation], longitudes[selectedLocation], timeZones[0]);
		Bitmap moonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_moon_sip) ;
		Bitmap earthBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.earth50_85) ;
		starChart.setEclipseBitmaps(moonBitmap, earthBitmap) ;

		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		accelerometers = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		magnetometers = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		gyroscopes = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);

		// The chart view itself is the gesture listener.
		gestureDetector = new GestureDetector(this, starChart);
		scaleDetector = new ScaleGestureDetector(this, scaleListener);

		//日食選択ボタン
		dateButton = (ImageButton)findViewById(R.id.imageButton4);
		// A tap opens the eclipse list; a long press opens the eclipse image screen.
		dateButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showDateList();
				if (viewState == ViewState.ShowList) {
					setViewState(ViewState.ListTap);
				}
			}
		});
		dateButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				//食画像表示
				openEclipseView() ;
				return true;
			}
		});

		//設定
		settingsButton = (ImageButton)findViewById(R.id.imageButton1);
		settingsButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				starChart.objectSelected = false ;
				openSettings() ;
			}
		});
		//観測地変更
		modeButton = (ImageButton)findViewById(R.id.imageButton2);
		modeButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				starChart.objectSelected = false ;
				openLocationSettings();
			}
		});
		modeButton.setVisibility(View.INVISIBLE) ;
		//各地の日食
		eachPlaceButton = (ImageButton)findViewById(R.id.imageButton5);
		eachPlaceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				starChart.objectSelected = false ;
				if (viewState == ViewState.EachPlace) {
					setViewState(ViewState.EachPlace2);
				}
				openEachPlaces() ;
			}
		});
		eachPlaceButton.setVisibility(View.INVISIBLE) ;
		//再生・タイムラプス
		playButton = (ImageButton)findViewById(R.id.imageButton3);
		// In eclipse mode the play button toggles between time-lapse and marker view; in live mode
		// it toggles sensor-driven direction.
		playButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (intervalMode) {
					//タイムラプス
					toggleZoomMode() ;
				} else {
					// 自動方向モード
					toggleAutoDirection() ;
				}
			}
		});
		//ヘルプ
		helpButton = (ImageButton)findViewById(R.id.imageButton6);
		helpButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				toggleHelp() ;
			}
		});
		helpButton.setVisibility(View.INVISIBLE) ;
		//顔
		tutorialImage = (ImageView)findViewById(R.id.imageViewTutorial);
		tutorialImage.setVisibility(View.INVISIBLE) ;
		//テキスト
		tutorialText = (TextView) findViewById(R.id.textViewTutorial);
		tutorialText.setTextColor(Color.WHITE) ;
		if (isTablet==false) {
			tutorialText.setTextSize(12.0f) ;
		}
		tutorialText.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				advanceViewState() ;
			}
		});
		tutorialText.setVisibility(View.INVISIBLE) ;
		//listView1Date
		dateList = (ListView)findViewById(R.id.listView1Date);
		dateList.setVisibility(View.INVISIBLE);
		//imageButton1obj
		dateListToggle = (ImageButton)findViewById(R.id.imageButton1obj);

		dateListToggle.setBackgroundColor(Color.argb(0, 20, 20, 20));
		dateListToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideDateList() ;
			}
		});
		dateListToggle.setVisibility(View.INVISIBLE);
		// Screen density is passed to infoRenderer along with the language and tablet flags.
		float density = getResources().getDisplayMetrics().density;
		infoRenderer.setup(englishMode, isTablet, density );
		infoImage = (ImageView) findViewById(R.id.imageView5);
		listHeaderImage = (ImageView)findViewById(R.id.imageView1);
		dialogImage = (ImageView)findViewById(R.id.imageView2);
		dialogImage.setVisibility(View.INVISIBLE);
		cursorImage = (ImageView)findViewById(R.id.imageView4);
		skyImage = (ImageView) findViewById(R.id.imageView8);
		skyImage.setVisibility(View.INVISIBLE);
		// The first preview uses angle factor 1; updateFrame calls updateSkyRenderer once it sees
		// the chart's factor differ by more than 2.
		skyRenderer = new SkyRenderer(displayWidth, displayHeight) ;
		skyRenderer.setAngleFactor(1.0f, starChart.nightVision) ;
		Bitmap skyBitmap = skyRenderer.render(starChart.azimuth, starChart.elevation, starChart.nightVision) ;
		skyImage.setImageBitmap(skyBitmap) ;
		portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		thumbnailImage = (ImageView) findViewById(R.id.imageView50);
		clearThumbnail(displayWidth, displayHeight) ;
		float titleTextSize = 28 ;
		if (isTablet == false) {
			titleTextSize = 18 ;
		}
		titleText = (TextView) findViewById(R.id.textView1);
		titleText.setTextColor(Color.WHITE);
		titleText.setTextSize(titleTextSize);
		titleText.setText(getResources().getString(R.string.app_name));
		dateTimeText = (TextView)findViewById(R.id.textView3);
		dateTimeText.setTextColor(Color.WHITE) ;
		float timeTextSize = 22 ;
		if (isTablet == false) {
			timeTextSize = 18 ;
		}
		dateTimeText.setTextSize(timeTextSize);
		// The initial date text is shootingTime shifted by the zone difference, formatted as
		// applySliderTime does; it stays hidden until a mode shows it.
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH);
		Calendar cl = (Calendar)shootingTime.clone() ;
		cl.add(Calendar.MINUTE, (int)((timeZones[selectedLocation] - timeZones[0]) * 60)) ;
		dateTimeText.setText(dateFormat.format(cl.getTime())) ;
		dateTimeText.setVisibility(View.INVISIBLE) ;
		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		progressBar.setMax(100) ;
		progressBar.setProgress(starChart.loadProgress) ;
		timeSeekBar = (SeekBar)findViewById(R.id.seekBar1);
		timeSeekBar.setProgress(0);
		timeSeekBar.setMax(480);
		// Ignored while starChart.seekMode is 1; otherwise every progress change re-renders at
		// that time.
		timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (starChart.seekMode != 1) {
					applySliderTime(progress) ;
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Releasing the slider moves the tutorial from Slider to Thumbnail.
				if (viewState == ViewState.Slider) {
					setViewState(ViewState.Thumbnail);
				}
			}
		});
		Bitmap moonBitmap512 = BitmapFactory.decodeResource(getResources(), R.drawable.img_moon_512) ;
		starChart.setMoonBitmap(moonBitmap512) ;
		// false: no redraw yet, since the chart is still loading.
		refreshSkyView(false) ;
		// The controls start visible unless this is a startup launch.
		startupState = showStartUp ? 1 : 0 ;
		loading = true ;
		if (startupState == 0) {
			setControlsVisible(true) ;
		} else {
			setControlsVisible(false) ;
		}
		// Obtained last; location updates begin in onResume.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Treats the picked date at midnight like the date entry of the list: it enters eclipse mode
	 * around it, turns off auto direction, centres the slider and saves. DatePicker months are
	 * 0-based, as Calendar expects.
	 */
	@Override
	public void onDateSet(DatePicker view, int y, int m, int d) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(y, m, d, 0, 0);
		userTime = calendar;
		shootingTime = (Calendar) calendar.clone();
		// applyTimeMode recomputes intervalMode from solarEclipseIndex, which setSelectedEclipse
		// sets to eclipseMatchCount before opening the picker.
		intervalMode = true ;
		applyTimeMode(true);
		starChart.autoDirAngle = false;
		timeSeekBar.setProgress(240);
		applySliderTime(240);
		savePreferences();
	}

	@Override
	public void onPause() {
		// Undoes what onResume set up, namely sensor listeners, location updates and the refresh
		// timer, then saves.
		super.onPause();
		if (accelerometers != null) {
			sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		}
		if (magnetometers != null) {
			sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
		}
		if (gyroscopes != null) {
			sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
		}

		if (locationListening) {
			locationManager.removeUpdates(locationListener);
		}

		locationListening = false;
		// The timer is created in onResume, so it exists whenever onPause runs.
		refreshTimer.cancel();

		savePreferences();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE:
				// Only a grant of the first requested permission starts updates; a denial leaves
				// the saved or default position in place.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startLocationUpdates();
				}
				break;
		}
	}

	@Override
	public void onResume() {
		// Registers the three sensor types at normal rate, requests location, and starts a fresh
		// refresh timer; onPause reverses each step.
		super.onResume();
		if (accelerometers != null) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		if (magnetometers != null) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		if (gyroscopes != null) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		requestLocationIfAllowed();	//位置情報取得
		refreshTimer = new Timer("StarChartUpdate");
		TimerTask refreshTask = new TimerTask() {
			@Override
			public void run() { updateFrame(); }
		};
		// First tick after 30 ms, then every 30 ms; updateFrame hands the work to the UI thread.
		refreshTimer.scheduleAtFixedRate(refreshTask, 30, 30);
	}

	/**
	 * センサー値が変化した時の方位・傾きの更新
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Accelerometer and magnetometer events each refresh their own reading; the orientation is
		// then recomputed on every event, gyroscope events included.
		float[] orientation = new float[3];
		boolean flipped = false ;
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:	//3軸加速度センサ
				accelerometerValues = event.values.clone();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:	//地磁気センサ
				magneticValues = event.values.clone();
				noMagneticData = false;
				break;
		}
		float[] inR = new float[16];
		float[] I = new float[16];
		float[] outR = new float[16];

		if(accelerometerValues!=null && magneticValues!=null)
		{
			SensorManager.getRotationMatrix(inR, I,
					accelerometerValues, magneticValues);

			// 画面が縦か横かで軸の割り当てを変更
			portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ;
			Context context = getApplicationContext();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			int rotation = disp.getRotation();
			samsungDevice = false ;
			// samsungDevice is set when orientation and rotation disagree: portrait at 90/270, or
			// landscape at 0/180. The empty first branch keeps false for portrait at 0/180.
			if (portrait&&(rotation == Surface.ROTATION_0||rotation == Surface.ROTATION_180)) {
			} else if (portrait&&(rotation == Surface.ROTATION_90||rotation == Surface.ROTATION_270)){
				samsungDevice = true ;
			} else if (portrait==false&&(rotation == Surface.ROTATION_0||rotation == Surface.ROTATION_180)) {
				samsungDevice = true ;
			}
			// 画面の向きによってremapCoordinateSystemの第2,3引数の指定を変える
			if (samsungDevice == false && portrait == false) {
				SensorManager.remapCoordinateSystem(inR,
						SensorManager.AXIS_Z, SensorManager.AXIS_Y,
						outR);
			} else {
				SensorManager.remapCoordinateSystem(inR,
						SensorManager.AXIS_Y, SensorManager.AXIS_Z,
						outR);
			}

			// 値の取得
			SensorManager.getOrientation(outR, orientation);
			float azimuth = orientation[0]; // 方位角
			if (portrait) {
				// In portrait, the azimuth is turned back 90 degrees into 0..360, e.g. 30 becomes
				// 300 and -30 becomes 240; pitch comes from the third angle and roll from the
				// second.
				float azim1 = (float)Math.toDegrees(orientation[0]) ;
				if (azim1>=0) {
					azim1 = azim1 - 90 ;
					if (azim1 < 0) azim1 += 360 ;
				} else {
					azim1 = azim1 + 180 + 90 ;
				}
				azimuthAngle = azim1 ;
				pitchAngle = Math.toDegrees(orientation[2]) ;
				rollAngle = Math.toDegrees(orientation[1]) ;
			} else {
				if (samsungDevice) {
					pitchAngle = Math.toDegrees(orientation[2]) ;
				} else {
					pitchAngle = - Math.toDegrees(orientation[2]) ;
				}
				// A landscape pitch beyond ±90 is folded back, e.g. 120 → 60 or -120 → -60, and
				// the flipped flag later turns azimuth by 180 and keeps roll's sign.
				if (Math.abs(pitchAngle)>90) {
					if (pitchAngle>=0) {
						pitchAngle = 180 - pitchAngle ;
					} else {
						pitchAngle = -180 - pitchAngle ;
					}
					flipped = true ;
				}
				// Converts radians to degrees and adds 90, after raising negatives by 360: -0.5
				// rad ≈ -28.6° gives 331.4 + 90 = 421.4, wrapped to 61.4 below.
				if (azimuth >= 0)
					azimuthAngle = (float)Math.toDegrees(azimuth) + 90.0 ; // radians -> degrees
				else
					azimuthAngle = ((float)Math.toDegrees(azimuth) + 360.0f) + 90.0 ; // radians -> degrees

				if (samsungDevice == true) {
					azimuthAngle += 180 ;
					if (azimuthAngle >= 360) azimuthAngle = azimuthAngle - 360 ;
				}
				if (azimuthAngle >= 360) azimuthAngle = azimuthAngle - 360 ;
				if (flipped) {
					azimuthAngle += 180 ;
					if (azimuthAngle >= 360) azimuthAngle = azimuthAngle - 360 ;
				}

				if (flipped) {
					rollAngle = Math.toDegrees(orientation[1]) ;
				} else {
					rollAngle = - Math.toDegrees(orientation[1]) ;
				}
			}
			// Once a location fix exists, subtracts the magnetic declination to give true azimuth,
			// then wraps to 0..360.
			if (geomagneticField != null) {
				azimuthAngle = azimuthAngle - geomagneticField.getDeclination() ;
				if (azimuthAngle<0) {
					azimuthAngle = azimuthAngle + 360 ;
				}
				if (azimuthAngle >= 360) azimuthAngle = azimuthAngle - 360 ;
			}
			if (starChart.autoDirAngle) {
				// Converts compass azimuth to the chart's convention as 450 - a, wrapped, e.g. 90
				// gives 360 → 0 and 180 gives 270.
				float azim = 450 - (float)(azimuthAngle) ;
				if (azim >= 360.0) azim = (float)(azim - 360.0) ;
				float diff ;
				if (zoom>zoomThreshold) {
					diff = 0.6f ;
				} else {
					diff = 1.2f ;
				}
				// Dead band: a new target is taken only when azimuth or pitch moves beyond diff
				// degrees; updateFrame eases toward it.
				if (Math.abs(targetAzimuth - azim)>diff||Math.abs(targetPitch - pitchAngle)>diff) {
					targetAzimuth = azim ;
					targetPitch = (float)(pitchAngle) ;
					pendingUpdate = true ;
				}
			}
		}
	}

	/**
	 * タッチイベント
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Swipe and scroll handling applies only in manual direction mode, while pinch zoom works
		// in every mode; returning false leaves the event unconsumed.
		if (starChart.autoDirAngle==false) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (swipeStarted) {
					if (event.getX() - touchStartX > 20.0f) { showDateList(); }
				} else {
					//慣性スクロール
					long timing = Calendar.getInstance().getTimeInMillis();
					// A release within 100 ms of the chart's last scroll starts inertial
					// scrolling.
					if (timing - starChart.lastScrollTime < 100L) {
						starChart.updateInertia(true) ;
					}
				}
				swipeStarted = false;
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchStartX = (int)event.getX() ;
				touchStartY = (int)event.getY() ;
				// A touch starting in the leftmost 50 px counts as a swipe to open the list, not a
				// scroll.
				if (touchStartX < 50) { swipeStarted = true; }
				starChart.inertiaActive = false ;
			} else  if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (swipeStarted == false) {
					int currX = (int)event.getX() ;
					int currY = (int)event.getY() ;
					long timing = Calendar.getInstance().getTimeInMillis();
					if (timing - lastScrollTime > 100L) {
						// Distances are previous minus current, so dragging 10 px right passes -10
						// for x.
						starChart.onScroll(event, null, touchStartX - currX, touchStartY - currY);
					}
					touchStartX = currX ;
					touchStartY = currY ;
				}
			}
		}
		scaleDetector.onTouchEvent(event);
		return false;
	}

	/**
	 * 日食表示モードと現在時刻表示モードの切り替え
	 * @param showToast 日食が無い時にメッセージを出すか
	 */
	public final void applyTimeMode(boolean showToast) {
		// Central mode switch: solarEclipseIndex >= 0 selects eclipse mode around shootingTime,
		// otherwise live mode at the current time. Both paths set the chart's location, zoom and
		// time and rebuild the overlay, then refreshCountdown forces 5 ticks of re-rendering.
		int visibility = View.VISIBLE ;
		intervalMode = solarEclipseIndex >= 0 ;
		starChart.intervalMode = intervalMode ;
		starChart.moonDeform = true ;
		if (intervalMode) {
			starChart.moonDeform = false ;
			starChart.setScrollStop(0) ;
			updateButtonTheme(false) ;
			timeSeekBar.setMax(480) ;
			starChart.setLocation(timeZones[selectedLocation], latitudes[selectedLocation], longitudes[selectedLocation], timeZones[0]);
			// With an eclipse found, shootingTime moves to entry 2 of the computed times; without
			// one it falls back to entry 0, and the no-eclipse toast may show.
			// AppSettings.hasEclipse records which case applied for updateEachPlaceVisibility.
			eclipseDates = starChart.computeEclipseTimes(shootingTime) ;
			if (starChart.eclipseInfo != null) {
				shootingTime = (Calendar) eclipseDates[2].clone() ;
				AppSettings.hasEclipse = true ;
			} else {
				shootingTime = (Calendar) eclipseDates[0].clone() ;
				AppSettings.hasEclipse = false ;
				eachPlaceButton.setVisibility(View.INVISIBLE) ;
				if (showToast) {
					Toast.makeText(this, R.string.no_eclipse_of_the_sun, Toast.LENGTH_LONG).show();
				}
			}
			starChart.prepareSnapshot(shootingTime) ;
			starChart.updateScene(shootingTime, true) ;
			starChart.setTime(shootingTime, true) ;
			SphericalMath.Vector3 event = starChart.eclipseInfo ;
			if (event != null) {
				sunDirection = event ;
				// Converts sun longitude to chart azimuth as 360 - (degrees - 90), wrapped into
				// 0..360, e.g. 30 degrees gives 420 → 60.
				float azim = 360 - ((float) Math.toDegrees(event.longitude) - 90) ;
				targetAzimuth = azim ;
				if (azim >= 360) { targetAzimuth = azim - 360 ; }
				if (targetAzimuth < 0) { targetAzimuth = targetAzimuth + 360 ; }
				targetPitch = (float) Math.toDegrees(sunDirection.latitude) ;
				// Easing starts from the chart's current direction and moves toward the sun.
				savedAzimuth = starChart.azimuth ;
				savedPitch = starChart.elevation ;
				pendingUpdate = true ;
			}
			// eventsReady decides between the time-lapse frames and the marker view with the
			// slider at its centre.
			if (starChart.eventsReady) {
				startTimelapse() ;
				zoom = timelapseZoom ;
				timeSeekBar.setVisibility(View.INVISIBLE) ;
				updateEachPlaceVisibility(View.INVISIBLE) ;
			} else {
				starChart.clearTimelapse() ;
				zoom = 40.0f ;
				timeSeekBar.setProgress(240) ;
				timeSeekBar.setVisibility(View.VISIBLE) ;
				updateEachPlaceVisibility(View.VISIBLE) ;
			}
			starChart.setZoom(zoom, false) ;
			DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH);
			Calendar cl = (Calendar) shootingTime.clone() ;
			cl.add(Calendar.MINUTE, (int)((timeZones[selectedLocation] - timeZones[0]) * 60)) ;
			dateTimeText.setText(format.format(cl.getTime())) ;
			Bitmap infoBitmap = infoRenderer.createInfoBitmap(starChart.nightVision, locationNames[selectedLocation], sunDirection, eclipseDates, intervalMode, timeZones[selectedLocation] - timeZones[0]) ;
			infoImage.setImageBitmap(infoBitmap) ;
		} else {
			starChart.setScrollStop(0) ;
			zoom = 1.0f ;
			eclipseDates = starChart.computeEclipseTimes(getCurrentTime()) ;
			starChart.setLocation(timeZones[selectedLocation], latitudes[selectedLocation], longitudes[selectedLocation], timeZones[0]);
			starChart.setZoom(zoom, false) ;
			Calendar cl = getCurrentTime() ;
			starChart.updateScene(cl, true) ;
			starChart.setTime(cl, true) ;
			starChart.prepareSnapshot(cl) ;
			Bitmap infoBitmap = infoRenderer.createInfoBitmap(starChart.nightVision, locationNames[selectedLocation], sunDirection, eclipseDates, false, timeZones[selectedLocation] - timeZones[0]) ;
			infoImage.setImageBitmap(infoBitmap) ;
			visibility = View.INVISIBLE ;
		}
		// In eclipse mode both branches above already set these, and time-lapse hides them.
		if (!intervalMode) {
			timeSeekBar.setVisibility(visibility) ;
			updateEachPlaceVisibility(visibility) ;
		}
		dateTimeText.setVisibility(visibility) ;
		refreshCountdown = 5 ;
	}

	/**
	 * Alias for refreshSky, used by refreshSkyView and showSkyView.
	 */
	public final void redrawSky() {
		refreshSky() ;
	}

	/**
	 * 現在時刻で星図を更新
	 */
	public final void refreshSky() {
		// Moves the chart to the current time and requests a render; eclipse mode does not go
		// through here.
		Calendar cl = getCurrentTime() ;
		starChart.updateScene(cl, true) ;
		starChart.requestRenderSafe() ;
	}

	/**
	 * スライダー位置の時刻を表示に反映
	 * @param offset スライダー値(負の時はスライダーから取得)
	 */
	public final void applySliderTime(float offset) {
		// offset is a slider value 0..480 with 240 as shootingTime, one minute per step, so 300
		// shows shootingTime + 60 minutes; negative offsets read the slider through getSliderTime.
		// Any pending easing is cancelled, and chart exceptions are swallowed, so no render is
		// requested then.
		pendingUpdate = false ;
		if (resumeFlag) {
			resumeFlag = false ;
		}
		Calendar cl ;
		if (offset < 0.0f) {
			cl = getSliderTime() ;
		} else {
			cl = (Calendar) shootingTime.clone();
			cl.add(Calendar.MINUTE, (int)(offset-240));
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH);
		Calendar formatC = (Calendar) cl.clone();
		formatC.add(Calendar.MINUTE, (int)((timeZones[selectedLocation] - timeZones[0]) * 60)) ;
		String s = format.format(formatC.getTime());
		dateTimeText.setText(s) ;
		try {
			// Sun-centred mode points the view straight at the sun, with the same azimuth
			// conversion as applyTimeMode and no easing.
			if (showSunCenter) {
				//太陽中心
				starChart.applyTime(cl, true) ;
				sunDirection = starChart.getSunDisc(cl);
				float azim = 360 - (float)(Math.toDegrees(sunDirection.longitude) - 90) ;
				targetAzimuth = azim ;
				if (azim >= 360) { targetAzimuth = azim - 360 ; }
				if (azim < 0) {	targetAzimuth = azim + 360 ;}
				targetPitch = (float) Math.toDegrees(sunDirection.latitude) ;
				starChart.setViewAngles(targetAzimuth, targetPitch);
			} else {
				starChart.updateScene(cl, false) ;
			}
			starChart.requestRenderSafe() ;
		} catch (Exception e) {

		}
	}

	// 追加：パーミッションダイアログを出して、ユーザーが「許可」を選んだときに
	// onRequestPermissionsResult() の中で startLocationUpdates() を呼ぶ
	public final void requestLocationPermission() {
		// If the system says a rationale should be shown, the request waits for the OK button of
		// an explanation dialog; otherwise it is made at once. Either way the answer reaches
		// onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("位置情報パーミッション").setMessage("星図を表示するためには位置情報取得の権限が必要です").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(EclipseBook.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
				}
			});
			dialog.create().show();
			return;
		}
		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
	}

	/**
	 * 日付選択ダイアログ表示
	 */
	public final void showDatePicker() {
		// Hands the picker its initial date through static AppSettings fields taken from userTime;
		// the month stays 0-based.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(userTime.getTime());
		AppSettings.pickerYear = calendar.get(Calendar.YEAR);
		AppSettings.pickerMonth = calendar.get(Calendar.MONTH);
		AppSettings.pickerDay = calendar.get(Calendar.DAY_OF_MONTH);
		new DatePickerFragment().show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * 経緯度指定画面表示
	 */
	public final void openLocationSettings() {
		// Sends both slots, the map zoom and the display flags; the chosen place comes back
		// through onActivityResult with code 1002.
		Intent mapIntent = new Intent(EclipseBook.this, LocationSettings.class);
		try {
			mapIntent.putExtra("Latitude", latitudes[1]);
			mapIntent.putExtra("Longitude", longitudes[1]);
			mapIntent.putExtra("TimeZone", timeZones[1]);
			mapIntent.putExtra("LocName", locationNames[1]);
			mapIntent.putExtra("LatLngZoom", mapZoom);
			mapIntent.putExtra("Latitude0", latitudes[0]);
			mapIntent.putExtra("Longitude0", longitudes[0]);
			mapIntent.putExtra("TimeZone0", timeZones[0]);
			mapIntent.putExtra("DispWidth", displayWidth);
			mapIntent.putExtra("DispHeight", displayHeight);
			mapIntent.putExtra("Gingerbread", hasGingerbread);
			mapIntent.putExtra("EnglishMode", englishMode);
			mapIntent.putExtra("Portrait", portrait);
			mapIntent.putExtra("Tablet", isTablet);
			startActivityForResult(mapIntent, 1002);
		} catch (Exception e) {
			Toast.makeText(EclipseBook.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 再生ボタン
	 */
	public final void updatePlayIcon() {
		// Moons icon in eclipse mode, otherwise a pause icon that shows the auto-direction state;
		// d variants for night vision.
		if (starChart.nightVision) {
			if (intervalMode) {
				playButton.setImageResource(R.drawable.moons_256d);
			} else if (starChart.autoDirAngle) {
				playButton.setImageResource(R.drawable.pause1_256d);
			} else {
				playButton.setImageResource(R.drawable.pause2_256d);
			}
		} else {
			if (intervalMode) {
				playButton.setImageResource(R.drawable.moons_256);
			} else if (starChart.autoDirAngle) {
				playButton.setImageResource(R.drawable.pause1_256);
			} else {
				playButton.setImageResource(R.drawable.pause2_256);
			}
		}
	}

	/**
	 * センサーによる自動方向と手動操作の切り替え
	 */
	public final void toggleAutoDirection() {
		// With no magnetic reading yet, auto mode is forced off without a message; turning it on
		// records the current view as the easing start.
		if (noMagneticData) {
			starChart.autoDirAngle = false ;
			return ;
		}
		boolean wasAuto = starChart.autoDirAngle ;
		starChart.autoDirAngle = !wasAuto ;
		if (!wasAuto) {
			savedAzimuth = starChart.azimuth ;
			savedPitch = starChart.elevation ;
			Toast.makeText(this, R.string.auto_dir_angle, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.manual_dir_angle, Toast.LENGTH_SHORT).show();
		}
		updatePlayIcon() ;
	}

	/**
	 * 日食リストで選ばれた項目を反映
	 * @param index 日食の番号(件数と同じ時は日付指定)
	 */
	public final void setSelectedEclipse(int index) {
		// Index 0..count-1 selects a listed eclipse. Index equal to count marks the date entry and
		// opens the picker, leaving the mode change to onDateSet. Anything else clears the
		// selection.
		if (index >= 0 && index < eclipseMatchCount) {
			solarEclipseIndex = index ;
		} else {
			if (index == eclipseMatchCount) {
				solarEclipseIndex = eclipseMatchCount ;
				showDatePicker() ;
				return ;
			}
			solarEclipseIndex = -1 ;
		}
		if (solarEclipseIndex >= 0 && solarEclipseIndex < eclipseMatchCount) {
			// Cloned so that later mode and slider changes never touch the calendar cached for the
			// list.
			shootingTime = (Calendar) ((Calendar) eclipseCalendars.get(solarEclipseIndex)).clone() ;
			intervalMode = true ;
			applyTimeMode(false) ;
			starChart.autoDirAngle = false ;
			timeSeekBar.setProgress(240) ;
			applySliderTime(240) ;
			timeSeekBar.setVisibility(View.VISIBLE) ;
			dateTimeText.setVisibility(View.VISIBLE) ;
			updateEachPlaceVisibility(View.VISIBLE) ;
			updatePlayIcon() ;
			if (viewState == ViewState.ListTap) {
				setViewState(ViewState.Slider) ;
			}
		} else {
			clearEclipseSelection() ;
		}
	}

	/**
	 * 起動ダイアログ用の設定を保存
	 * @param value
	 */
	public final void setShowDialog(boolean value) {
		// Updates the field and the ShowDialog preference together, committed synchronously.
		showStartDialog = value ;
		SharedPreferences.Editor editor = (getSharedPreferences("TimeLapseStartUp", MODE_PRIVATE)).edit();
		editor.putBoolean("ShowDialog", value);
		editor.commit();
	}

	/**
	 * 操作ボタンと読み込み表示の切り替え
	 */
	public final void setControlsVisible(boolean visible) {
		// The controls and the loading title and progress are shown inversely; on a normal launch
		// that is still loading, the sky view images are shown as well.
		int visibility = visible ? View.VISIBLE : View.INVISIBLE ;
		int loadingVisibility = visible ? View.INVISIBLE : View.VISIBLE ;
		settingsButton.setVisibility(visibility) ;
		modeButton.setVisibility(visibility) ;
		playButton.setVisibility(visibility) ;
		titleText.setVisibility(loadingVisibility) ;
		progressBar.setVisibility(loadingVisibility) ;
		updateHelpVisibility(visibility) ;
		if (startupState == 0 && loading) {
			listHeaderImage.setVisibility(View.INVISIBLE) ;
			dialogImage.setVisibility(View.VISIBLE) ;
			cursorImage.setVisibility(View.INVISIBLE) ;
			skyImage.setVisibility(View.VISIBLE) ;
		}
	}

	/**
	 * 設定画面表示
	 */
	public final void openSettings() {
		// Sets the startup dialog flag before launching settings and clears it if the launch
		// fails; onActivityResult clears it on return with code 1001.
		Intent settingsIntent = new Intent(EclipseBook.this, SettingsDialog.class);
		try {
			setShowDialog(true) ;
			settingsIntent.putExtra("NightVision", starChart.nightVision);
			settingsIntent.putExtra("RaDecLine", starChart.raDecLine);
			settingsIntent.putExtra("IxEnglish", englishFlag);
			settingsIntent.putExtra("Tablet", isTablet);

			startActivityForResult(settingsIntent, 1001);
		} catch (Exception e) {
			Toast.makeText(EclipseBook.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
			setShowDialog(false) ;
		}
	}

	/**
	 * ナイトビジョンに合わせたボタンテーマ変更
	 * @param quiet true の時はシークバーのメッセージを出さない
	 */
	public final void updateButtonTheme(boolean quiet)
	{
		// Swaps the settings and date icons, and, because hasGingerbread is false, the seek bar
		// drawables for the current theme; help visibility follows, then the play and mode icons.
		if (starChart.nightVision) {
			settingsButton.setImageResource(R.drawable.setting256d);
			dateButton.setImageResource(R.drawable.solar_eclipse_110d);

			if (hasGingerbread) {
				if (quiet == false) {
					if (englishMode) {
						Toast.makeText(EclipseBook.this, "It was not possible to night vision mode seek bar", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(EclipseBook.this, "シークバーをナイトビジョンモードに出来ませんでした", Toast.LENGTH_LONG).show();
					}
				}
			} else {
				//シークプログレスバー
				timeSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress3));
				//シークバーカーソル
				timeSeekBar.setThumb(getResources().getDrawable(R.drawable.slider_thumbd_55));
			}
			updateHelpVisibility(View.INVISIBLE) ;
		} else {
			settingsButton.setImageResource(R.drawable.setting256);
			dateButton.setImageResource(R.drawable.solar_eclipse_110);
			if (hasGingerbread == false) {
				//シークプログレスバー
				timeSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress2));
				//シークバーカーソル
				timeSeekBar.setThumb(getResources().getDrawable(R.drawable.slider_thumb_55));
			}
			updateHelpVisibility(View.VISIBLE) ;
		}

		updatePlayIcon() ;
		updateModeIcon() ;
	}

	/**
	 * チュートリアルの状態種別
	 */
	public enum ViewState {
		/**
		 * Ordinal order matters: it indexes the tutorial anchors and messages in showTutorial and
		 * is persisted as the Tutorial preference.
		 */
		NON,
		Info1,
		ShowList,
		ListTap,
		Slider,
		Thumbnail,
		ThumbOff,
		EachPlace,
		EachPlace2,
		SelectPlace,
		SelectOff,
		InfoEnd;

		/**
		 * Returns the states in declaration order, the same order as values().
		 */
		public static ViewState[] allStates(){
			return new ViewState[]{
					NON
					,Info1
					,ShowList
					,ListTap
					,Slider
					,Thumbnail
					,ThumbOff
					,EachPlace
					,EachPlace2
					,SelectPlace
					,SelectOff
					,InfoEnd
			};
		}
	}
}
