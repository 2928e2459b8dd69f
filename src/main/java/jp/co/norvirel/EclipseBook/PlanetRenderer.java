/*
 * Draws a sky view centred on a chosen direction into a bitmap, marking the Sun and Moon, with an
 * optional title and frame. render runs the whole chain. updateOrientation turns the calendar time
 * into a sidereal angle and Modified-Julian-Day milliseconds; updateOrbit uses those to refresh
 * the ephemeris and build the observer rotation. updateCamera then aims a camera at the view
 * direction, and drawSky maps each body through those matrices onto the screen with toScreenPoint.
 * The matrices, scales and centre are shared fields, so setup must run first and each step depends
 * on the one before it.
 */
package jp.co.norvirel.EclipseBook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Calendar;

public class PlanetRenderer {
   /**
    * The boxed flags stay null until setup; render unboxes nightMode and toScreenPoint unboxes
    * useFixedTilt, so either call before setup throws NullPointerException.
    */
   public Boolean ready;
   public Boolean nightMode;
   public Boolean fullscreen;
   public int displayMode;
   public Boolean useFixedTilt;
   public SphericalMath.Orientation cameraMatrix;
   public Boolean showSun;
   public Boolean showMoon;
   public Boolean showGrid;
   public double rotationOffset;
   /**
    * Pixels per radian of angular distance from the screen centre, set by setup, by setZoom and,
    * when a field of view is given, by drawSky.
    */
   public float pixelScale;
   /**
    * Angle in degrees between the projection pole and the view direction; toScreenPoint shifts
    * every point down by it, so the view direction lands at the centre.
    */
   public float tiltDegrees;
   public SphericalMath.RotationMatrix horizonMatrix;
   public float fieldOfView;
   public int fullWidth;
   public int fullHeight;
   public float zoomInput;
   public double timezoneHours;
   public float fontSize;
   public float zoomLevel;
   public float maxScale;
   public float fallbackScale;
   public int clipX;
   public int clipY;
   public int clipWidth;
   public int clipHeight;
   public float baseScale;
   public SphericalMath.RotationMatrix equatorialMatrix;
   public final float earthRadius;
   public final String[][] galileanMoonNames;
   public int centerX;
   public int centerY;
   public int lonSteps;
   public int latSteps;
   public double longitudeRad;
   public double latitudeRad;
   public boolean portrait;
   public SphericalMath geometry;
   public BackgroundPainter painter;
   public LunarEphemeris solarSystem;
   public int offsetX;
   public int offsetY;
   public int width;
   public int height;
   public double observerLatitude;
   public double longitude;
   public double siderealTime;
   public SphericalMath.SphericalPoint currentCoord;
   public SphericalMath.SphericalPoint[] bodyCoords;
   public SphericalMath.RotationMatrix observerMatrix;
   /**
    * Milliseconds since the Modified Julian Day epoch with the time-zone offset removed;
    * siderealAngle writes it and updateOrbit passes it to the ephemeris.
    */
   public long timeMillis;
   public SphericalMath.RotationMatrix orbitMatrix;
   public String title;
   public int titleSize;
   public int titleY;
   public boolean drawFrame;
   public boolean needsRefresh;
   public boolean busy;
   public SphericalMath.Orientation rotationMatrix;

   public PlanetRenderer() {
      this.earthRadius = 6400.0F;
      String[][] names = new String[2][];
      names[0] = new String[]{"\u30a4\u30aa", "\u30a8\u30a6\u30ed\u30d1", "\u30ac\u30cb\u30e1\u30c7", "\u30ab\u30ea\u30b9\u30c8"};
      names[1] = new String[]{"Io", "Europa", "Ganymede", "Callisto"};
      this.galileanMoonNames = names;
      this.lonSteps = 36;
      this.latSteps = 24;
      this.portrait = false;
      this.tiltDegrees = 0.0F;
      this.geometry = new SphericalMath();
      this.painter = new BackgroundPainter();
      this.solarSystem = null;
      this.offsetX = 0;
      this.offsetY = 0;
      this.width = 480;
      this.height = 320;
      this.title = "";
      this.titleSize = 50;
      this.titleY = 50;
      this.drawFrame = true;
      this.needsRefresh = false;
      this.busy = false;
   }

   // Maps an angular distance from the centre to a radius in projection units
   public final double project(double angle) {
      return angle;
   }

