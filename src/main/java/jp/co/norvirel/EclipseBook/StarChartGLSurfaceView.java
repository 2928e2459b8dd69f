/*
 * Draws an OpenGL ES 2.0 sky chart for an observer's place and time, and turns one-finger drags
 * into changes of view direction. Setting a time turns a Calendar into milliseconds since the MJD
 * epoch, then into a sidereal angle and an observer rotation matrix; these orient the look and up
 * vectors and feed the sprite, planet, moon and eclipse renderers. The inner SkyRenderer loads the
 * catalogue and renderers when the surface is created and sets the projection when it is resized.
 * Each frame it clears to a colour chosen by the sun's altitude and draws the layers under line,
 * point and texture shaders. The eclipse methods find event times and build a frame sequence,
 * moving the shared time fields and then restoring them, while the skyDirty and needsRebuild flags
 * put off GPU-side rebuilding to the next onDrawFrame.
 */
package jp.co.norvirel.EclipseBook;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.StarCatalog;

/**
 * Of the gesture callbacks, only onScroll and onDown do any work; the others return false or do
 * nothing.
 */
public class StarChartGLSurfaceView extends GLSurfaceView implements GestureDetector.OnGestureListener {
	public GlProgram shaders = new GlProgram();
	public SkyRenderer renderer;
	/**
	 * The location's own offset; it is used for frame labels and passed to moonRenderer, while
	 * toJulianMillis reads the static timeZoneHours below.
	 */
	public double timezoneHours = 9.0; // offset from UTC, Tokyo
	public double observerLatitude = 35.7; // deg, Tokyo
	public double observerLongitude = 139.7; // deg, Tokyo
	/**
	 * Degrees. Azimuth is kept in [0,360) and elevation is clamped to ±89 by onScroll and
	 * setViewAngles.
	 */
	public float azimuth, elevation;
	/**
	 * The offset that toJulianMillis subtracts. setLocation sets it from the device offset, and
	 * toMillisWithOffset swaps it in and out.
	 */
	public static double timeZoneHours = 9.0;
	public long timeMillis; // milliseconds since the MJD epoch (1858/11/17 0:00 UTC)
	public double siderealAngle; // radians

	public float scale = 1;
	public float rotationAngle = 0;
	public Calendar currentTime;
	public boolean showGround;
	public boolean showCorona = false;

	public SphericalMath calculator;
	public SphericalMath.RotationMatrix observerMatrix;
	public SphericalMath.Orientation observerFrame;
	/**
	 * Precession matrix from epoch 2000.0 to the current decimal year. It is built in
	 * onSurfaceCreated and handed to solarSystem and to the mesh, star, constellation and DSO
	 * renderers.
	 */
	public SphericalMath.RotationMatrix centerPoint;

	public StarCatalog starCatalog;
	public StarFieldRenderer starFieldRenderer;
	public MeshRenderer meshRenderer = null;
	public ConstellationRenderer constellationRenderer = null;
	public LineRenderer lineRenderer;
	public DsoRenderer dsoRenderer = null;
	public GlowRenderer glowRenderer;
	public PlanetSpriteRenderer planetSpriteRenderer;
	public MoonRenderer moonRenderer;
	public EclipseRenderer eclipseRenderer;
	public PlanetPathRenderer planetRenderer = null;
	public float densityScale = 1;
	public float inverseDensityScale = 1;
	public CompassRenderer compassRenderer = new CompassRenderer();
	public HorizonRenderer horizonRenderer = null;
	public EphemerisRenderer ephemerisRenderer = new EphemerisRenderer();

	public SphericalMath.Point3 lookVector; // look target
	public SphericalMath.Point3 upVector;
	/**
	 * 1 draws the glow grid with the horizon-relative sky matrix, 2 draws it with the world MVP in
	 * its own colours, and any other value skips it.
	 */
	public int raDecLine = 1;
	public LunarEphemeris solarSystem = new LunarEphemeris();

	public boolean locked = false;
	public boolean fullDetail = true;
	public boolean nightVision = false;
	public boolean fullRedraw = false;
	public boolean paused = false;
	public boolean autoDirAngle = false, intervalMode = false, moonDeform = true, objectSelected = false;
	public boolean seizaLine = true, showSkyLine = true;
	public int seekMode = 0;
	public float angleFactor = 1.0f;
	public final float defaultAngleFactor = 1.0f;

	/**
	 * Six slots, but computeEclipseTimes and setEclipseTime write only indices 0 to 4.
	 */
	public Calendar[] eclipseTimes = new Calendar[6];

