/*
 * Shows a grid of sky-chart thumbnails stepped in time around an eclipse on one day. onCreate
 * reads the observer position, display size and date from the intent. It asks eclipseModel for
 * five event times on that day, shifts them by timeZoneOffset, then calls updateInterval(0) to
 * draw the first grid. buildThumbnailStrip walks outward from event 2 in steps of intervalMinutes
 * and calls drawSunThumbnail for each cell; that method recomputes skyChart and renders through
 * the shared chartRenderer. The interval is kept in shared preferences and changed by the plus and
 * minus buttons; the header and strip bitmaps are owned fields that are recycled before being
 * replaced.
 */
package jp.co.norvirel.EclipseBook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EclipseSolarView extends Activity
{
    Bitmap headerBitmap;
    TextView dateText;
    TextView intervalText;
    ImageView thumbnailView;
    ImageButton minusButton;
    ImageButton plusButton;
    ImageButton exitButton;
    /**
     * Recycled and replaced on every successful build, so any bitmap returned by an earlier build
     * becomes unusable once a new one is made.
     */
    Bitmap thumbnailStrip = null;
    private Calendar eclipseDate;
    private double longitude = 139.7;// 天頂経度
    private double latitude = 35.7;// 天頂緯度
    private double timeZone = 9.0;// タイムゾーン
    /**
     * Overwritten from the intent and swapped in onCreate to match the current orientation; width
     * greater than height selects the 8-per-row layout.
     */
    private int dispWidth = 480;
    private int dispHeight = 320;
    boolean nightVision = false;
    /**
     * Event 2 is the centre of the grid, events 3 and 4 set how many cells there are, and cells
     * outside events 0 to 1 are dimmed.
     */
    private Calendar[] eclipseTimes;
    private LunarEphemeris skyChart = new LunarEphemeris();
    private MoonRenderer eclipseModel = new MoonRenderer();
    private PlanetRenderer chartRenderer = new PlanetRenderer();
    private SphericalMath vectorMath = new SphericalMath();
    /**
     * Holds the rotation built by the most recent drawSunThumbnail call.
     */
    private SphericalMath.RotationMatrix observerMatrix;
    private int moonImgSize = 0;
    /**
     * Minutes between thumbnails; updateInterval only accepts values from 3 to 20, but
     * loadInterval does not range-check.
     */
    private int intervalMinutes = 10;
    /**
     * Hours added to each event time after rounding to whole minutes, e.g. 0.5 gives 30 minutes.
     */
    private float timeZoneOffset;
    private boolean portrait = false;
    private boolean tablet;
    /**
     * True unless the default locale equals Locale.JAPAN; it selects the date format and the
     * minutes suffix.
     */
    private Boolean englishUi = false;
    private float baseTextSize = 20;
    private float density = 1;
    private int langIndex = 0;
    /**
     * Row langIndex gives the header title in column 0 and the back label in column 1.
     */
    private String[][] labels = {
            {"Solar Book", "戻る"},
            {"Solar Book", "Go back"}};

    /**
     * Any missing key or exception while reading falls back to 10 minutes.
     */
    private void loadInterval()
    {
        try
        {
            SharedPreferences sp = getSharedPreferences("StarBookEclipse", MODE_PRIVATE);
            intervalMinutes = sp.getInt("IntvlTime", 10);
        }
        catch (Exception ex)
        {
            intervalMinutes = 10;
        }
    }

    private void saveInterval()
    {
        SharedPreferences.Editor edt =
                getSharedPreferences("StarBookEclipse", MODE_PRIVATE).edit();
        edt.putInt("IntvlTime", intervalMinutes);
        // commit writes synchronously to the same file and key that loadInterval reads.
        edt.commit();
    }

    /**
     * Returns null only when sysTime is null; buildThumbnailStrip uses the result without a null
     * check and always passes a non-null time.
     */
    private Bitmap drawSunThumbnail(Calendar sysTime, int w)
    {
        Bitmap retBmp = null;
        if (sysTime != null)
        {
            long tmStampMs = StarChartGLSurfaceView.toMillisWithOffset(sysTime, timeZone);
            double sidTime = StarChartGLSurfaceView.siderealFromMillis(tmStampMs, longitude);

            skyChart.setObservation(tmStampMs, sidTime, latitude);
            skyChart.compute();

            SphericalMath.RotationMatrix flip, tilt, tilted, rotation;
            SphericalMath.SphericalPoint sun;

            // The rotations are composed as flip · tilt · rotZ(-sidTime) · baseMatrix, so
            // baseMatrix acts first and the half-turn flip last; matrix products do not commute,
            // so reordering them changes the frame.
            flip = vectorMath.rotateZ(Math.PI);

            // 観測地の緯度による回転
            tilt = vectorMath.rotateY(Math.PI / 2 - Math.toRadians(latitude));

            // 地方恒星時による回転
            rotation = vectorMath.rotateZ(-sidTime);

            rotation = vectorMath.multiply(rotation, vectorMath.baseMatrix);

            tilted = vectorMath.multiply(tilt, rotation);

            rotation = vectorMath.multiply(flip, tilted);

            observerMatrix = rotation;

            // 天体の位置を表示座標へ変換
            sun = vectorMath.toSpherical(vectorMath.apply(rotation, vectorMath.toCartesian(skyChart.bodies[0])));

            // chartRenderer is one shared instance, so these settings are reset on every call
            // rather than left over from an earlier render.
            chartRenderer.title = null;
            chartRenderer.titleSize = 25;
            chartRenderer.titleY = 30;
            chartRenderer.drawFrame = false;
            chartRenderer.setup(skyChart, tablet, w, w, englishUi);
            chartRenderer.setZoom(10);
            chartRenderer.setObserver(latitude, longitude, timeZone);
            // The transformed point, converted to degrees, becomes the centre of the square w×w
            // render at zoom 10.
            retBmp = chartRenderer.render(sysTime, (float)Math.toDegrees(sun.longitude), (float)Math.toDegrees(sun.latitude),
                    0, 1, 0, 0.5f);

            StarChartGLSurfaceView.logTime(sysTime, "tmSunEcli");
        }
        return retBmp;
    }

    /**
     * Returns null without touching thumbnailStrip when the grid would need more than 9 rows;
     * updateInterval then keeps the old interval.
     */
    Bitmap buildThumbnailStrip(Calendar[] eclipseTimes, int imgSize, int intervalMinutes, boolean nightVision)
    {
        Paint paint;
        int thumbnailCount = 0;
        Canvas cv;
        int thumbnailW, thumbnailH, rowCount, timeTextH, thumbnailsPerRow;

        if (eclipseTimes != null)
        {
            long tm1 = eclipseTimes[3].getTimeInMillis();
            long tm2 = eclipseTimes[4].getTimeInMillis();
            // Example: a span of 95 minutes at 10-minute steps gives 95/10 = 9, plus 1 is 10, and
            // the remainder 5 adds 1 more, giving 11 cells. A negative span wraps by one day, so
            // -30 becomes 1410.
            int minutes = (int)((tm2 - tm1)/1000/60);
            if (minutes < 0) minutes += 60*24;
            int n = minutes/intervalMinutes;
            n++;
            if ((minutes%intervalMinutes) > 0) n++;
            thumbnailCount = n;
        }

        // Example: a width of 480 in landscape gives (480-20)/8 = 57 px cells, and a cell height
        // of 57 + 30 = 87.
        if (dispWidth > dispHeight) // landscape
        {
            thumbnailsPerRow = 8;
            thumbnailW = (dispWidth - 20)/8;
        }
        else
        {
            thumbnailsPerRow = 5;
            thumbnailW = (dispWidth - 20)/5;
        }
        timeTextH = 30;
        thumbnailH = thumbnailW + timeTextH;
        // Rounds up: 11 cells at 8 per row give 1 row, plus 1 for the remainder, so 2 rows.
        rowCount = thumbnailCount/thumbnailsPerRow;
        int x = 10, y = 10;
        if (thumbnailCount%thumbnailsPerRow > 0) rowCount++;
        if (rowCount <= 9) // 9行を超える場合は作成しない
        {
            paint = new Paint();
            paint.setTextSize(dispWidth/30);
            paint.setAntiAlias(true);

            // Never shorter than the screen: 2 rows give 2*87+10 = 184, which is raised to 320.
            int bmpH = rowCount*thumbnailH + y;
            if (bmpH < dispHeight) bmpH = dispHeight;
            if (thumbnailStrip != null) thumbnailStrip.recycle();
            thumbnailStrip = Bitmap.createBitmap(dispWidth, bmpH,
                    Bitmap.Config.ARGB_8888);
            cv = new Canvas(thumbnailStrip);
            if (nightVision)
            {
                thumbnailStrip.eraseColor(Color.argb(255, 10, 0, 0));
                paint.setColor(Color.rgb(100, 0, 0));
            }
            else
            {
                thumbnailStrip.eraseColor(Color.argb(255, 10, 10, 10));
                paint.setColor(Color.WHITE);
            }
            // When imgSize is 0, only the background is drawn.
            if (eclipseTimes != null && imgSize > 0)
            {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                boolean bOutRange;
                Bitmap thumbnail;
                int i, j, k, n;
                Calendar tmStart;

                // The count is made even and the start is moved n steps before event 2, so event 2
                // lands at index n. Example: 11 becomes 12, the start is 60 minutes earlier, and
                // the last cell is 50 minutes after.
                if (thumbnailCount%2 == 1) thumbnailCount++;
                n = thumbnailCount/2;
                tmStart = (Calendar)eclipseTimes[2].clone();
                tmStart.add(Calendar.MINUTE, -intervalMinutes*n);
                // i and k advance together; j counts drawn cells so the layout can wrap to a new
                // row every thumbnailsPerRow cells.
                for (k=i=j=0; i<thumbnailCount; i++, k++)
                {
                    // Cloning keeps tmStart unchanged between steps.
                    Calendar tm = (Calendar)tmStart.clone();
                    tm.add(Calendar.MINUTE, intervalMinutes*k);

                    long tmStampMs = StarChartGLSurfaceView.toMillisWithOffset(tm, timeZone);
                    double sidTime = StarChartGLSurfaceView.siderealFromMillis(tmStampMs, longitude);
                    // Rebinds eclipseModel to skyChart at this step's time; drawSunThumbnail then
                    // sets skyChart's observation itself.
                    eclipseModel.setup(skyChart,
                            tmStampMs, sidTime, latitude, longitude, timeZone);
                    thumbnail = drawSunThumbnail(tm, thumbnailW);
                    // Centres the rendered image in its cell if it is narrower than thumbnailW.
                    float thumbX = (thumbnailW-thumbnail.getWidth())/2 + x;
                    cv.drawBitmap(thumbnail, thumbX, y, paint);
                    // The pixels are already copied onto the strip, so the temporary bitmap can be
                    // freed.
                    thumbnail.recycle();
                    // ラベル
                    String ss = sdf.format((tm.getTime()));
                    // Times before event 0 or after event 1 are put in parentheses and darkened;
                    // both end points count as in range.
                    if ((tm.compareTo(eclipseTimes[0]) < 0) || (eclipseTimes[1].compareTo(tm) < 0))
                    {
                        bOutRange = true;
                        ss = "(" + ss + ")";
                    }
                    else bOutRange = false;
                    int ssW = (int)paint.measureText(ss);
                    // The label's baseline sits at the bottom edge of the image square.
                    cv.drawText(ss, (thumbnailW-ssW)/2 + x, y + thumbnailW, paint);
                    // 範囲外の場合は薄暗く
                    if (bOutRange)
                    {
                        // A translucent black layer the size of the whole cell, label included,
                        // darkens it.
                        Bitmap monoBmp = Bitmap.createBitmap(thumbnailW, thumbnailH, Bitmap.Config.ARGB_8888);
                        monoBmp.eraseColor(Color.argb(160, 0, 0, 0));
                        cv.drawBitmap(monoBmp, thumbX, y, paint);
                        monoBmp.recycle();
                    }
                    j++;
                    x += thumbnailW;
                    if ((j%thumbnailsPerRow) == 0)
                    {
                        y += thumbnailH;
                        x = 10;
                    }
                }
            }
            return thumbnailStrip;
        }
        return null;
    }

    /**
     * Uses density, so onCreate sets density before calling this. The band is twice the title's
     * text height, with the cyan title on the left, the white back label 10 px from the right
     * edge, and a cyan line along the bottom.
     */
    private Bitmap createHeaderBitmap(int width)
    {
        float actSize;

        if (headerBitmap != null) headerBitmap.recycle();
        if (tablet) actSize = 20*density;
        else actSize = 16*density;
        Paint paint = new Paint();
        paint.setTextSize(actSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int textHeight = (int)((fm.descent + Math.abs(fm.ascent)));
        int imgHeight = (int)(textHeight*2.0f);
        String ss = labels[langIndex][0];
        float leftMarginX = paint.measureText(ss)/4;
        // Centres text vertically: with a text height of 20, a band of 40 and an ascent of 15, the
        // baseline is at 10 + 15 = 25.
        float textY = (imgHeight-textHeight)/2.0f + Math.abs(fm.ascent);
        Bitmap bmp = Bitmap.createBitmap(width, imgHeight, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        bmp.eraseColor(Color.argb(255, 25, 77, 122));
        paint.setColor(Color.CYAN);
        paint.setAntiAlias(true);
        cv.drawText(ss, leftMarginX, textY, paint);
        paint.setTextSize(actSize*0.9f);
        ss = labels[langIndex][1];
        float menuTextWidth = paint.measureText(ss);
        fm = paint.getFontMetrics();
        textHeight = (int)((fm.descent + Math.abs(fm.ascent)));
        textY = (imgHeight-textHeight)/2.0f + Math.abs(fm.ascent);
        paint.setColor(Color.WHITE);
        cv.drawText(ss, width-10-menuTextWidth, textY, paint);
        paint.setColor(Color.CYAN);
        paint.setStrokeWidth(2);
        cv.drawLine(0, imgHeight-1, width, imgHeight-1, paint);
        headerBitmap = bmp;
        return bmp;
    }

    /**
     * Attached to the header image, so a tap anywhere on the header closes the screen; unlike the
     * exit button and the back key, it does not save the interval.
     */
    final private View.OnClickListener finishListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            finish();
        }
    };

    /**
     * n is a change to the interval. Values outside 3 to 20 show a toast and build nothing; the
     * new interval is stored and saved only when a strip is built. Example: at 20, plus gives 21
     * and is rejected.
     */
    private void updateInterval(int n)
    {
        n = intervalMinutes + n;
        if (n > 20)
        {
            Toast.makeText(this, R.string.err_interval2_of_thumbnail,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (n < 3)
        {
            Toast.makeText(this, R.string.err_interval_of_thumbnail,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Bitmap thumbnail = buildThumbnailStrip(eclipseTimes, moonImgSize, n, nightVision);
        if (thumbnail != null)
        {
            intervalMinutes = n;
            saveInterval();
            thumbnailView.setImageBitmap(thumbnail);
            String s = (getResources().getString(R.string.interval_of_thumbnail))+intervalMinutes;
            s += (englishUi? "min.": "分");
            intervalText.setText(s);
        }
        else
        {
            Toast.makeText(this, R.string.err_interval_of_thumbnail,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        Intent intent;
        ImageView imageView;
        Bitmap earthBitmap;
        long tmStampMs;
        double sidTime;

        // Window features must be requested before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 表示言語
        englishUi = true;
        if (Locale.getDefault().equals(Locale.JAPAN)) englishUi = false;

        intent = getIntent();
        latitude = intent.getFloatExtra("Latitude", (float)latitude);
        longitude = intent.getFloatExtra("Longitude", (float)longitude);
        timeZone = intent.getFloatExtra("TimeZone", (float)timeZone);
        dispWidth = intent.getIntExtra("DispWidth", 480);
        dispHeight = intent.getIntExtra("DispHeight", 320);
        moonImgSize = intent.getIntExtra("MoonImgSize", 100);
        nightVision = intent.getBooleanExtra("NightVision", false);
        tablet = intent.getBooleanExtra("Tablet", false);
        langIndex = intent.getIntExtra("IxEnglish", langIndex);
        int eclipseYear = intent.getIntExtra("EclipseYear", 2035);
        int eclipseMonth = intent.getIntExtra("EclipseMonth", 9);
        int eclipseDay = intent.getIntExtra("EclipseDate", 2);
        timeZoneOffset = intent.getFloatExtra("TimeZoneOffset", 0);
        this.eclipseDate = Calendar.getInstance();
        // The intent's month is 1-based while Calendar's is 0-based; seconds and milliseconds keep
        // the values from getInstance.
        this.eclipseDate.set(eclipseYear, eclipseMonth-1, eclipseDay, 0, 0);
        portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        // Example: 480×320 passed in while in portrait becomes 320×480, which selects 5 cells per
        // row.
        if ((portrait && dispWidth > dispHeight) || (!portrait && dispWidth < dispHeight))
        {
            int temp = dispWidth;
            dispWidth = dispHeight;
            dispHeight = temp;
        }

        Bitmap moonBitmap;
        moonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_moon_sip);
        earthBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.earth50_85);
        eclipseModel.setSourceBitmaps(moonBitmap, earthBitmap);
        tmStampMs = StarChartGLSurfaceView.toMillisWithOffset(this.eclipseDate, timeZone);
        sidTime = StarChartGLSurfaceView.siderealFromMillis(tmStampMs, longitude);
        eclipseModel.setup(skyChart, tmStampMs, sidTime, latitude, longitude, timeZone);
        eclipseModel.updateTime(this.eclipseDate);

        // 日食イベント時刻を記録
        eclipseTimes = new Calendar[5];
        // findEventsOnDay fills eclipseModel.events; each entry is cloned so the offset below
        // leaves the model's copies unchanged.
        eclipseModel.findEventsOnDay(this.eclipseDate);
        for (int ix=0; ix<5; ix++)
        {
            eclipseTimes[ix] = (Calendar)eclipseModel.events[ix].clone();
            eclipseTimes[ix].add(Calendar.MINUTE, Math.round(timeZoneOffset*60));
            StarChartGLSurfaceView.logTime(eclipseTimes[ix], "tmEclipse["+ix+"]");
        }

        baseTextSize = 20;
        // Read here because createHeaderBitmap below depends on it.
        density = getResources().getDisplayMetrics().density;

        // Must run before the interval label and updateInterval(0) use intervalMinutes.
        loadInterval();

        if (tablet) setContentView(R.layout.eclipse_solar_tablet);
        else setContentView(R.layout.eclipse_solar);
        imageView = (ImageView)findViewById(R.id.imageViewT);
        headerBitmap = createHeaderBitmap(dispWidth);
        imageView.setImageBitmap(headerBitmap);
        imageView.setOnClickListener(finishListener);

        thumbnailView = (ImageView)findViewById(R.id.imageView2);
        dateText = (TextView)findViewById(R.id.textView1);
        dateText.setTextColor(nightVision? Color.rgb(80, 0, 0): Color.WHITE);
        dateText.setTextSize(tablet? 24: 20);
        dateText.setText("月食サムネイル");
        String fmt = (englishUi? "MMM.dd.yyyy": "yyyy/MM/dd");
        // Locale.ENGLISH keeps month abbreviations English whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.ENGLISH);
        dateText.setText(sdf.format(eclipseTimes[0].getTime()));

        intervalText = (TextView)findViewById(R.id.textView2);
        intervalText.setTextColor(nightVision? Color.rgb(80, 0, 0): Color.WHITE);
        intervalText.setTextSize(tablet? 24: 20);
        String s = (getResources().getString(R.string.interval_of_thumbnail))+intervalMinutes;
        s += (englishUi? "min.": "分");
        intervalText.setText(s);

        minusButton = (ImageButton) findViewById(R.id.imageButton1);
        minusButton.setImageResource(nightVision? R.drawable.btn_minus_256d: R.drawable.btn_minus_256);
        minusButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                updateInterval(-1);
            }
        });

        plusButton = (ImageButton) findViewById(R.id.imageButton3);
        plusButton.setImageResource(nightVision? R.drawable.btn_plus_256d: R.drawable.btn_plus_256);
        plusButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                updateInterval(1);
            }
        });

        imageView = (ImageView)findViewById(R.id.imageView1);
        imageView.setAlpha(nightVision? 0.5f: 1.0f);

        exitButton = (ImageButton) findViewById(R.id.imageButton4);
        exitButton.setImageResource(nightVision? R.drawable.exit_256d: R.drawable.exit_256);
        exitButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                saveInterval();
                finish();
            }
        });
        // Hidden, so the user leaves through the header tap, the back key or the home action.
        exitButton.setVisibility(View.INVISIBLE);

        // Builds the first grid; a stored interval outside 3 to 20 only shows a toast here.
        updateInterval(0);
    }

    /**
     * Other keys return false without calling super.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean ret = false;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            saveInterval();
            finish();
            ret = true;
        }
        return ret;
    }

    
	/**
	 * Home returns RESULT_OK with an Intent carrying the boolean extra "Dummy"; other items go to
	 * super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch(id) {
		case android.R.id.home:
			Intent data = new Intent();
			data.putExtra("Dummy", false);
			setResult(RESULT_OK, data);
			finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
