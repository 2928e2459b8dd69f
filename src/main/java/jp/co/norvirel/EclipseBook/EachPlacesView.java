/*
 * Shows one date's moon charts for eight cities in a single grid. onCreate reads the date and
 * display options from the launching Intent, sizes a canvas by screen orientation, and calls
 * renderCityMoon for each city index, drawing each non-null result as a 500-pixel tile.
 * renderCityMoon works through shared fields: it overwrites the observer position, epoch and
 * sidereal time, recomputes the ephemeris, takes the third event time from the MoonRenderer and
 * draws it with the PlanetRenderer. chartTime is cleared only once in onCreate, so it carries over
 * between successive calls.
 */
package jp.co.norvirel.EclipseBook;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 各都市の最大食の様子を表示
 */
public class EachPlacesView extends Activity {
    public LunarEphemeris moonModel = new LunarEphemeris();
    public MoonRenderer timeCalculator = new MoonRenderer();
    public ImageView imageView;
    public PlanetRenderer chartRenderer = new PlanetRenderer();

    // パラメータ
    public double siderealTime;      // 恒星時
    /**
     * Set by StarChartGLSurfaceView.toJulianMillis, first from date at midnight and then from
     * chartTime.
     */
    public long epochMillis;       // 経過した日時をlong型 JST
    public double timeZoneOffset = 9.0;    // 時差
    /**
     * Defaults only; every renderCityMoon call replaces latitude and longitude with the chosen
     * city's values.
     */
    public double latitude = 35.795936584472656;       // 緯度
    public double longitude = 139.7;    // 経度
    public Calendar date;
    /**
     * Holds the third event time from the most recent city that had one, so a later city whose
     * third event is null reuses that earlier time.
     */
    public Calendar chartTime;
    /**
     * Filled by autoboxing from the "EnglishMode" extra and passed to PlanetRenderer.setup.
     */
    public java.lang.Boolean englishMode = false; // 英語モード
    public boolean portrait = false;
    public SphericalMath.RotationMatrix horizonMatrix;        // 投影計算をした結果
    /**
     * onCreate replaces this with the "Tablet" extra, which defaults to false.
     */
    public boolean tablet = true;
    public SphericalMath vectorMath = new SphericalMath();

    //オプションメニューアイテムが選択された
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Only the home/up button is handled here; it returns RESULT_OK with a false "Dummy" extra
        // and closes the activity, and other items go to the superclass.
        switch ( item.getItemId() ) {
            case android.R.id.home:
                Intent data = new Intent();
                data.putExtra( "Dummy", false );
                // 結果をセットして自身を終了
                setResult( Activity.RESULT_OK, data );
                finish();
                return true;
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * cityNames, latitudes and longitudes are parallel eight-entry arrays in decimal degrees,
     * indexed by the same idx; the onCreate loop relies on exactly eight.
     */
    public String[] cityNames =
            new String[]{"札幌", "仙台", "東京", "金沢", "大阪", "広島", "鹿児島", "那覇"};
    public float[] latitudes =
            new float[]{43.062f, 38.268f, 35.687f, 36.593f, 34.685f, 34.395f, 31.560f, 26.210f};
    public float[] longitudes =
            new float[]{141.348f, 140.874f, 139.695f, 136.625f, 135.519f, 132.460f, 130.558f, 127.678f};

    /**
     * Renders city idx (0–7) at its chart time into a viewSize square. It overwrites the latitude,
     * longitude, epochMillis and siderealTime fields, and returns null when no chart time is known.
     */
    public final Bitmap renderCityMoon( int idx, int viewSize ) {
        latitude = latitudes[idx];
        longitude = longitudes[idx];

        Bitmap chartPicture;

        // JSTのエポックミリ秒
        timeZoneOffset = 9.0;

        // date was set to midnight in onCreate, so this first pass evaluates the model at the
        // start of the day, before any event time is known.
        epochMillis = StarChartGLSurfaceView.toJulianMillis( date, 9.0 );

        // 恒星時を取得
        siderealTime = StarChartGLSurfaceView.siderealFromMillis( epochMillis, longitude );

        // モデルを更新・計算
        moonModel.setObservation( epochMillis, siderealTime, latitude );
        moonModel.compute();

        // The image is decoded again on each call, so eight times per grid.
        Bitmap bm = BitmapFactory.decodeResource( this.getResources(), R.drawable.img_moon_512 );


        // 画像を設定してから計算
        timeCalculator.setSourceBitmap( bm );

        timeCalculator.setup( moonModel, epochMillis, siderealTime, latitude, longitude, timeZoneOffset );
        timeCalculator.setup( moonModel, epochMillis, siderealTime, latitude, longitude, timeZoneOffset );


        // Events are looked up for the calendar day in date, using the model and observer just
        // set; index 2 may be null.
        Calendar[] times = timeCalculator.findEventsOnDay( date );

        // 3番目の時刻を描画に使う
        if ( times[2] != null )
            chartTime = (Calendar) times[2].clone();

        // Also true when this city had no third event but an earlier call left chartTime set.
        if ( chartTime != null ) {
            // 時刻をミリ秒に
            epochMillis = StarChartGLSurfaceView.toJulianMillis( chartTime, timeZoneOffset );

            // 恒星時を取得
            siderealTime = StarChartGLSurfaceView.siderealFromMillis( epochMillis, longitude );

            // モデルを最大食の時刻で更新
            moonModel.setObservation( epochMillis, siderealTime, latitude );
            // After recomputing at the chart time, the first body is carried into the local view:
            // the base matrix is turned by -siderealTime about Z, tilted about Y by 90° minus
            // latitude (54.313° for Tokyo's 35.687) and turned 180° about Z. Its spherical angles
            // in degrees then go to render.
            moonModel.compute();

            // 余分な軸回転を消す
            SphericalMath.RotationMatrix flip = vectorMath.rotateZ( Math.PI );
            // 使いたい緯度で地図を中央に移動する
            SphericalMath.RotationMatrix tilt = vectorMath.rotateY( Math.PI / 2.0 - Math.toRadians( latitude ) );
            // 地軸回転と経度補正を合成
            horizonMatrix = vectorMath.multiply( flip, vectorMath.multiply( tilt,
                    vectorMath.multiply( vectorMath.rotateZ( -siderealTime ), vectorMath.baseMatrix ) ) );

            // 月がどこに来るか
            SphericalMath.SphericalPoint sun = vectorMath.toSpherical( vectorMath.apply( horizonMatrix, vectorMath.toCartesian( moonModel.bodies[0] ) ) );
            DateFormat df = new SimpleDateFormat( "HH:mm", Locale.ENGLISH );

            chartRenderer.title = cityNames[idx] + " " + df.format( chartTime.getTime() );
            // 初期化
            chartRenderer.setup( moonModel, tablet, viewSize, viewSize, englishMode );
            chartRenderer.setZoom( 10.0 );
            chartRenderer.setObserver( latitude, longitude, timeZoneOffset );

            // 都市ごとの画像を描画
            chartPicture = chartRenderer.render( chartTime, (float) Math.toDegrees( sun.longitude ), (float) Math.toDegrees( sun.latitude ), 0, 1.0f, 0, 0.5f );

            return chartPicture;

        }
        // No chart time from this or any earlier city, so onCreate leaves this tile blank.
        return null;
    }

    // アクティビティが最初に作成されるときに呼び出される。
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        Bitmap chartPicture;

        super.onCreate( savedInstanceState );

        //フルスクリーン表示
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );

        //メイン画面のレイアウト
        setContentView( R.layout.eachplace_view );

        // ActionBarのアイコンを押下可能設定
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );    //ホーム部分をタップできるように

        imageView = (ImageView) findViewById( R.id.imageView1 );
        // A placeholder until the finished grid replaces it at the end of onCreate.
        imageView.setImageResource( R.drawable.img_moon_512 );

        // インテントからデータを取得
        Intent intent = getIntent();
        englishMode = intent.getBooleanExtra( "EnglishMode", false );
        tablet = intent.getBooleanExtra( "Tablet", false );
        // 縦向きのときtrue
        portrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int year = intent.getIntExtra( "Year", 2019 );
        int month = intent.getIntExtra( "Month", 0 );
        int day = intent.getIntExtra( "Day", 6 );

        date = Calendar.getInstance();
        // The Month extra is taken as 1-based and shifted to Calendar's 0-based month, with the
        // clock at 00:00:00; Month 3, Day 6 gives March 6 at midnight.
        date.set( year, month - 1, day, 0, 0, 0 );

        DateFormat df = new SimpleDateFormat( "yyyy/MM/dd", Locale.ENGLISH );
        setTitle( df.format( date.getTime() ) + " 各地の最大食の様子" );

        // キャンバスを作る
        Bitmap map = Bitmap.createBitmap( portrait ? 1000 : 2000, portrait ? 2000 : 1000, Bitmap.Config.ARGB_8888 );
        Canvas vcan = new Canvas( map );
        // Alpha 0 makes the background fully transparent, so the RGB values do not show.
        map.eraseColor( Color.argb( 0, 10, 51, 102 ) );

        // 線画の準備
        chartTime = null;


        int i;
        int w;   // 横に並べる数
        // In portrait: 2 tiles per row on the 1000×2000 canvas,
        // otherwise 4 per row on 2000×1000. Both layouts hold 8 tiles of 500.
        if ( portrait ) {
            w = 2;
        } else {
            w = 4;
        }

        // Each call mutates shared fields and chartTime carries forward, so cities are processed
        // strictly in index order.
        for ( i = 0; i < 8; i++ ) {
            chartPicture = renderCityMoon( i, 500 );
            // Tile i goes to column i % w and row i / w. With w = 4, i = 5 lands at (500, 500).
            // A city with no chart time yet (null) leaves its tile empty.
            if ( chartPicture != null ) vcan.drawBitmap( chartPicture, 500 * ( i % w ), 500 * ( i / w ), null );
        }

        imageView.setImageBitmap( map );

    }
}
