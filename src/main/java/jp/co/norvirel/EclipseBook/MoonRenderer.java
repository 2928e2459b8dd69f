/*
 * Computes where the moon and sun stand for an observer, using LunarEphemeris positions and
 * SphericalMath rotations, and turns that into eclipse quantities (apparent radii, separation,
 * shadow size, elongation, lit-edge angles) and moon bitmaps. setup must supply the ephemeris and
 * observer first, and setSourceBitmap or setSourceBitmaps must build the shadow and halo bitmaps
 * before calcEvents or render use them. computePositions is the hub: it overwrites many public
 * fields that the scans, the shading and the drawing read straight afterwards, so each of them
 * calls it just before reading. The scans walk a Calendar minute by minute or half-hour by
 * half-hour, fill the shared events array, and finish by recomputing at the start time so the
 * fields describe that moment again.
 */
package jp.co.norvirel.EclipseBook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.util.Calendar;

import jp.co.norvirel.EclipseBook.LunarEphemeris.CelestialBody;
import jp.co.norvirel.EclipseBook.SphericalMath.AngleResult;
import jp.co.norvirel.EclipseBook.SphericalMath.Orientation;
import jp.co.norvirel.EclipseBook.SphericalMath.Point3;
import jp.co.norvirel.EclipseBook.SphericalMath.RotationMatrix;
import jp.co.norvirel.EclipseBook.SphericalMath.SphericalPoint;
import jp.co.norvirel.EclipseBook.SphericalMath.Vector3;

public class MoonRenderer{
	public  final boolean loaded     = true;

	/**
	 * Stays null until setup; updateTime and computePositions dereference it on every call.
	 */
	public LunarEphemeris ephemeris = null;
	public SphericalMath geometry = new SphericalMath();

	// イベント種別
	protected static final int T_IDLE       = -1;
	/**
	 * Slot indices into events for findEventsOnDay: first sun-up sample, first sun-down sample
	 * after it, closest approach, eclipse begin and eclipse end.
	 */
	protected static final int T_MS_BEFORE  = 0;
	protected static final int T_MS_AFTER   = 1;
	protected static final int T_MEAN       = 2;
	protected static final int T_MS_BEGIN   = 3;
	protected static final int T_MS_END     = 4;
	
	/**
	 * Set by setup or updateTime; computePositions rotates by its negative around Z to build the
	 * horizon rotation.
	 */
	public double siderealTime; 		// 恒星時

	public long timeMillis;
    
    /**
     * Written by computePositions. elongation is the angle between the sun and moon directions;
     * altitudeLon, poleAngle, brightStart and brightEnd are longitudes in frames centred on the
     * moon, used to turn the moon images.
     */
    public double
            brightStart, brightEnd,
            elongation,
            altitudeLon,
            poleAngle;
    /**
     * Angles in radians from computePositions. parallax is reused as a flag and shadow size: in
     * solar mode it is PI unless within 2 degrees, in lunar mode it is 0 unless within 2 degrees
     * of opposition, else 0.76 times the moon's horizontal parallax.
     */
    public float
             moonRadius, separation,
             parallax, sunRadius
    ;
    public SphericalPoint earthPos;
    public SphericalPoint moonPos;
    public Vector3 moonVec, sunVec;
    /**
     * moonEventVec is captured at greatest lunar eclipse and sunEventVec at a confirmed solar
     * maximum; both scans reset moonEventVec to null first.
     */
    public Vector3 moonEventVec, sunEventVec;
	/**
	 * Selects the render branch: true draws the rotated source plus a halo, false draws the shaded
	 * bitmap built by makeShade.
	 */
	public boolean inverted      = false;    
	public boolean moonUp = false, sunUp = false;
	public boolean eventFound    = false;
	/**
	 * Six slots shared by both scans; each scan clears it first and returns this same array, so a
	 * later scan overwrites what an earlier caller holds.
	 */
	public Calendar[] events     = new Calendar[6];
	public final int glowAlpha  = 20; // グロー効果の最大アルファ値
	public RotationMatrix rotation;
    public Orientation orientation;

    public Vector3[]
            samples = new Vector3[23]
    ;
	
	/**
	 * Observer defaults in degrees and hours; setup replaces all three.
	 */
	public double latitude  =  35.70,
            longitude =  139.70,
            timeZone  =   9.00
    ;

	/**
	 * Each bitmap is recycled before its builder replaces it.
	 */
	public Bitmap haloBitmap = null;
    public Bitmap shadowBitmap = null;
    public Bitmap sourceBitmap = null;
    public Bitmap shadeBitmap = null;
	
	/**
	 * コンストラクタ 
	 */
	public MoonRenderer(){
	}
	