   public final PlanetRenderer.ScreenPoint toScreenPoint(SphericalMath.Vector3 direction) {
      PlanetRenderer.ScreenPoint point = new PlanetRenderer.ScreenPoint();
      // The radius is the angular distance from the projection pole, π/2 minus the latitude; it is
      // kept unscaled in point.radius and scaled by pixelScale for placement, and project leaves
      // it unchanged, so the mapping is equidistant.
      float radius = (float)this.project(point.radius = (float)(Math.PI / 2 - direction.latitude)) * this.pixelScale;
      double cos = Math.cos(direction.longitude + this.rotationOffset);
      point.x = this.centerX + (int)(cos * radius);
      // With useFixedTilt the downward shift is a fixed 2° (0.0349 rad), matching the 92° turn in
      // updateCamera; otherwise it is tiltDegrees, so the default 20° at pixelScale 200 gives
      // 0.349 × 200, about 69 px.
      if (this.useFixedTilt) {
         point.y = this.centerY - (int)(Math.sin(direction.longitude + this.rotationOffset) * radius) + (int)(this.project(0.03490658588512815D) * this.pixelScale);
      } else {
         point.y = this.centerY - (int)(Math.sin(direction.longitude + this.rotationOffset) * radius) + (int)(this.project(this.tiltDegrees / 180.0F * Math.PI) * this.pixelScale);
      }

      return point;
   }