	/**
	 * Consumed once in onDrawFrame, which resets eclipseRenderer and clears the flag.
	 */
	public boolean needsRebuild = false;
	public boolean invalidated = false;
	public boolean dirty = false;
	public int sampleCount = 0;
	public static void logTime(Calendar t, String prefix) {
		Log.d("Moon",new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH).format(t.getTime())+" "+prefix);
	}
	/**
	 * Builds the world rotation from the base matrix: spin by minus the sidereal angle about Z,
	 * tilt by the colatitude about Y, then flip 180° about Z. It applies this to the sun's last
	 * computed position and returns the latitude of the result in degrees, which onDrawFrame
	 * treats as sun altitude (above 0 is day).
	 */
	private float getSunAngle() {
		SphericalMath.RotationMatrix flip = calculator.rotateZ(Math.PI); // flip it North up
		SphericalMath.RotationMatrix yrot = calculator.rotateY(Math.PI/2 - Math.toRadians(observerLatitude));
		SphericalMath.RotationMatrix world = calculator.multiply(flip,calculator.multiply(yrot,
				calculator.multiply(calculator.rotateZ(-siderealAngle),calculator.baseMatrix)));
		SphericalMath.SphericalPoint sunPos = solarSystem.bodies[LunarEphemeris.CelestialBody.SUN.ordinal()];
		return (float)Math.toDegrees(calculator.toSpherical(calculator.normalize(
				calculator.apply(world, calculator.toCartesian(sunPos)))).latitude);
	}

	/**
	 * Converts local calendar fields to milliseconds since MJD 0 in UTC. The offset argument is
	 * not read; the subtraction uses the static timeZoneHours.
	 */
	public static long toJulianMillis(Calendar current, double offset) {
		int y = current.get(Calendar.YEAR);
		int m = current.get(Calendar.MONTH) + 1;
		int d = current.get(Calendar.DAY_OF_MONTH);
		int h = current.get(Calendar.HOUR_OF_DAY);
		int n = current.get(Calendar.MINUTE);
		int s = current.get(Calendar.SECOND);

		// January and February count as months 13 and 14 of the previous year, so the leap day
		// falls at the end of the counted year.
		if(m <= 2) { y--; m += 12; }
		int cens = y/100;
		int a = (int) (y*365.25) + y/400 - cens;
		int b = (int) (30.59*(m-2));
		// Worked case for 2000-01-01: y becomes 1999 and m becomes 13, a = 730134 + 4 - 19 =
		// 730119, b = 336, and c = 730119 + 336 - 678912 + 1 = 51544, which is that date's MJD.
		int c = a+b-678912+d;	 // modified Julian day

		// Subtracting the offset turns local time into UTC; for example, 09:00 local with an
		// offset of 9 gives 00:00 UTC on day c.
		return (long)(c*86400000L + h*3600000 + n*60000 + s*1000 - timeZoneHours*3600.0*1000.0);
	}

	/**
	 * Puts offset into the static timeZoneHours for the one call, so the conversion uses it, then
	 * puts the earlier value back before returning.
	 */
	public static long toMillisWithOffset(Calendar current, double offset) {
		double tzOffset = timeZoneHours;
		timeZoneHours = offset;
		long millis = toJulianMillis(current, offset);
		timeZoneHours = tzOffset;
		return millis;
	}

	/**
	 * Days since MJD 0, minus 40000, scaled by 1.002737909 (sidereal days per solar day) plus a
	 * fixed phase and longitude/360 of a turn. For example, longitude 139.7 adds 0.388 turn. Only
	 * the fractional turn is kept, times 2π; (int) truncates toward zero, so a negative sad gives
	 * a negative angle.
	 */
	public static double siderealFromMillis(long milliSeconds, double longitude) {
		double sad = (milliSeconds/1000.0/86400.0 - 40000.0)*1.002737909 + 0.671262 + longitude/360.0;
		double twoPI = Math.PI*2;
		return (sad - (int)sad) * twoPI;
	}


	public final float baseFov = 40.0f; // degrees
	/**
	 * effectiveFov is fovLimit/zoomFactor, so the drag speed factor effectiveFov/fovLimit is
	 * 1/zoom.
	 */
	public float fovLimit = 90; // degrees
	public float zoomFactor = 1.0f;
	public boolean fixedScale;
	public float screenDensity = 240;
	/**
	 * Each set*Shader helper selects a program, enables its vertex attributes and loads the MVP. A
	 * draw that uses that program's handles must come after the matching call.
	 */
	private void setLineShader(float[] mvpMatrix) {
		GLES20.glUseProgram(shaders.lineHandles.programId);
		GLES20.glEnableVertexAttribArray(shaders.lineHandles.positionHandle);
		GLES20.glUniformMatrix4fv(shaders.lineHandles.mvpLocation, 1, false, mvpMatrix, 0);
	}
	private void setPointShader(float[] mvpMatrix) {
		GLES20.glUseProgram(shaders.pointHandles.programId);
		GLES20.glEnableVertexAttribArray(shaders.pointHandles.positionHandle);
		GLES20.glEnableVertexAttribArray(shaders.pointHandles.coordLocation);
		GLES20.glUniformMatrix4fv(shaders.pointHandles.mvpLocation, 1, false, mvpMatrix, 0);

	}
	private void setTexAnphaShader(float[] mvpMatrix) {
		GLES20.glUseProgram(shaders.texAlphaHandles.programId);
		GLES20.glEnableVertexAttribArray(shaders.texAlphaHandles.positionHandle);
		GLES20.glEnableVertexAttribArray(shaders.texAlphaHandles.coordLocation);
		GLES20.glUniformMatrix4fv(shaders.texAlphaHandles.mvpLocation, 1, false, mvpMatrix, 0);
	}
	private void setTexShader(float[] mvpMatrix) {
		GLES20.glUseProgram(shaders.texHandles.programId);
		GLES20.glEnableVertexAttribArray(shaders.texHandles.positionHandle);
		GLES20.glEnableVertexAttribArray(shaders.texHandles.coordLocation);
		GLES20.glUniformMatrix4fv(shaders.texHandles.mvpLocation, 1, false, mvpMatrix, 0);
	}

	/**
	 * moonRenderer is created in the constructor, so this works before the GL surface exists.
	 */
	public void setMoonBitmap(Bitmap bitmap) {
		this.moonRenderer.setSourceBitmap(bitmap);
	}

	public void setEclipseBitmaps(Bitmap front, Bitmap back) {
		this.moonRenderer.setSourceBitmaps(front, back);
	}

	public float[] mModelMatrix = new float[16];
	public float[] mViewMatrix = new float[16];
	public float[] mProjectionMatrix = new float[16];
	public float[] mMVPMatrix = new float[16];
	public float[] mRotationMatrix = new float[16];
	public float[] mSkyRotationMatrix = new float[16];
	/**
	 * mSkyMVPMatrix is projection times the azimuth/elevation rotation and is used for overlays
	 * tied to the observer's view (horizon, compass, ephemeris). mMVPMatrix uses the lookAt view
	 * and is used for sky objects.
	 */
	public float[] mSkyMVPMatrix = new float[16];  // world
	public float[] mTempMatrix = new float[16];
	public float[] mSkyTempMatrix = new float[16];

	/**
	 * Half-height is 1/x at near 0.1, with x = 18·zoom; at zoom 1 that is atan(0.556), about 29°.
	 * In portrait (scale < 1) x is also multiplied by scale, so the half-width stays 1/(18·zoom)
	 * and the narrow side keeps the landscape vertical angle.
	 */
	public final void updateFrustum() {
		float x = 18.0f;
		float k = scale;
		x *= zoomFactor;
		if(scale < 1) x *= scale;
		float left = -k/x, right = k/x, bottom = -1/x, top = 1/x, near = 0.1f, far = 100;
		Matrix.frustumM(mProjectionMatrix, 0, left, right, bottom, top, near, far);
	}

	/**
	 * Runs on GLSurfaceView's render thread and reads and writes the outer view's public fields
	 * directly.
	 */
	public class SkyRenderer implements Renderer {
		@Override public void onDrawFrame(GL10 gl) {
			float sunLevel = getSunAngle();
			boolean isDay = (sunLevel > 0);
			// Blend goes from night colour at sun altitude -10 deg to day colour at +5 deg, e.g.
			// -2.5 deg gives t=0.5. nightVision forces night.
			float t = (sunLevel+10)/15;
			if(t < 0) t = 0; if(t > 1) t = 1;
			if(nightVision) t = 0;
			// The first triple is the night colour and the second is the day colour; t = 0 gives
			// pure night.
			float[] skyColors = { 0.05f,0.05f,0.10f, 0.08f,0.24f,0.40f };
			float[] backColor = new float[3];
			for(int i = 0; i < 3; i++) {
				float c1 = skyColors[3+i];
				float c2 = skyColors[i];
				backColor[i] = c2 + (c1-c2)*t;
			}
			GLES20.glClearColor(backColor[0], backColor[1], backColor[2], 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT|GLES20.GL_COLOR_BUFFER_BIT); // clear the screen
			GLES20.glEnable(GLES20.GL_BLEND);
			// Standard alpha blending. It is reset here every frame because night vision changes
			// the blend function at the end of the frame.
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

			// Set the camera position / view matrix (view transformation).
			Matrix.setLookAtM(mViewMatrix,  0,
					0f, 0f, 0f, // camera position
					lookVector.x, lookVector.y, lookVector.z, // target
					upVector.x, upVector.y, upVector.z
			);

			// Calculate the projection and view transformation
			Matrix.setIdentityM(mModelMatrix,0);
			Matrix.rotateM(mModelMatrix,0, 0.0f, 0f, 1, 0f);
			// The two multiplies give MVP = projection × view × model.
			Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
			Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);

			Matrix.setIdentityM(mSkyRotationMatrix, 0);
			// rotateM post-multiplies, so vertices are turned by azimuth about -Y first and then
			// by elevation about -X.
			Matrix.rotateM(mSkyRotationMatrix, 0, elevation, -1.0f, 0.0f, 0.0f);
			Matrix.rotateM(mSkyRotationMatrix, 0, azimuth, 0.0f, -1.0f, 0.0f);
			Matrix.multiplyMM(mSkyMVPMatrix, 0, mProjectionMatrix, 0, mSkyRotationMatrix, 0);
			Matrix.setIdentityM(mTempMatrix, 0);
			Matrix.multiplyMM(mSkyTempMatrix, 0, mProjectionMatrix, 0, mTempMatrix, 0);
			setLineShader(mMVPMatrix);
			if(isDay || nightVision) {
				GLES20.glUniform4f(shaders.lineHandles.colorLocation, 0.2f,0.5f,0.3f,1);
			} else {
				GLES20.glUniform4f(shaders.lineHandles.colorLocation, 0.1f,0.16f,0.16f,1);
			}

			if(raDecLine == 1) {
				GLES20.glUniformMatrix4fv(shaders.lineHandles.mvpLocation, 1, false, mSkyMVPMatrix, 0);
				glowRenderer.draw(shaders.lineHandles);
				// Puts the world MVP back because the mesh drawn next uses it.
				GLES20.glUniformMatrix4fv(shaders.lineHandles.mvpLocation, 1, false, mMVPMatrix, 0);
			} else if(raDecLine == 2) {
				GLES20.glUniformMatrix4fv(shaders.lineHandles.mvpLocation, 1, false, mMVPMatrix, 0);
				if(!nightVision) {
					if(isDay) GLES20.glUniform4f(shaders.lineHandles.colorLocation, 0.6f, 0.35f, 0.2f, 1);
					else GLES20.glUniform4f(shaders.lineHandles.colorLocation, 0.3f, 0.0f, 0.0f, 1);
				}
				glowRenderer.draw(shaders.lineHandles);
			}
			GLES20.glUniform4f(shaders.lineHandles.colorLocation, 0.4f, 0.5f, 0.8f, 1); // blue
			meshRenderer.draw(shaders.lineHandles);

			GLES20.glEnable(GLES20.GL_TEXTURE_2D);
			setPointShader(mMVPMatrix);
			// Grows with zoom and is shared by stars and DSOs; for example, zoom 1 gives (int)4.8
			// = 4 and zoom 4 gives (int)6.3 = 6.
			int limit = (int)(zoomFactor/2 + 4.3f);
			starFieldRenderer.draw(shaders.pointHandles, limit, inverseDensityScale );
			lineRenderer.draw(shaders.pointHandles, inverseDensityScale);
			constellationRenderer.draw(shaders.pointHandles, inverseDensityScale);
			dsoRenderer.draw(shaders.pointHandles, limit,inverseDensityScale);
			planetSpriteRenderer.drawSprites(shaders.pointHandles, inverseDensityScale, showCorona);
			if(needsRebuild) {
				eclipseRenderer.reset();
				needsRebuild = false;
			}
			// Work requested by computeEclipseFrames or prepareSnapshot is done once here on the
			// next frame, then the flag is cleared.
			if(skyDirty) {
				eclipseRenderer.rebuild(fullRedraw);
				planetRenderer.createPlanetTexture();
				skyDirty = false;
			}
			planetRenderer.drawLabels(shaders.pointHandles, inverseDensityScale, zoomFactor);

			// Planet meshes and the eclipse image use the world MVP, so they stay fixed to the
			// sky.
			setTexShader(mMVPMatrix);	// for planet img texture
			planetRenderer.drawMeshes(shaders.texHandles);
			eclipseRenderer.drawEclipse(shaders.texHandles, fullRedraw, currentTime);

			// Horizon and compass labels use the sky matrix, so they follow azimuth and elevation
			// rather than the stars.
			setTexShader(mSkyMVPMatrix);
			horizonRenderer.draw(shaders.texHandles);
			setPointShader(mSkyMVPMatrix);
			compassRenderer.drawLabels(shaders.pointHandles, inverseDensityScale);
			GLES20.glDisable(GLES20.GL_TEXTURE_2D);

			setLineShader(mSkyMVPMatrix);
			GLES20.glUniform4f(shaders.lineHandles.colorLocation,0.3f,0.8f,0.8f,1.0f); // for compass
			compassRenderer.drawHorizon(shaders.lineHandles);
			if(nightVision) {
				GLES20.glEnable(GLES20.GL_TEXTURE_2D);
				// Multiplicative blend (source × destination), so the ephemeris texture tints
				// everything already drawn.
				GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);
				setTexShader(mSkyMVPMatrix);
				ephemerisRenderer.draw(shaders.texHandles);
			}
		}
		/**
		 * touchLimitY is 88% of the height; for example, a height of 320 gives 281, and drags
		 * starting below it are ignored. scale is the aspect ratio used by updateFrustum.
		 */
		@Override public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			viewWidth = width;
			viewHeight = height;
			touchLimitY = (int)(viewHeight*0.88f);
			scale = (float) width / height;
			updateFrustum();
		}
		/**
		 * The order matters. Shaders come first, setTime runs before the renderers read
		 * timeMillis, siderealAngle and observerMatrix, and centerPoint is built before the
		 * renderers that take it.
		 */
		@Override public void onSurfaceCreated(GL10 unused, EGLConfig config) {
			shaders.init();

			float eyeX = 0.0f, eyeY = 0.0f, eyeZ = 0.0f; // origin
			float lookX = 0.0f, lookY = 0.0f, lookZ = -1.0f;
			float upX = 0.0f, upY = 1.0f, upZ = 0.0f;
			Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
			// lookVector must be non-null before setTime writes its fields; setTime then replaces
			// it from azimuth and elevation.
			lookVector = calculator.vector(-1, 0, 0);
			upVector = calculator.vector(0, 1, 0);

			setTime(Calendar.getInstance(), false);
			loadProgress = 3;

			starCatalog = new StarCatalog();
			while(starCatalog.advance()) loadProgress += 3;

			Calendar now = Calendar.getInstance();
			int y = now.get(Calendar.YEAR);
			int m = now.get(Calendar.MONTH);
			int d = now.get(Calendar.DAY_OF_MONTH);
			currentTime = now;
			// Approximate decimal year with a zero-based month; for example, 15 March 2024 gives
			// 2024 + 2/12 + 15/365 ≈ 2024.208.
			double currentDate = y+m/12.0+d/365.0;
			centerPoint = calculator.precession(2000.0, currentDate);
			solarSystem.precessionMatrix = centerPoint;
			moonRenderer.setup(solarSystem, timeMillis, siderealAngle, observerLatitude, observerLongitude, timezoneHours);
			moonRenderer.snapshot(currentTime);

			loadProgress = 30;
			loadProgress = 50;
			meshRenderer = new MeshRenderer(centerPoint, starCatalog);
			starFieldRenderer.init();
			starFieldRenderer.setup(centerPoint, starCatalog);
			constellationRenderer = new ConstellationRenderer(centerPoint, starCatalog);
			constellationRenderer.load(languageIndex);
			constellationRenderer.init();
			lineRenderer.load(languageIndex);

			loadProgress = 80;
			int[] images = {R.drawable.galaxy, R.drawable.nebula, R.drawable.planetary_nebula,
					R.drawable.open_cluster, R.drawable.globular_cluster };
			dsoRenderer = new DsoRenderer(centerPoint);
			dsoRenderer.loadTextures(context.getResources(), images);

			planetSpriteRenderer.setup(observerMatrix, solarSystem, timeMillis, siderealAngle, observerLatitude, densityScale);
			planetSpriteRenderer.loadTextures(context, languageIndex);

			compassRenderer.loadLabelTextures(languageIndex);
			horizonRenderer = new HorizonRenderer();

			loadProgress = 100;

			// initView leaves at most 2/1.33 ≈ 1.50 here; unless fixedScale is set, this caps it
			// at 1.2.
			if(fixedScale == false) {
				if(inverseDensityScale > 1.2f) inverseDensityScale = 1.2f;
			}

			ephemerisRenderer.init();
		}
	}

	/**
	 * Inertia state: each velocity is the scroll delta from the event before the latest one,
	 * decayed by updateInertia.
	 */
	public float yawVelocity = 0;
	public float pitchVelocity = 0;
	public float lastDistanceX = 0;
	public float lastDistanceY = 0;
	public long lastScrollTime = 0;
	public boolean inertiaActive = false;
	public int loadProgress = 0;
	public boolean pendingRender = false;
	/**
	 * 0 allows free panning, 1 allows azimuth only and 2 disables scrolling (see setScrollStop).
	 * gestureState becomes 1 on ACTION_DOWN, 2 on a mostly vertical drag in azimuth-only mode, and
	 * 3 on a drag while scrolling is disabled.
	 */
	public int scrollState = 0;
	public int gestureState = 0;
	public boolean eventsReady = false;
	public boolean moonVisible = false;
	public boolean skyDirty = false;

	/**
	 * dx and dy are GestureDetector's distances since the previous scroll event. The pan is 0.1°
	 * per pixel divided by zoom; for example, dx = 50 at zoom 2 moves azimuth by -2.5°.
	 */
	@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
		if(scrollState == 2) { // scrolling disabled
			if(gestureState == 1) {
				gestureState = 3;
			}
			return true;
		}
		int pointerCount = e1.getPointerCount();
		// e1 is the down event, so the test uses where the drag began.
		if(!locked && pointerCount == 1 && e1.getRawY() < touchLimitY) {
			azimuth -= dx*0.1f*(effectiveFov/fovLimit);
			if(azimuth >= 360.0f) azimuth -= 360.0f;
			if(azimuth < 0) azimuth += 360.0f; // azimuth: 0<=deg<360
			// The look target sits 2 units out horizontally and 2·tan(elevation) up, so its
			// elevation angle equals elevation. The ±89 clamp keeps tan finite. applyTransform
			// then moves the vector into the observer's orientation.
			lookVector.x = -(float)Math.cos(Math.toRadians(azimuth)) * 2.0f;
			lookVector.z = (float)Math.sin(Math.toRadians(azimuth)) * 2.0f;
			if(scrollState < 1) {
				elevation -= dy*0.1f*(effectiveFov/fovLimit);
				if(elevation >= 89.0f) { elevation = 89.0f; }
				if(elevation <= -89.0f) { elevation = -89.0f; }
			} else if(scrollState == 1) {
				float ygap = Math.abs(e1.getRawY()-e2.getRawY());
				float xgap = Math.abs(e1.getRawX()-e2.getRawX());
				// A drag counts as vertical when its vertical extent exceeds 1.2 times its
				// horizontal one; for example, xgap 10 and ygap 15 give 12 < 15.
				if(xgap*1.2 < ygap && gestureState == 1) gestureState = 2;
			}
			lookVector.y = (float)Math.tan(Math.toRadians(elevation)) * 2.0f;
			upVector = calculator.vector(0, 1, 0);
			lookVector = calculator.applyTransform(observerFrame, lookVector);
			upVector = calculator.applyTransform(observerFrame, upVector);
			// The velocity lags one event behind because it takes the previous delta before the
			// current one is stored.
			yawVelocity = lastDistanceX;
			pitchVelocity = lastDistanceY;
			lastDistanceX = dx;
			lastDistanceY = dy;
			requestRenderSafe();
			Calendar x = Calendar.getInstance();
			// A pause of more than 100 ms since the previous scroll zeroes both velocities, so a
			// slow drag does not glide when updateInertia runs.
			if(lastScrollTime + 100 < x.getTimeInMillis()) { pitchVelocity = 0; yawVelocity = 0; }
			if(scrollState == 1) { pitchVelocity = 0; } // azimuth only (yawVelocity)
			lastScrollTime = x.getTimeInMillis();
		} else if(pointerCount == 2) {
			for(int i = 0; i < pointerCount; i++) {
			}
		}
		return true;
	}
	@Override public boolean onDown(MotionEvent e) {
		// Flushes a deferred render request at the start of a touch.
		if(pendingRender) { pendingRender = false; requestRender(); }
		if(e.getAction() == MotionEvent.ACTION_DOWN) {
			gestureState = 1; // touch is reset here
		}
		return false;
	}
	@Override public boolean onSingleTapUp(MotionEvent e) { return false; }
	@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float dx, float dy) {
		return false;
	}
	@Override public void onShowPress(MotionEvent e) { }
	@Override public void onLongPress(MotionEvent e) {	}

	public int viewWidth = 480;
	public int viewHeight = 320;
	public int touchLimitY = 320; // touch panning only above this
	/**
	 * Fields initialise in source order, so this takes fovLimit's 90.
	 */
	public float effectiveFov = fovLimit;
	/**
	 * Refreshes moonRenderer with the current state, asks for the day's events and copies slots 0
	 * to 4. eclipseInfo is set only when slot 2 exists. The returned array is the shared
	 * eclipseTimes, so later calls change what callers hold.
	 */
	public Calendar[] computeEclipseTimes(Calendar day) {
		moonRenderer.setup(solarSystem, timeMillis, siderealAngle, observerLatitude, observerLongitude, timezoneHours);
		Calendar[] saved = moonRenderer.findEventsOnDay(day);
		eclipseInfo = null;
		for(int i = 0; i < 5; i++) {
			if(saved[i] != null) {
				eclipseTimes[i] = (Calendar)saved[i].clone();
				if(i == 2) {
					eclipseInfo = moonRenderer.sunEventVec;
				}
			} else {
				eclipseTimes[i] = null;
			}
		}
		return eclipseTimes;
	}
	/**
	 * A null time reuses currentTime. setTime runs first because every setup below reads the
	 * timeMillis, siderealAngle and observerMatrix it derives.
	 */
	public void updateScene(Calendar inputTime, boolean recompute) {
		setTime(inputTime == null ? currentTime : inputTime, false);
		planetSpriteRenderer.setup(observerMatrix, solarSystem, timeMillis, siderealAngle, observerLatitude, densityScale);
		planetSpriteRenderer.updateSprites(recompute);
		eclipseRenderer.setup(observerMatrix, solarSystem, timeMillis, siderealAngle, observerLatitude, densityScale);
		moonVisible = eclipseRenderer.refresh(showGround,fovLimit,effectiveFov);
		planetRenderer.updateSystem(solarSystem, densityScale);
		planetRenderer.computeVisible(showGround,fovLimit,effectiveFov);
	}
	/**
	 * Derives the same time state as setTime but leaves lookVector and upVector as they were, and
	 * it does not catch exceptions.
	 */
	public void applyTime(Calendar time, boolean recompute) {
		currentTime = time;
		timeMillis = toJulianMillis(time, timezoneHours);
		double ASLat = Math.toRadians(observerLatitude);
		double ts = siderealAngle = siderealFromMillis(timeMillis, observerLongitude);
		observerMatrix = calculator.multiply(calculator.rotateY(-(ts+Math.PI/2)), calculator.rotateX(Math.PI/2-ASLat));
		observerFrame = calculator.toOrientation(observerMatrix);
		planetSpriteRenderer.setup(observerMatrix, solarSystem, timeMillis, siderealAngle, observerLatitude, densityScale);
		planetSpriteRenderer.updateSprites(recompute);
		eclipseRenderer.setup(observerMatrix, solarSystem, timeMillis, siderealAngle, observerLatitude, densityScale);
		moonVisible = eclipseRenderer.refresh(showGround,fovLimit,effectiveFov);
		planetRenderer.updateSystem(solarSystem, densityScale);
		planetRenderer.computeVisible(showGround,fovLimit,effectiveFov);
	}

	/**
	 * Nothing is recomputed here; the new values are used by the next setTime, applyTime or
	 * updateScene.
	 */
	public void setLocation(double timezoneHours, double observerLatitude, double observerLongitude, double deviceTimezoneHours) {
		this.timezoneHours = timezoneHours; // offset from UTC
		this.observerLatitude = observerLatitude;
		this.observerLongitude = observerLongitude;
		timeZoneHours = deviceTimezoneHours;
	}

	/**
	 * Only one turn is removed from azimuth, so input in [-360,720) ends in [0,360); for example,
	 * -10 becomes 350.
	 */
	public final void setViewAngles(float azimuth, float elevation) {
		this.azimuth = azimuth;
		this.elevation = elevation;
		if(azimuth >= 360.0f) this.azimuth = azimuth - 360.0f;
		if(this.azimuth < 0) this.azimuth += 360.0f;
		lookVector.x = -(float)Math.cos(Math.toRadians(this.azimuth)) * 2.0f;
		lookVector.z = (float)Math.sin(Math.toRadians(this.azimuth)) * 2.0f;
		if(this.elevation >= 89.0f) this.elevation = 89.0f;
		if(this.elevation <= -89.0f) this.elevation = -89.0f;
		lookVector.y = (float)Math.tan(Math.toRadians(this.elevation)) * 2.0f;
		lookVector = calculator.applyTransform(observerFrame, lookVector);
		upVector = calculator.vector(0, 1, 0);
		upVector = calculator.applyTransform(observerFrame, upVector);
	}

	public void applyViewAngles(float azimuth, float elevation) {
		setViewAngles(azimuth, elevation);
	}

	/**
	 * effectiveFov = 90/factor; for example, factor 3 gives 30. pendingRender is cleared even if
	 * an exception is swallowed.
	 */
	public void setZoom(float factor, boolean skipRender) {
		try {
			zoomFactor = factor;
			effectiveFov = fovLimit/factor;
			updateFrustum();
			if(!skipRender) requestRenderSafe();
		} catch (Exception e) {}
		pendingRender = false;
	}

	public Bitmap getEclipseBitmap(Calendar at) {
		moonRenderer.setup(solarSystem, timeMillis, siderealAngle, observerLatitude, observerLongitude, timezoneHours);
		return moonRenderer.render(at, true, nightVision, 1.0f);
	}
	/**
	 * Exceptions thrown by requestRender are swallowed.
	 */
	public void requestRenderSafe() {
		try {
			requestRender();
		} catch (Exception e) { }
	}

	/**
	 * observerMatrix tilts by the colatitude about X and then spins by sidereal angle + π/2 about
	 * Y. The look and up vectors are rebuilt from azimuth and elevation in that new frame.
	 */
	public void setTime(Calendar time, boolean redraw) {
		try {
			currentTime = time;
			timeMillis = toJulianMillis(time, timezoneHours);
			double ASLat = Math.toRadians(observerLatitude);
			double ts = siderealAngle = siderealFromMillis(timeMillis, observerLongitude);
			observerMatrix = calculator.multiply(calculator.rotateY(-(ts+Math.PI/2)), calculator.rotateX(Math.PI/2-ASLat));
			observerFrame = calculator.toOrientation(observerMatrix);

			lookVector.x = -(float)Math.cos(Math.toRadians(azimuth)) * 2.0f;
			lookVector.z = (float)Math.sin(Math.toRadians(azimuth)) * 2.0f;
			lookVector.y = (float)Math.tan(Math.toRadians(elevation)) * 2.0f;
			lookVector = calculator.applyTransform(observerFrame, lookVector);
			upVector = calculator.vector(0, 1, 0);
			upVector = calculator.applyTransform(observerFrame, upVector);

			if(redraw) requestRenderSafe();
		} catch (Exception e) { }
	}
	public SphericalMath.Vector3 eclipseInfo = null;

	/**
	 * Uses events[2] as the summit and events[3] and events[4] as the bounds of the recorded span.
	 * Frames are step seconds apart, and at most 50 are tried. Returns the number of frames
	 * recorded and flags skyDirty so the renderer rebuilds.
	 */
	public int computeEclipseFrames(Calendar[] events, int step, int total, Calendar givenTime) {
		int back = -step;
		int half = total/2;
		Calendar start = (Calendar)events[2].clone(); // summit
		// Begins half the frame count before the summit (events[2]), e.g. step 60 and total 40
		// starts 20 minutes early.
		start.add(Calendar.SECOND, back*half);
		Calendar savedTime = (Calendar) currentTime.clone();
		moonRenderer.calcEvents(events[2], fullRedraw);
		solarSystem.count = total;
		if(total > 50) solarSystem.count = 50;
		int moon_idx = LunarEphemeris.CelestialBody.MOON.index();
		int sun_idx = LunarEphemeris.CelestialBody.SUN.index();
		DateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
		boolean recording = false;
		int p = 0;
		for(int n = 0; n < solarSystem.count; n++) {
			start.add(Calendar.SECOND, step);
			// The first time the clock passes events[3], recording starts and the clock steps
			// back once, so the first frame lands on or just before events[3].
			if(recording == false && start.compareTo(events[3]) > 0) {
				recording = true;
				start.add(Calendar.SECOND, back);
			}
			if(recording) {
				timeMillis = toJulianMillis(start, timezoneHours);
				siderealAngle = siderealFromMillis(timeMillis, observerLongitude);
				solarSystem.setObservation(timeMillis, siderealAngle, observerLatitude);
				solarSystem.compute();
				solarSystem.framePositions[moon_idx][p] = solarSystem.bodies[moon_idx];
				solarSystem.framePositions[sun_idx][p] = solarSystem.bodies[sun_idx];
				// Earth's rotation in radians per second, back to the given time's sky (longitude is -RA)
				double drift = 0.000072722054f * step * (half - n);
				solarSystem.framePositions[moon_idx][p].longitude -= drift;
				solarSystem.framePositions[sun_idx][p].longitude -= drift;
				// Only frame 0 is rendered unless fullRedraw is set; the other frame slots keep
				// whatever they held.
				if(p == 0 || fullRedraw) eclipseRenderer.frames[p] = moonRenderer.render(start, true, nightVision, 1.0f);
				Calendar label = (Calendar)start.clone();
				// Labels move by the gap between the location and device offsets; for example, 9
				// and 8 add 60 minutes.
				int dstDiffMinutes = (int)((timezoneHours-timeZoneHours)*60);
				label.add(Calendar.MINUTE, dstDiffMinutes);
				solarSystem.labels[p] = format.format(label.getTime());
				p++;
				// Stops once the clock passes events[4]. Otherwise it stops when count frames
				// have been tried.
				if(start.compareTo(events[4]) > 0) break;
			}
		}
		// Can be 0 if events[3] was never passed within count steps. labels[0] is still written
		// below.
		solarSystem.count = p;
		Calendar label = (Calendar)givenTime.clone();
		int dstDiffMinutes = (int)((timezoneHours-timeZoneHours)*60);
		label.add(Calendar.MINUTE, dstDiffMinutes);
		solarSystem.labels[0] = format.format(label.getTime());
		// The chart's time, sidereal angle and bodies go back to the given time (Moon quad 0, sky colour).
		timeMillis = toJulianMillis(savedTime, timezoneHours);
		siderealAngle = siderealFromMillis(timeMillis, observerLongitude);
		solarSystem.setObservation(timeMillis, siderealAngle, observerLatitude);
		solarSystem.compute();
		moonVisible = eclipseRenderer.refresh(showGround,fovLimit,effectiveFov);
		planetRenderer.computeVisible(showGround,fovLimit,effectiveFov);
		// The loop changed timeMillis and sidereal angle (restored above) but not currentTime.
		// Restoring it here keeps the displayed time unchanged.
		currentTime = savedTime; // do this last
		skyDirty = true;
		eventsReady = true;
		return p;
	}

	/**
	 * With count at 0, prepareSnapshot will render again.
	 */
	public void clearTimelapse() {
		solarSystem.count = 0;
		eventsReady = false;
	}

	// renders a single eclipse frame when no frame sequence has been computed
	public void prepareSnapshot(Calendar at) {
		// Runs only when no frame sequence exists, e.g. after clearTimelapse.
		if(solarSystem.count <= 0) {
			if(at == null) at = currentTime;
			moonRenderer.calcEvents(at, false);
			eclipseRenderer.frames[0] = moonRenderer.render(at, true, nightVision, 1.0f);
			skyDirty = true;
		}
	}

	/**
	 * inputList needs at least five entries. Cloning keeps later edits by the caller from reaching
	 * eclipseTimes.
	 */
	public void setEclipseTime(Calendar[] inputList) {
		int N = 5;
		for(int i = 0; i < N; i++) {
			if(inputList[i] != null) {
				eclipseTimes[i] = (Calendar)inputList[i].clone();
			} else {
				eclipseTimes[i] = null;
			}
		}
	}

	public void setScrollStop(int n) {
		scrollState = n;
		if(n == 2) {
			pitchVelocity = 0;
			yawVelocity = 0;
		}
		// Azimuth-only mode drops pitch inertia but keeps yaw.
		if(n == 1) { pitchVelocity = 0; } // azimuth only
	}
	/**
	 * Computes positions for input through moonRenderer and returns the sun's position mapped by
	 * moonRenderer.toScreen.
	 */
	public SphericalMath.Vector3 getSunDisc(Calendar input) {
		moonRenderer.setup(solarSystem, timeMillis, siderealAngle, observerLatitude, observerLongitude, timezoneHours);
		moonRenderer.computePositions(input,true,false);
		int sun_idx = LunarEphemeris.CelestialBody.SUN.index();
		SphericalMath.SphericalPoint sunPos = solarSystem.bodies[sun_idx];
		return moonRenderer.toScreen(sunPos);
	}

	/**
	 * Each call moves the view by the current velocities and then decays them by 0.95. Inertia
	 * stops once both are below 0.05; for example, a velocity of 10 stops after 104 calls.
	 */
	public void updateInertia(boolean fUpdate) {
		try {
			if (fUpdate) inertiaActive = true;
			if (inertiaActive) {
				azimuth -= yawVelocity * 0.1f * (effectiveFov / fovLimit);
				elevation -= pitchVelocity * 0.1f * (effectiveFov / fovLimit);
				yawVelocity *= 0.95;
				pitchVelocity *= 0.95;
				setViewAngles(azimuth, elevation);

				requestRenderSafe();
				if (Math.abs(yawVelocity) < 0.05f && Math.abs(pitchVelocity) < 0.05f) {
					inertiaActive = false;
				}
			}
		} catch (Exception e) { }
		pendingRender = false;
	}

	/**
	 * Screen density is capped at 2, so densityScale = 1.33/x and its inverse; for example,
	 * density 3 gives 0.665 and 1.504. RENDERMODE_WHEN_DIRTY means frames are drawn only on
	 * requestRender.
	 */
	public void initView(Context context) {
		this.context = context;
		screenDensity = getContext().getResources().getDisplayMetrics().density;
		float x = screenDensity;
		if(x > 2) x = 2;
		densityScale = 1.33f/x;
		inverseDensityScale = x/1.33f;
		languageIndex = 1;
		if(Locale.getDefault().equals(Locale.JAPAN)) languageIndex = 0; // japan
		renderer = new SkyRenderer();
		setEGLContextClientVersion(2);
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		planetRenderer = new PlanetPathRenderer(LunarEphemeris.CelestialBody.SUN.index(), solarSystem);
	}
	/**
	 * Helpers are created before initView sets the renderer, because onSurfaceCreated calls into
	 * them.
	 */
	public StarChartGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		calculator = new SphericalMath();
		starFieldRenderer = new StarFieldRenderer();
		glowRenderer = new GlowRenderer();
		planetSpriteRenderer = new PlanetSpriteRenderer();
		moonRenderer = new MoonRenderer();
		eclipseRenderer = new EclipseRenderer(moonRenderer);
		lineRenderer = new LineRenderer();
		initView(context);
	}

	/**
	 * Field initialisers run before the constructor body, so the values initView sets here and in
	 * context are the ones kept.
	 */
	public int languageIndex = 0;
	public Context context;
}