	/**
	 * Builds a soft disc by filling concentric circles from radius 0 to r-1; because each larger
	 * circle also covers the centre, alpha piles up inward. Example r=100: r becomes 105
	 * (210-pixel square), nlr=99, dstep=20/6≈3.33, so alpha stays 20 up to ring 99 and falls to
	 * about 3.3 by ring 104.
	 */
	public final void makeHalo(int r){
	    if(haloBitmap != null) haloBitmap.recycle();
	    // A zero radius would make r-nlr zero and dstep divide by zero, so a floor of 10 is used.
	    if(r == 0)r = 10;
	    r = (int)(r*1.05f);
	    haloBitmap = Bitmap.createBitmap(r*2, r*2, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(haloBitmap);
	    Paint  p = new Paint();
	    p.setStyle(Paint.Style.FILL);
	    p.setStrokeWidth(1);
	    int nlr = (int)(r * 0.95f);
	    float a = glowAlpha, dstep = (float)glowAlpha/(r-nlr);
	    for(int i=0; i<r; i++){
	        if(i>nlr)a-=dstep;
	        p.setColor(Color.argb((int)a, 40, (int)(40 * 0.55f), (int)(40 * 0.5f)));
	        c.drawCircle(r,r, i, p);
	    }
	}
	
	/**
	 * Covers the whole source disc with a dark, mostly opaque red circle one pixel wider than half
	 * the width; render lays it over the moon when showShadow is set.
	 */
	public final void makeShadow(Bitmap src){
	    if(shadowBitmap != null) shadowBitmap.recycle();
	    int w = src.getWidth()
            ,h = src.getHeight();
	    shadowBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(shadowBitmap);
	    Paint  p = new Paint();
        p.setColor(Color.argb(220, 40, 0, 0));
	    p.setStyle(Paint.Style.FILL_AND_STROKE);
	    p.setStrokeWidth(2);
	    c.drawCircle(w/2,h/2, w/2+1, p);
	}
	
	/**
	 * 指定日時で天体位置を計算し直す
	 * @param c 日時
     */
	public void updateTime(Calendar c){
	    timeMillis   = StarChartGLSurfaceView.toJulianMillis(c, timeZone);
	    siderealTime = StarChartGLSurfaceView.siderealFromMillis(timeMillis, longitude);
	    // Precesses from epoch 2000.0 to an approximate fractional year; Calendar months are
	    // 0-based, so month 2 and day 15 add 2/12+15/365≈0.208.
	    ephemeris.precessionMatrix = geometry.precession(2000.0,
	            c.get(Calendar.YEAR) + c.get(Calendar.MONTH) / 12.0 + c.get(Calendar.DATE) / 365.0
	    );
	    // The observation must be set before compute so the bodies are evaluated for this time and
	    // place.
	    ephemeris.setObservation(timeMillis, siderealTime, latitude);
	    ephemeris.compute();
	}

	/**
	 * 指定日時から270分間、1分毎に食の経過を調べる
	 * @param begin 開始日時
	 * @return 食の始めまたは終わりに月が地平線上にある場合 true
	 */
	public final boolean scanForEvents(final Calendar begin){
	    // Lunar eclipse scan: each minute computePositions runs in anti-sun mode, where parallax
	    // acts as the shadow's angular radius. First contact is separation ≤ moonRadius+parallax,
	    // totality separation ≤ parallax−moonRadius, greatest eclipse the sample before separation
	    // first grows. If no contact occurs within 270 minutes, every slot stays null and false is
	    // returned.
	    for(int i=0; i<events.length; i++)events[i] = null;
	    moonEventVec = null;
	    eventFound = false;
	    final int FIRST  = 0
	            , SECOND = 1
	            , MEAN   = 2
	            , THIRD  = 3
	            , FOURTH = 4
	            , PHASE  = 5
	    ;
	    Calendar prevTime = (Calendar)begin.clone();
	    float lastSep = 0;
	    // loose becomes true when the moon is above the horizon at first or at last contact;
	    // firstUp tracks the latest horizon state for the PHASE slot.
	    boolean loose = false, firstUp = false;
	    int phase = FIRST;  // フェーズ(初期状態)
	    for(int i=0; i<270; i++){
	        Calendar now = (Calendar)begin.clone();
	        now.add(Calendar.MINUTE, i);
	        computePositions(now, true, false);
	        switch(phase){
	        case FIRST:
	            if(separation <= moonRadius + parallax){
	                events[FIRST] = now;
	                firstUp = moonUp;
	                phase = SECOND;
	                if(firstUp)loose = true;
	                lastSep = separation;
	            }
	            break;
	        case SECOND:
	        case MEAN:
	            if(phase == SECOND && separation <= parallax - moonRadius){
	                events[SECOND] = now;
	                phase = MEAN;
	            }
	            // Greatest eclipse is taken as the previous minute, since the current one is the
	            // first where separation grew; without totality the scan skips straight to last
	            // contact.
	            if(separation > lastSep){
	                events[MEAN] = prevTime;
	                moonEventVec = moonVec;
	                phase = events[SECOND]!=null? THIRD: FOURTH;
	            }
	            prevTime = (Calendar)now.clone();
	            lastSep = separation;
	            break;
	        case THIRD:
	            // This case has no break, so the end of totality and last contact can both be
	            // found in the same minute.
	            if(phase == THIRD && separation >= parallax - moonRadius){
	                Calendar pend = (Calendar)now.clone();
	                pend.add(Calendar.MINUTE, -1);
	                // The crossing is dated one minute earlier, unless that would fall before
	                // greatest eclipse.
	                events[THIRD] = pend.compareTo(events[MEAN])<0? now: pend;
	                phase = FOURTH;
	            }
	        case FOURTH:
	            if(separation >= moonRadius + parallax){
	                Calendar pend = (Calendar)now.clone();
	                pend.add(Calendar.MINUTE, -1);
	                events[FOURTH] = pend.compareTo(events[events[THIRD]!=null?THIRD:MEAN])<0? now: pend;
	                if(moonUp)loose = true;
	                phase = PHASE;
	            }
	            break;
	        }
	        // After first contact, the latest minute when the moon crosses the horizon is stored
	        // in the PHASE slot.
	        if(phase >= SECOND && firstUp != moonUp){
	            events[PHASE] = now;
	            firstUp = moonUp;
	        }
	        if(phase >= PHASE)break;
	    }
	    // Restores every position field to the scan's start time.
	    computePositions(begin, true, false);
	    return loose;
	}
	
	/**
	 * ある日の月＆太陽のイベントを計算する
	 * @param cal 指定日時
     * @return イベント日時配列
     */
	public Calendar[] findEventsOnDay(final Calendar cal){
	    // Solar scan of one calendar day: 48 half-hour samples from local midnight find coarse
	    // sunrise, sunset, closest approach and eclipse contacts, then minute steps refine them.
	    // The clone lets the fields be restored at the end.
	    final Calendar original = (Calendar)cal.clone();
        for(int i=0; i < events.length; i++)events[i] = null;
        moonEventVec = null;
        double minElongation = Math.toRadians(2);
        final int year, month, day;

        year  = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day   = cal.get(Calendar.DAY_OF_MONTH);

        final Calendar bTime = Calendar.getInstance();
        bTime.set(year,  month, day, 0, 0, 0);
        
        int phase = T_IDLE;    // フェーズ(初期状態)
        // 0時から30分毎に日食データを調べる
        for(int i=0; i<48; i++){
            // ある日時でのデータを計算する
            separation = 0;
            // separation is zeroed first because solar-mode computePositions only assigns it
            // within 2 degrees of elongation; otherwise a stale value from the previous sample
            // would be tested.
            computePositions(bTime, true, true);
            // 日の出
            if(phase==T_IDLE && sunUp){
                events[T_MS_BEFORE] = (Calendar)bTime.clone();
                phase = T_MS_BEFORE;
            }
            // 日の入り
            if(phase==T_MS_BEFORE && !sunUp){
                events[T_MS_AFTER] = (Calendar)bTime.clone();
                phase = T_MS_AFTER;
            }
            // 最大高度
            if(elongation < minElongation){
                events[T_MEAN] = (Calendar)bTime.clone();
                minElongation = elongation;
            }
            // 日食開始
            if(separation > 0 && separation<=moonRadius+sunRadius){
            	if(events[T_MS_BEGIN] == null)
            		events[T_MS_BEGIN] = (Calendar)bTime.clone();
            }else{
            	// 日食終了
                if(events[T_MS_BEGIN] != null && events[T_MS_END] == null){
                	events[T_MS_END] = (Calendar)bTime.clone();
                }
            }
            bTime.add(Calendar.MINUTE, 30);
        }
        // 求めた日出入の時間を 1分単位まで絞る
        for(int hx=T_MS_BEFORE; hx<T_MEAN; hx++){
            // Each coarse crossing is refined by backing up 30 minutes and stepping forward a
            // minute at a time until the sun state matches, for at most 30 steps.
            events[hx].add(Calendar.MINUTE, -30);
            for(int i=0; i<30; i++){
                events[hx].add(Calendar.MINUTE, 1);
                computePositions(events[hx], true, true);
                if(hx == T_MS_BEFORE && sunUp
				|| hx == T_MS_AFTER && !sunUp)break;
            }
        }
        // 最大高度の時刻を 1分単位まで絞る
        if(events[T_MEAN] != null){
            events[T_MEAN].add(Calendar.MINUTE, -30);
            // The loop walks forward while elongation keeps shrinking; 1.2 lets the first sample
            // always pass. Example elongations 0.020, 0.015, 0.012, 0.013 stop at the fourth
            // sample, and the step back below lands on the third.
            double d = 1.2;
            for(int i=0; i<60; i++){
                computePositions(events[T_MEAN], true, true);
                if(elongation < d)
                    d = elongation;
                else
                    break;
                events[T_MEAN].add(Calendar.MINUTE, 1);
            }
            events[T_MEAN].add(Calendar.MINUTE, -1);
            computePositions(events[T_MEAN], true, true);
            // The closest approach is kept only if the disks touch; otherwise no eclipse maximum
            // is reported.
            if(separation <= moonRadius + sunRadius){
            	sunEventVec = sunVec;
            }else{
                events[T_MEAN] = null;
            }
        }
        // 日食開始時間を絞る
        if(events[T_MS_BEGIN] != null)events[T_MS_BEGIN] =  searchBoundary(events[T_MS_BEGIN], true);
        // 日食終了時間を絞る
        if(events[T_MS_END]   != null)events[T_MS_END]   =  searchBoundary(events[T_MS_END],   false);
        // データをもとの状態に戻す
        computePositions(original, true, false);
        return events;
	}
	
	/**
	 * 天球上の座標を観測地の座標系に変換する
	 * @param p 天球上の座標
	 * @return 観測地の座標系での座標
	 */
	public Vector3 toScreen(final SphericalPoint p){
		// Relies on rotation from the latest computePositions; the returned latitude serves as
		// altitude, so ≥0 counts as above the horizon.
		AngleResult v;
        v = geometry.toCartesian(p);
        v = geometry.apply(rotation, v);
		return geometry.sphericalToVector3(geometry.toSpherical(v));
	}

    /**
     * 画像を回転拡大
     * @param src -
     * @param angle -
     * @param scale -
     * @return -
     */
    public Bitmap rotateScale(Bitmap src, float angle, float scale){
        // The output size is the source size times scale, truncated to whole pixels.
        Bitmap dst = Bitmap.createBitmap(
                (int)(src.getWidth() * scale), (int)(src.getHeight() * scale),
                Bitmap.Config.ARGB_8888
        );
        Canvas c = new Canvas(dst);
        Paint  p = new Paint();
        Matrix m = new Matrix();

        // Both pivot coordinates come from the width, so the pivot is only the centre for square
        // bitmaps.
        int x = src.getWidth() / 2, y = x;
        // 180 degrees are always added to the requested angle, so a call with angle 0 still turns
        // the image half a turn.
        m.preRotate((float)Math.toDegrees(angle) + 180, x, y);
        m.postScale(scale, scale);
        c.drawBitmap(src, m, p);
        return dst;
    }

	/**
	 * 月座標を計算する
	 * @param c 指定時刻
	 * @param recalc 再計算する場合
     * @param solar true:太陽方向で食を判定, false:太陽の反対方向で判定
	 */
	public SphericalPoint computePositions(final Calendar c, final boolean recalc, final boolean solar){
        // Passing recalc=false reuses the ephemeris state from the previous update.
        if(recalc)updateTime(c);

        // 観測地の地平座標系への回転
        rotation = geometry.multiply(
                geometry.rotateZ(Math.PI),
                geometry.multiply(
                        // 観測地の緯度分傾ける
                        geometry.rotateY(Math.PI / 2.0 - Math.toRadians(latitude)),
                        // 恒星時の角度に回す
                        geometry.multiply(
                                geometry.rotateZ(-siderealTime), geometry.baseMatrix
                        )
                )
        );

        earthPos = ephemeris.earthPosition();

        // Apparent radii are the arctangent of body radius in km over distance, where the stored
        // radius is in astronomical units multiplied by the km-per-AU factor.
        moonRadius = (float)Math.atan(1737.4 / (ephemeris.bodies[CelestialBody.MOON.ordinal()].radius * 1.4959787E08));
        sunRadius  = (float)Math.atan(696000.0 / (ephemeris.bodies[CelestialBody.SUN.ordinal()].radius * 1.4959787E08));

		moonPos = ephemeris.bodies[CelestialBody.MOON.ordinal()];
        SphericalPoint sunPos = ephemeris.bodies[CelestialBody.SUN.ordinal()];
		// moonPos is the ephemeris's own moon object and is set to radius 1 below, so both real
		// distances are saved here and written back at the end.
		double moonRadiusBak = moonPos.radius, sunRadiusBak = sunPos.radius;

		Vector3 v;
		v = toScreen(moonPos);
		moonUp = v.latitude >= 0;
		moonVec = v;

		v = toScreen(sunPos);
		sunUp  = v.latitude >= 0;
		sunVec = v;

		// The sun-minus-moon vector is rotated into a frame with the moon at the pole; PI/2 minus
		// its latitude is then the angle between the two directions.
		AngleResult r = geometry.difference(geometry.toCartesian(sunPos), geometry.toCartesian(moonPos));
		elongation = Math.PI / 2 - geometry.toSpherical(geometry.apply(
                geometry.multiply(
                        geometry.rotateY(Math.PI / 2.0 - ephemeris.bodies[CelestialBody.MOON.ordinal()].latitude)
                        // 経度分回す
                        , geometry.rotateZ(ephemeris.bodies[CelestialBody.MOON.ordinal()].longitude)
                ), r
	    )).latitude;

		// Solar mode applies topocentric correction and separation only within 2 degrees; lunar
		// mode uses the point opposite the sun at the moon's distance and only within 178 degrees
		// of elongation.
		if (solar) {
            // 2度 
            if (elongation < 0.03490658503988659) {
                // 視差
                sunPos = ephemeris.topocentric(sunPos, ephemeris.observerLatitude);
                separation = (float) (Math.PI / 2 - geometry.toSpherical(geometry.apply(
                                geometry.multiply(
                                        geometry.rotateY(Math.PI / 2.0 - ephemeris.bodies[CelestialBody.MOON.ordinal()].latitude)
                                        // 経度分回す
                                        , geometry.rotateZ(ephemeris.bodies[CelestialBody.MOON.ordinal()].longitude)
                                ), geometry.toCartesian(sunPos)
                        )
                ).latitude);
                // 6378.16 km is Earth's equatorial radius; the arctangent over the moon's distance
                // in km is the moon's horizontal parallax before the 0.76 factor.
                parallax = (float) (Math.atan(6378.16 / (ephemeris.bodies[CelestialBody.MOON.ordinal()].radius * 1.4959787E08)) * 0.76);
            } else {
                parallax = (float) Math.PI;
            }
        }else {
            // 178度
            if (elongation > 3.1066860685499065) {
                SphericalPoint lopos = geometry.spherical(ephemeris.bodies[CelestialBody.MOON.ordinal()].radius, sunPos.longitude + Math.PI, -sunPos.latitude);

                // 視差
                sunPos = ephemeris.topocentric(lopos, ephemeris.observerLatitude);
                separation = (float) (Math.PI / 2 - geometry.toSpherical(
                                geometry.apply(
                                        geometry.multiply(
                                                geometry.rotateY(Math.PI / 2.0 - ephemeris.bodies[CelestialBody.MOON.ordinal()].latitude)
                                        // 経度分回す
                                                , geometry.rotateZ(ephemeris.bodies[CelestialBody.MOON.ordinal()].longitude)
                                ), geometry.toCartesian(sunPos)
                                )
                        ).latitude
                );
                parallax = (float) (Math.atan(6378.16 / (ephemeris.bodies[CelestialBody.MOON.ordinal()].radius * 1.4959787E08)) * 0.76);
            } else {
                parallax = 0f;
            }
        }

        // 各天体の半径は1
        moonPos.radius = 1.0;
        // After the topocentric branch sunPos may be a new object; the restore below uses the
        // ephemeris bodies, not this variable.
        sunPos.radius = 1.0;

        SphericalPoint earthPoint = geometry.toSpherical(
                geometry.apply(
                        geometry.rotateZ(-moonPos.longitude),
                        geometry.apply(
                                geometry.rotateY(moonPos.latitude + -Math.PI / 2.0),
                                geometry.toCartesian(geometry.spherical(1.0, earthPos.radius, 0.01))
                        )
                )
        );

		// 観測地から見た月座標
		SphericalPoint moonEarthPos = geometry.toSpherical(
                geometry.apply(
                        rotation, geometry.toCartesian(moonPos)
                )
        );

        SphericalPoint appliedPos = geometry.toSpherical(
                geometry.apply(
                        rotation, geometry.toCartesian(earthPoint)
                )
        );

		// 観測地から見た太陽座標
        SphericalPoint sunEarthPos = geometry.toSpherical(
                geometry.apply(
                        rotation, geometry.toCartesian(sunPos)
				)
        );

		// 月を中心とした座標系に変換する
		SphericalPoint altVec   = geometry.toSpherical(geometry.apply(
				geometry.rotateY(Math.PI / 2.0 - moonPos.latitude),
				geometry.apply(geometry.rotateZ(moonPos.longitude), geometry.toCartesian(earthPoint))));
		SphericalPoint sunAltPos = geometry.toSpherical(geometry.apply(
				geometry.rotateY(Math.PI / 2.0 - moonPos.latitude),
				geometry.apply(geometry.rotateZ(moonPos.longitude), geometry.toCartesian(sunPos))));

        // parallax is 0 only in lunar mode away from opposition, so it picks which quarter turn
        // offsets the sun's longitude about the moon.
        if(parallax == 0f){
            altitudeLon = sunAltPos.longitude + Math.PI / 2;
        }else{
            altitudeLon = sunAltPos.longitude - (Math.PI / 2);
        }
        poleAngle     = altVec.longitude;
		
		SphericalPoint rPos = geometry.toSpherical(
                geometry.apply(geometry.rotateY(Math.PI / 2 - moonEarthPos.latitude)
                        , geometry.apply(geometry.rotateZ(moonEarthPos.longitude)
                                , geometry.toCartesian(appliedPos))
                )
        );
        // Longitudes are negated so the angles turn the other way, as on screen.
        rPos.longitude *= -1;
        SphericalPoint lPos = geometry.toSpherical(
                geometry.apply(geometry.rotateY(Math.PI / 2 - moonEarthPos.latitude)
                        , geometry.apply(geometry.rotateZ(moonEarthPos.longitude)
                                , geometry.toCartesian(sunEarthPos))
                )
        );
        lPos.longitude *= -1;

        if(parallax == 0f){
            brightEnd = lPos.longitude + Math.PI / 2;
        }else{
            brightEnd = lPos.longitude - Math.PI / 2;
        }
        brightStart = rPos.longitude;

		// The orientation combines earthPos angles with the brightStart−brightEnd difference;
		// makeShade rotates every disc point with it.
		orientation = geometry.toOrientation(
                geometry.multiply(
                        geometry.rotateY(-earthPos.longitude)
                        , geometry.multiply(
                                geometry.rotateX(-earthPos.latitude)
                                , geometry.rotateZ(brightStart - brightEnd)
                        )
                )
        );

        // Writes back the distances saved above, undoing the radius-1 override on the ephemeris
        // objects.
        ephemeris.bodies[CelestialBody.MOON.ordinal()].radius = moonRadiusBak;
        ephemeris.bodies[CelestialBody.SUN.ordinal()].radius = sunRadiusBak;
        return moonPos;
    }

    /**
     * Inner class that holds one moment's lunar-mode geometry, copied so later computePositions
     * calls cannot change it.
     */
    public class Snapshot{
        public Calendar time;
        public double
            brightStart, brightEnd,
            poleAngle,
            altitudeLon,
            elongation;

        public float
            moonRadius, parallax
            , separation, moonDistance
            ;
    }

    /**
     * Always computes in anti-sun mode; time keeps the caller's Calendar reference, so later
     * changes to it show through.
     */
    public Snapshot snapshot(Calendar c){
        computePositions(c, true, false);
        Snapshot s = new Snapshot();
        s.time = c;
        s.brightStart = brightStart;
        s.brightEnd   = brightEnd;
        s.poleAngle   = poleAngle;
        s.altitudeLon = altitudeLon;
        s.elongation    = elongation;
        s.moonRadius  = moonRadius;
        s.parallax    = parallax;
        s.separation  = separation;
        s.moonDistance= (float)earthPos.radius;
        return s;
    }

    /**
     * ソースとなる月画像を登録する
     * @param src -
     */
    public void setSourceBitmap(Bitmap src){
        sourceBitmap  = src;
        makeShadow(src);
        // The halo radius is the full source width, so the halo square is about 2.1 times that
        // width.
        makeHalo(sourceBitmap.getWidth());
        earthPos = geometry.spherical(1, 0, 0);
    }

    public void setSourceBitmaps(Bitmap n, Bitmap s){
        sourceBitmap = n;
        makeShadow(n);
        // Here the halo radius is half the width, unlike setSourceBitmap.
        makeHalo(n.getWidth() / 2);
        earthPos = geometry.spherical(1, 0, 0);
    }

    /**
     * Composes one moon frame: computes lunar-mode positions, draws either the rotated source with
     * halo or the shaded image, optionally adds the shadow, masks to a circle and optionally
     * scales.
     */
    public Bitmap render(Calendar c, boolean update, boolean showShadow, float scale){
        computePositions(c, update, false);
        int w = sourceBitmap.getWidth(), h = sourceBitmap.getHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c2d;
        Bitmap bmp2;
        Canvas  c2;
        Paint p = new Paint();
        Matrix m = new Matrix();

        c2d = new Canvas(bmp);
		if(inverted){
            int x = sourceBitmap.getWidth() / 2, y = x;
            m.preRotate((float)Math.toDegrees(poleAngle - Math.PI / 2), x, y);
            c2d.drawBitmap(sourceBitmap, m, p);
            // 皆既月画像の合成
            if(parallax != 0){
                // 背景光効果
                int hx = haloBitmap.getWidth()/2;
                int cw = w / 2;
                // 地軸とともに回転
                double sx = cw*separation/moonRadius;
                // The two quarter turns cancel, so axisLon equals altitudeLon.
                double axisLon = altitudeLon - Math.PI / 2 + Math.PI / 2;
                double
                        cx = (sx * Math.sin(axisLon)),
                        cy = (sx * Math.cos(axisLon));

                // Cropping the halo at this offset puts its centre at (cw−cx, cw+cy) in the
                // output. Example w=200, separation half of moonRadius: sx=50, so the centre sits
                // 50 pixels from the moon centre along axisLon.
                int left = (int)(cx) - cw + hx,
                    top  = hx - (int)(cy) - cw;
                Rect src = new Rect(left, top, w + left, h + top);
                Rect dst = new Rect(0, 0, w, h);
                c2d.drawBitmap(haloBitmap, src, dst, null);
            }
        }else{
            double
                    axisLon = altitudeLon - Math.PI / 2
            ;
            if(shadeBitmap != null){
                int x = shadeBitmap.getWidth() / 2, y = x;
                m.preRotate((float)Math.toDegrees(axisLon + Math.PI), x, y);
                c2d.drawBitmap(shadeBitmap, m, p);
            }else{
                c2d.drawBitmap(sourceBitmap, m, p);
            }
        }
        // shadowBitmap is made by makeShadow, which both source setters call.
        if(showShadow)c2d.drawBitmap(shadowBitmap, 0,0, p);
        bmp2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        c2  = new Canvas(bmp2);
        Paint p2 = new Paint();
        p2.setColor(Color.rgb(0,0,0));
        p2.setStyle(Paint.Style.FILL_AND_STROKE);
        p2.setStrokeWidth(2);
        // The black circle is a mask: drawing with SRC_IN keeps the composed pixels only inside
        // the disc, two pixels in from the edge.
        c2.drawCircle(w/2, h/2, w/2-2, p2);
        p2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c2.drawBitmap(bmp, 0, 0, p2);
        bmp.recycle();

        if(scale != 1f){
            // Scaling goes through rotateScale, which adds a half turn, so scaled results come out
            // rotated compared with scale 1.
            bmp = rotateScale(bmp2, 0f, scale);
            bmp2.recycle();
            bmp2 = bmp;
        }
        return bmp2;
    }

    /**
     * Shades the source disc pixel by pixel as a sphere seen through orientation, with a lit side,
     * a dim side at 0.3 and a cosine-smoothed edge. It reads parallax, separation, elongation,
     * moonRadius and orientation, so computePositions must have run first.
     */
    public final void makeShade(final Bitmap src){
        if(shadeBitmap != null)shadeBitmap.recycle();
        int w = src.getWidth();
        int h = w / 2;
        float posScale = h;
        // grad grows with shadow overlap measured in moon radii. Example parallax 2.6 and
        // separation 1.6 moon radii give (2.6+1−1.6)×0.125=0.25, so with h=100
        // dayLimit=100×(0.5−0.25)=25.
        float grad = (parallax + moonRadius - separation) * 0.125f / moonRadius;
        float d1 = parallax*parallax / (moonRadius*moonRadius);
        float d2 = separation / moonRadius;
        int dayLimit;
        if(parallax == 0){
            dayLimit = (int)((h/6) * Math.abs(Math.sin(elongation)));
        }else{
            dayLimit = (int)(posScale * (0.5f - grad));
        }

        shadeBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        int shw = shadeBitmap.getWidth()
            , shh = shadeBitmap.getHeight()
            , len = shw*shh
            ;

        // ピクセルを配列にコピー
        int[] srcData = new int[len]
            , dstData = new int[len];
        shadeBitmap.getPixels(srcData, 0, shw, 0, 0, shw, shh);
        // 各行ごとに陰影を付ける
        for(int y = 0; y < w; y++){
            int center = w / 2;
            float
                    cy = (y - center) / posScale
                ,   cy2 = cy*cy
            ;
            int width  = (int)(Math.sqrt(1.0f - cy2) * h);
            int left = center - width, right = center + width;
            int zEnd;

            if(parallax == 0){
                // Away from opposition the edge sits at the chord point given by cos(elongation),
                // shifted left by a sixth of dayLimit.
                zEnd = (int)(center + width * Math.cos(elongation) - dayLimit/6);
            }else{
                // Near opposition the edge follows the shadow circle in moon-radius units:
                // sqrt(d1−cy²)−d2, or −d2 where the row misses it, clamped to the disc's right
                // edge.
                float cz = d1 - cy2;
                zEnd = (int)(center + (float)(cz > 0? Math.sqrt(cz) - d2: -d2)* posScale
                        - dayLimit*2*grad);
                if(zEnd > right)zEnd = right;
            }
            int x;
            for(x = 0; x <= left; x++){
                dstData[y*shw + x] = Color.BLACK;
            }
            for(; x < right; x++){
                float
                        cx = (x - center) / posScale
                ,   cz2 = 1.0f - cx*cx - cy2
                ;
                // Pixels outside the sphere get z=−1 so they still transform, and the sign test on
                // v.z darkens them.
                float cz = (float)(cz2 >= 0? Math.sqrt(cz2): -1.0);
                Point3 v = geometry.applyTransform(orientation, geometry.vector(cx, cy, cz));
                float srcScale = h - 1;
                // Samples the source at the rotated point; only the red channel is used, giving
                // grey output.
                int pix = srcData[(int)(v.x * srcScale) + center + (center + (int)(v.y * srcScale)) * shw];
                float a = 0.3f;
                if(x <= zEnd){
                    if(!(v.z >= 0))a = 0;
                }else
                if(x < zEnd + dayLimit) {
                    // 明暗境界をなめらかにする
                    float t = (float)((-Math.cos((x - zEnd - 1) * Math.PI / dayLimit) + 1.0)/2 * 0.7f + 0.3f);
                    if(t > 1)t = 1;
                    if(!(t < 0.3f))a = t;
                }else{
                    a = v.z >= 0 ? 1: 0;
                }
                int gray = (int)(Color.red(pix) * a);
                dstData[y*shw + x] = Color.rgb(gray, gray, gray);
            }
            for(; x < w; x++){
                dstData[y*shw + x] = Color.BLACK;
            }
        }
        // データを書き戻す
		shadeBitmap.setPixels(dstData, 0, shw, 0, 0, shw, shh);
        // Rotating by a full turn plus the half turn rotateScale always adds leaves the shade
        // turned half a turn.
        Bitmap rotated = rotateScale(shadeBitmap, (float)(Math.PI*2), 1f);
        shadeBitmap.recycle();
        shadeBitmap = rotated;
    }

	/**
	 * Refines a coarse solar contact: backs up 30 minutes, steps a minute at a time until the
	 * disks touch (before) or separate (after), then steps back one. Example: if the test first
	 * holds 12 minutes after the start, the result is minute 11. The passed Calendar is changed
	 * and returned.
	 */
	public final Calendar searchBoundary(final Calendar mEventDate, final boolean before){
		int j;
		mEventDate.add(Calendar.MINUTE, -30);
		for(j=0; j<30; j++){
			computePositions(mEventDate, true, true);
			if(before? separation <= moonRadius + sunRadius: separation > moonRadius + sunRadius)break;
			mEventDate.add(Calendar.MINUTE, 1);
		}
		mEventDate.add(Calendar.MINUTE,-1);
		return mEventDate;		
	}
	
	/**
	 * Must run before any position work, since it supplies the ephemeris that computePositions
	 * dereferences.
	 */
	public void setup(LunarEphemeris moonEph, long tMillis, double siderealTime, double observerLatitude, double observerLon, double observerTimeZone){
		this.ephemeris  = moonEph;
		this.timeMillis = tMillis;
		this.siderealTime = siderealTime;
		this.latitude   = observerLatitude;
		this.longitude  = observerLon;
		this.timeZone   = observerTimeZone;
	}

	/**
	 * Computes lunar-mode positions. Within 2 degrees of opposition with inverted set, it sizes
	 * the halo to the shadow radius in pixels and scans events; otherwise it rebuilds the shade
	 * and returns events as last filled.
	 */
	public Calendar[] calcEvents(final Calendar cal, final boolean inv){
		inverted = inv;
		computePositions(cal, true, false);
		if(inverted && parallax != 0f){
			// Example: a 200-pixel shadow bitmap and a shadow 2.6 moon radii across give
			// makeHalo(260), a 546-pixel square after the 5% enlargement.
			makeHalo((int)(shadowBitmap.getWidth()/2*parallax/moonRadius));
			eventFound = scanForEvents(cal);
		}else{
			makeShade(sourceBitmap);
		}
		return events;
	}
}