   public final boolean updateOrbit(Calendar calendar) {
      // Precession runs from epoch 2000.0 to a fractional year built from the zero-based month and
      // the day of the month; for example, 15 March 2015 gives 2015 + 2/12 + 15/365 ≈ 2015.208.
      this.solarSystem.precessionMatrix = this.geometry.precession(2000.0D, calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH) / 12.0D + calendar.get(Calendar.DATE) / 365.0D);
      this.rotationMatrix = this.geometry.toOrientation(this.solarSystem.precessionMatrix);
      // This reads the timeMillis and siderealTime that siderealAngle has already set, which is
      // why updateOrientation calls it first.
      this.solarSystem.setObservation(this.timeMillis, this.siderealTime, this.observerLatitude);
      boolean computed = this.solarSystem.compute();
      SphericalMath.RotationMatrix flip = this.geometry.rotateZ(Math.PI);
      SphericalMath.RotationMatrix tilt = this.geometry.rotateY(Math.PI / 2 - Math.toRadians(this.observerLatitude));
      // Read right to left, the product is the base matrix, then a turn by minus the sidereal
      // angle about z, a tilt by the observer's colatitude about y, and a half turn about z;
      // updateOrientation uses its transpose to carry the view direction into bodyCoords[0].
      this.observerMatrix = this.geometry.multiply(flip, this.geometry.multiply(tilt, this.geometry.multiply(this.geometry.rotateZ(-this.siderealTime), this.geometry.baseMatrix)));
      this.horizonMatrix = this.geometry.transpose(this.observerMatrix);
      return computed;
   }

   /**
    * Must follow a successful updateOrbit, whose precession matrix and bodyCoords[0] it reads; the
    * camera it builds is stored in cameraMatrix, which drawSky applies to every body.
    */
   public final void updateCamera() {
      SphericalMath.RotationMatrix flip = this.geometry.rotateZ(Math.PI);
      SphericalMath.RotationMatrix tilt = this.geometry.rotateY(Math.PI / 2 - Math.toRadians(this.observerLatitude));
      this.equatorialMatrix = this.geometry.multiply(flip, this.geometry.multiply(tilt, this.geometry.multiply(this.geometry.rotateZ(-this.siderealTime), this.geometry.baseMatrix)));
      SphericalMath.RotationMatrix inverse = this.geometry.transpose(this.equatorialMatrix);
      this.orbitMatrix = this.geometry.multiply(this.equatorialMatrix, this.solarSystem.precessionMatrix);
      SphericalMath.SphericalPoint view = this.geometry.toSpherical(this.geometry.apply(this.equatorialMatrix, this.geometry.toCartesian(this.bodyCoords[0])));
      SphericalMath.RotationMatrix camera;
      if (this.useFixedTilt) {
         SphericalMath.SphericalPoint horizon = this.geometry.toSpherical(this.geometry.apply(this.geometry.transpose(this.equatorialMatrix), this.geometry.toCartesian(view)));
         // 1.6057 rad is π/2 plus 2°, which pairs with the fixed 2° shift in toScreenPoint; the
         // camera applies the inverse first, then the base matrix, then this aiming turn.
         SphericalMath.RotationMatrix aim = this.geometry.multiply(this.geometry.rotateX(1.605702911834783D - horizon.latitude), this.geometry.rotateZ(-horizon.longitude + Math.PI / 2));
         camera = this.geometry.multiply(aim, this.geometry.multiply(this.geometry.baseMatrix, inverse));
      } else {
         // (tilt/180 + 0.5)π is 90° plus the tilt, which is 110° for the default 20°. Both turns are
         // negated for the left-handed toPoint3: the view lands at longitude 90°, latitude 90° minus
         // the tilt, which toScreenPoint's tilt shift brings to the centre, zenith up.
         camera = this.geometry.multiply(this.geometry.rotateX(view.latitude - (this.tiltDegrees / 180.0D + 0.5D) * Math.PI), this.geometry.rotateZ(-view.longitude - Math.PI / 2));
      }

      this.cameraMatrix = this.geometry.toOrientation(camera);
   }

   public final void drawSky(Canvas canvas, int mode, Calendar calendar) {
      // The clip rectangle and centre are recomputed from width and height on every draw, so size
      // changes after setup take effect here.
      this.setSize(this.width, this.height);
      Paint paint = new Paint();
      paint.setStrokeWidth(2.0F);
      this.painter.applyColor(paint, Color.rgb(255, 0, 0));
      paint.setAntiAlias(true);
      float fov = this.fieldOfView;
      if (fov > 0.0F) {
         int size = this.fullWidth;
         int fullHeight = this.fullHeight;
         if (size >= fullHeight) {
            size = fullHeight;
         }

         // A positive field of view overrides pixelScale so that half the angle reaches 0.45 of
         // the half-size of the shorter side; 480 × 320 at 60° gives 160 × 0.9 / 0.5236 / 2 ≈
         // 137.5.
         this.pixelScale = (float)((size / 2) * 0.9D / Math.toRadians(fov / 2.0F) / 2.0D);
      }

      this.currentCoord = this.bodyCoords[0];
      double[] radiiKm = new double[]{696000.0D, 1737.4D, 2439.7D, 6051.8D, 3397.2D, 71492.0D, 60268.0D};
      int[] minSizes = new int[]{10, 10, 4, 4, 4, 7, 6, 4, 4, 4};
      // When a field of view is set, every minimum marker size up to Pluto's index drops to 1 px;
      // Jupiter's minimum is then set to 2 in either case.
      if (this.fieldOfView > 0.0F) {
         for (int body = 0; body <= LunarEphemeris.CelestialBody.PLUTO.index(); body++) {
            minSizes[body] = 1;
         }
      }

      minSizes[LunarEphemeris.CelestialBody.JUPITER.index()] = 2;
      int[] sizes = new int[LunarEphemeris.CelestialBody.PLUTO.index() + 1];

      // Apparent radius in pixels, never smaller than the minimum marker size
      for (int body = LunarEphemeris.CelestialBody.SUN.index(); body <= LunarEphemeris.CelestialBody.MOON.index(); ++body) {
         // bodies[body].radius is used as a distance in astronomical units of 1.4959787e8 km; the
         // Sun at 1 AU subtends about 0.00465 rad, under 1 px at pixelScale 137.5, so its minimum
         // size is used instead.
         sizes[body] = (int)(Math.atan(radiiKm[body] / (this.solarSystem.bodies[body].radius * 1.4959787E8D)) * this.pixelScale);
         if (sizes[body] < minSizes[body]) {
            sizes[body] = minSizes[body];
         }
      }

      for (int body = 0; body <= LunarEphemeris.CelestialBody.MOON.index(); ++body) {
         // Each position is rotated by equatorialMatrix, converted to a Vector3 and then a Point3,
         // turned by cameraMatrix, and converted back so that toScreenPoint can project it.
         SphericalMath.Vector3 direction = this.geometry.sphericalToVector3(this.geometry.toSpherical(this.geometry.apply(this.equatorialMatrix, this.geometry.toCartesian(this.solarSystem.bodies[body]))));
         PlanetRenderer.ScreenPoint point = this.toScreenPoint(this.geometry.pointToVector3(this.geometry.applyTransform(this.cameraMatrix, this.geometry.toPoint3(direction))));
         if (body == LunarEphemeris.CelestialBody.SUN.index()) {
            this.painter.drawSun(canvas, paint, (int)point.x, (int)point.y, sizes[body]);
         } else if (body == LunarEphemeris.CelestialBody.MOON.index()) {
            this.painter.drawMoon(canvas, paint, (int)point.x, (int)point.y, sizes[body]);
         }
      }

      if (this.title != null) {
         Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
         titlePaint.setTextSize(this.titleSize);
         this.painter.applyColor(titlePaint, Color.WHITE);
         float textWidth = titlePaint.measureText(this.title);
         // The title is centred horizontally across width, with titleY as its baseline.
         canvas.drawText(this.title, (this.width - textWidth) / 2.0F, this.titleY, titlePaint);
      }
   }

   public final void drawBorder(Canvas canvas, int style, int direction) {
      Paint paint = new Paint();
      paint.setColor(Color.argb(255, 76, 102, 153));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2.0F);
      // The 2 px stroke is centred on the path, so a 1 px inset keeps the whole frame inside the
      // bitmap.
      canvas.drawRect(1.0F, 1.0F, this.width - 2, this.height - 2, paint);
   }

   public final double siderealAngle(Calendar calendar, double longitudeDeg) {
      int year = calendar.get(Calendar.YEAR);
      int monthIndex = calendar.get(Calendar.MONTH);
      int month = monthIndex + 1;
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);
      int second = calendar.get(Calendar.SECOND);
      if (month <= 2) {
         // monthIndex + 13 equals month + 12, the same month shift that modifiedJulianDay uses.
         month = monthIndex + 13;
         year--;
      }

      // Modified Julian Day in milliseconds, corrected by the time zone offset
      this.timeMillis = (long)(((int)(year * 365.25D) + year / 400 - year / 100 + (int)((month - 2) * 30.59D) - 678912 + day) * 86400000L + hour * 3600000 + minute * 60000 + second * 1000 - this.timezoneHours * 3600.0D * 1000.0D);
      // Days since MJD 40000 are scaled by 1.002737909 sidereal days per solar day, and the
      // constant 0.671262 turns plus the longitude's share are added; 30 January 2015 at 0h UT and
      // longitude 0 gives 17052 × 1.002737909 + 0.671262 ≈ 17099.358 turns.
      double turns = (this.timeMillis / 1000.0D / 86400.0D - 40000.0D) * 1.002737909D + 0.671262D + longitudeDeg / 360.0D;
      // Only the fraction of a turn is kept, 0.358 × 2π ≈ 2.25 rad in that example; (int)
      // truncates toward zero, so a negative turn count gives a negative angle.
      return (turns - (int)turns) * Math.PI * 2;
   }

   /**
    * Must run before render. The final values are pixelScale 200 from baseScale (because zoomLevel
    * is −1), maxScale 1000 × 6400 = 6,400,000, a tilt of 20°, and a font size of 32 when the side
    * chosen by portrait exceeds 400 px, otherwise 20. fullscreen is unboxed, so it must not be
    * null.
    */
   public void setup(LunarEphemeris ephemeris, Boolean showGrid, int width, int height, Boolean fullscreen) {
      this.solarSystem = ephemeris;
      this.nightMode = false;
      this.showSun = true;
      this.showMoon = true;
      this.fontSize = 10.0F;
      this.displayMode = 1;
      this.rotationOffset = 0.0D;
      this.pixelScale = 200.0F;
      this.timezoneHours = 0.0D;
      this.bodyCoords = new SphericalMath.SphericalPoint[2];
      this.bodyCoords[0] = this.geometry.spherical(0.0D, Math.PI / 2, 0.0D);
      this.bodyCoords[1] = this.geometry.spherical(0.0D, Math.PI / 2, 0.0D);
      this.showGrid = showGrid;
      this.width = width;
      this.height = height;
      this.maxScale = 1000.0F;
      this.baseScale = 200.0F;
      // setZoom falls back to this for a negative zoom: 0.35 × height, e.g. 112 for a 320 px
      // height.
      this.fallbackScale = height * 0.35F;
      this.pixelScale = this.fallbackScale;
      this.fontSize = 10.0F;
      this.zoomLevel = -1.0F;
      this.tiltDegrees = 20.0F;
      this.fullscreen = fullscreen;
      this.displayMode = fullscreen.booleanValue() ? 1 : 0;
      int size;
      if (this.portrait) {
         size = width;
      } else {
         size = height;
      }

      this.maxScale *= 6400.0F;
      float zoom = this.zoomLevel;
      float scale;
      if (zoom >= 0.0F) {
         scale = zoom;
      } else {
         scale = this.baseScale;
      }

      this.pixelScale = scale;
      if (size > 400) {
         scale = 32.0F;
      } else {
         scale = 20.0F;
      }

      this.fontSize = scale;
      this.ready = true;
      this.useFixedTilt = false;
   }

   public Bitmap render(Calendar calendar, double viewLongitude, double viewLatitude, int mode, float scale, int style, float fieldOfView) {
      this.fieldOfView = fieldOfView;
      // A new bitmap is made on each call and cleared to a colour with alpha 0; nightMode changes
      // only the RGB of that colour.
      Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      if (this.nightMode) {
         bitmap.eraseColor(Color.argb(0, 10, 0, 0));
      } else {
         bitmap.eraseColor(Color.argb(0, 10, 51, 102));
      }

      // This uses the observer fields from setObserver and a rotation of 0; when it returns 1, the
      // view and camera from the last successful call are drawn.
      this.updateOrientation(calendar, viewLongitude, viewLatitude, 0.0D, this.observerLatitude, this.longitude, this.timezoneHours);
      this.drawSky(canvas, mode, calendar);
      Canvas frameCanvas = new Canvas(bitmap);
      int direction;
      // direction is 0 unless mode is 5; in that case it is 1 when scale is exactly 1 and −1
      // otherwise.
      if (mode == 5) {
         direction = 1;
      } else {
         direction = 0;
      }

      if (direction == 1) {
         direction = scale != 1.0F ? -1 : 1;
      }

      if (this.drawFrame) {
         this.drawBorder(frameCanvas, style, direction);
      }

      return bitmap;
   }

   public final void setSize(int width, int height) {
      this.clipX = 0;
      this.clipY = 0;
      this.clipWidth = width;
      this.clipHeight = height;
      this.fullWidth = width;
      this.fullHeight = height;
      // The centre rounds up for odd sizes: 481 px gives 241 and 480 gives 240.
      this.centerX = (width + 1) / 2;
      this.centerY = (height + 1) / 2;
   }

   public void setObserver(double latitude, double longitude, double timezoneHours) {
      this.observerLatitude = latitude;
      this.longitude = longitude;
      this.timezoneHours = timezoneHours;
   }

   public int updateOrientation(Calendar calendar, double viewLongitude, double viewLatitude, double rotationDeg, double latitude, double longitude, double timezoneHours) {
      this.observerLatitude = latitude;
      this.longitude = longitude;
      this.timezoneHours = timezoneHours;
      this.rotationOffset = Math.toRadians(rotationDeg);
      // This must come before updateOrbit, because it also sets timeMillis, which the ephemeris
      // reads.
      this.siderealTime = this.siderealAngle(calendar, this.longitude);
      int result;
      // Returns 2 when the ephemeris computes and the view and camera are rebuilt, and 1 when it
      // fails and they are left unchanged.
      if (this.updateOrbit(calendar)) {
         this.longitudeRad = Math.toRadians(viewLongitude);
         this.latitudeRad = Math.toRadians(viewLatitude);
         SphericalMath.SphericalPoint view = this.geometry.spherical(1.0D, this.longitudeRad, this.latitudeRad);
         this.bodyCoords[0] = this.geometry.toSpherical(this.geometry.apply(this.horizonMatrix, this.geometry.toCartesian(view)));
         this.updateCamera();
         result = 2;
      } else {
         result = 1;
      }

      return result;
   }

   public void setZoom(double zoom) {
      float factor = (float)zoom;
      this.zoomInput = factor;
      float baseScale = this.baseScale;
      // The scale is baseScale times the zoom, or fallbackScale for a negative zoom; it is capped
      // at maxScale and raised to at least baseScale, so with baseScale 200, zoom 3 gives 600 and
      // zoom 0.5 gives 200.
      double scale = baseScale * factor;
      if (factor < 0.0D) {
         scale = this.fallbackScale;
      }

      float maxScale = this.maxScale;
      if (scale > maxScale) {
         scale = maxScale;
      }

      this.zoomLevel = (float)(scale < baseScale ? baseScale : scale);
      this.pixelScale = this.zoomLevel;
   }

   public class ScreenPoint {
      public float x;
      public float y;
      /**
       * The unscaled angular distance in radians from the projection pole.
       */
      public float radius;
   }
}
