/*
 * Holds up to 50 Moon images, plus one viewer-facing quad for each Moon position in the ephemeris.
 * setup stores the ephemeris and the scale, and refresh rebuilds the quads from them. rebuild
 * uploads the images as textures, and drawEclipse draws one textured quad per position. A
 * textureIds slot holding 0 has nothing to draw, so after reset rebuild must run again before
 * anything shows.
 */
package jp.co.norvirel.EclipseBook;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The Moon images that MoonRenderer makes (frames), as textured quads at the Moon's frame
 * positions, in the chart frame of PlanetSpriteRenderer. Slot 0 is the chart's own time, as
 * PlanetPathRenderer rebuilds Sun mesh 0 and computeEclipseFrames labels it: the Moon's current
 * position, as when there are no frames. MoonRenderer turns its image's lit side clockwise by the
 * Sun's position angle from the image's left, so the image's top is laid to the east and its
 * right to the south. Frame i's texture is drawn at position i when all frames were rendered,
 * else frame 0's at every position.
 */
public class EclipseRenderer {
	public Bitmap[] frames = new Bitmap[50];
	public final MoonRenderer moonRenderer;
	public int[] textureIds = new int[50];
	/**
	 * Starts empty, so drawEclipse draws nothing until refresh has run.
	 */
	public FloatBuffer[] quads = new FloatBuffer[0];
	/**
	 * Texture coordinates for the strip corners in refresh's order: s runs from north (0) to south
	 * (1) and t from east (0) to west (1), laying the bitmap's top row to the east and its right
	 * edge to the south.
	 */
	public final FloatBuffer coords = GlProgram.buffer(new float[]{0, 0, 0, 1, 1, 0, 1, 1});
	public SphericalMath geometry = new SphericalMath();
	public LunarEphemeris solarSystem;
	public float zoom = 1;

	public EclipseRenderer(MoonRenderer moonRenderer) {
		this.moonRenderer = moonRenderer;
	}

	public void reset() {
		GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
		Arrays.fill(textureIds, 0);
	}

	/** Makes textures of the frames drawn: frame 0, or every frame when all. */
	public void rebuild(boolean all) {
		// Without all, only slot 0 is uploaded, because drawEclipse then shows slot 0's texture at
		// every position; with all, the count follows the current quads, so refresh must have run
		// first.
		for(int i = 0; i < (all ? quads.length : 1); i++) {
			if(frames[i] == null) continue;
			// The old texture in slot i is deleted before its id is replaced; GL ignores id 0, so
			// a fresh slot needs no check.
			GLES20.glDeleteTextures(1, textureIds, i);
			textureIds[i] = GlProgram.texture(frames[i]);
		}
	}

	public void drawEclipse(GlProgram.GlProgramHandles handles, boolean all, Calendar time) {
		// The field is read once so that the whole loop works on a single array.
		FloatBuffer[] q = quads;
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glUniform1i(handles.textureHandle, 0);
		GLES20.glVertexAttribPointer(handles.coordLocation, 2, GLES20.GL_FLOAT, false, 0, coords);
		for(int i = 0; i < q.length; i++) {
			// Without all, every position reuses slot 0's texture; a position whose slot id is 0
			// is skipped.
			int texture = textureIds[all ? i : 0];
			if(texture == 0) continue;
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glVertexAttribPointer(handles.positionHandle, 3, GLES20.GL_FLOAT, false, 0, q[i]);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}
	}

	/** Takes the ephemeris as computed for the chart's time (by PlanetSpriteRenderer, just before) and the density scale. */
	public void setup(SphericalMath.RotationMatrix view, LunarEphemeris ephemeris, long millis, double sidereal, double latitude, float scale) {
		this.solarSystem = ephemeris;
		this.zoom = scale;
	}

	/**
	 * Rebuilds the quads. As in PlanetPathRenderer.computeVisible, a Moon smaller than the minimum
	 * size for the field of view is drawn at its true size, or at the minimum when showGround;
	 * the result says whether the (last) Moon is larger than that minimum.
	 */
	public boolean refresh(boolean showGround, float fovLimit, float effectiveFov) {
		int moon = LunarEphemeris.CelestialBody.MOON.index();
		// With no frames (count 0) there is still one quad, for the Moon's current position.
		int n = Math.max(solarSystem.count, 1);
		FloatBuffer[] q = new FloatBuffer[n];
		boolean visible = true;
		for(int i = 0; i < n; i++) {
			// Slot 0 always takes bodies[moon], the Moon at the chart's own time, even when frames
			// exist; slots 1 and up take the frame positions.
			SphericalMath.SphericalPoint p = i > 0 ? solarSystem.framePositions[moon][i] : solarSystem.bodies[moon];
			// The quad's distance from the centre is 1.5 units per zoom plus a tiny term growing
			// with the Moon's distance in AU.
			float radius = 1.5f*zoom + (float)p.radius/30;
			// Angular radius: the Moon's radius in km over its distance converted from AU to km;
			// at 384400 km this is about 0.00452 rad (0.26°).
			double angle = Math.atan2(1737.4, p.radius*1.4959787E8);
			// The minimum size is 0.4° per unit of radius, scaled by effectiveFov/fovLimit and
			// divided by zoom: zoom 1, radius ≈ 1.5 and equal fovs give ≈ 0.6° (0.0105 rad), above
			// 0.0045, so visible is false and showGround enlarges the quad to 0.6°.
			double min = radius*Math.PI/180*0.4*effectiveFov/fovLimit/zoom;
			visible = angle > min;
			if(!visible && showGround) angle = min;
			SphericalMath.Point3 d = geometry.toPoint3(geometry.sphericalToVector3(p));
			// The sphere's vector is put into the GL frame with x negated and y and z exchanged; e
			// is the point's distance from the GL y axis.
			float x = -d.x, y = d.z, z = d.y, h = (float)Math.tan(angle), e = (float)Math.hypot(x, z);
			// east = (z, 0, -x)/e, north = (-x*y, e*e, -z*y)/e
			float[] v = new float[12];
			for(int c = 0; c < 4; c++) {
				// Corners in strip order: c 0 east and north, 1 west and north, 2 east and south,
				// 3 west and south; h/e against the unnormalised east and north vectors gives
				// offsets of tan(angle), so scaled by radius the quad subtends the angle.
				float east = (c & 1) == 0 ? h/e : -h/e, north = c < 2 ? h/e : -h/e;
				v[c*3] = radius*(x + east*z - north*x*y);
				v[c*3+1] = radius*(y + north*e*e);
				v[c*3+2] = radius*(z - east*x - north*z*y);
			}
			q[i] = GlProgram.buffer(v);
		}
		// The new array replaces quads in one assignment, and its length sets how many positions
		// rebuild and drawEclipse cover.
		quads = q;
		// Only the last position's test is returned, since visible is overwritten on each pass.
		return visible;
	}
}
