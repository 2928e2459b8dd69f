/*
 * Stores matrices as nine doubles in row-major order: precession and rotateX/Y/Z build them,
 * multiply chains them, and apply maps AngleResult vectors. A position usually flows spherical,
 * toCartesian, apply, toSpherical, sphericalToVector3, toPoint3, after which the renderers swap
 * axes into GL order. Orientation is a float copy of a matrix for applyTransform on Point3. Apart
 * from the identity baseMatrix, the class holds no state.
 */
package jp.co.norvirel.EclipseBook;

/**
 * Vector and rotation helpers shared by the chart, the Moon renderer and the thumbnail renderers.
 *
 * Conventions (checked against reference Sun positions):
 * - A SphericalPoint holds radius, longitude and latitude in radians. The equatorial longitude
 *   that LunarEphemeris stores is minus the right ascension, so that toCartesian stays
 *   right-handed: (cos lat cos lon, cos lat sin lon, sin lat).
 * - rotateX/Y/Z(a) turn the frame, not the point: rotateZ(a) takes a from a point's longitude,
 *   and rotateY(pi/2 - latitude) brings that latitude's zenith to the pole. Hence
 *   rotateZ(pi) * rotateY(pi/2 - phi) * rotateZ(-sidereal) maps equatorial coordinates to the
 *   horizon, with longitude = azimuth from north through east and latitude = altitude.
 * - Point3 is the float form the renderers draw: toPoint3 is left-handed
 *   (cos lat cos lon, -cos lat sin lon, sin lat), so an equatorial point lands where the GL chart
 *   (StarChartGLSurfaceView, PlanetSpriteRenderer's (-x, z, y) vertices) looks for it.
 * - difference(a, b) is a - b (the first body seen from the second).
 */
public class SphericalMath {
	public final RotationMatrix baseMatrix = new RotationMatrix(new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1});

	public static class RotationMatrix {
		/**
		 * Row-major layout: m[row * 3 + col]; apply multiplies this matrix by a column vector.
		 */
		public final double[] m;
		public RotationMatrix(double[] m) { this.m = m; }
	}

	public static class Orientation {
		public final float[] m = new float[9];
	}

	public static class SphericalPoint {
		public double radius, longitude, latitude;
	}

	public static class Vector3 {
		public double longitude, latitude;
	}

	public static class Point3 {
		public float x, y, z;
	}

	public static class AngleResult {
		public double x, y, z;
		public AngleResult(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
	}

	/**
	 * Frame turn about x: y' = c·y + s·z and z' = -s·y + c·z.
	 */
	public RotationMatrix rotateX(double a) {
		double c = Math.cos(a), s = Math.sin(a);
		return new RotationMatrix(new double[]{1, 0, 0, 0, c, s, 0, -s, c});
	}

	public RotationMatrix rotateY(double a) {
		double c = Math.cos(a), s = Math.sin(a);
		return new RotationMatrix(new double[]{c, 0, -s, 0, 1, 0, s, 0, c});
	}

	public RotationMatrix rotateZ(double a) {
		double c = Math.cos(a), s = Math.sin(a);
		return new RotationMatrix(new double[]{c, s, 0, -s, c, 0, 0, 0, 1});
	}

	/**
	 * Standard product a·b; apply(multiply(a, b), v) applies b first, then a, so precession's
	 * rightmost rotation acts first.
	 */
	public RotationMatrix multiply(RotationMatrix a, RotationMatrix b) {
		double[] r = new double[9];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				r[i * 3 + j] = a.m[i * 3] * b.m[j] + a.m[i * 3 + 1] * b.m[3 + j] + a.m[i * 3 + 2] * b.m[6 + j];
		return new RotationMatrix(r);
	}

	/**
	 * For a rotation matrix the transpose is its inverse, undoing the turn.
	 */
	public RotationMatrix transpose(RotationMatrix a) {
		double[] m = a.m;
		return new RotationMatrix(new double[]{m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]});
	}

	/**
	 * Precession from the mean equator of fromYear to that of toYear (IAU 1976 angles), in this
	 * class's longitude = -RA frame.
	 */
	public RotationMatrix precession(double fromYear, double toYear) {
		// t0 is the centuries from 2000 to the start epoch, and t the centuries spanned. Example:
		// 2000 to 2050 gives t0 0 and t 0.5, so zeta = 1153.109 + 0.075 + 0.002, about 1153.19
		// arcseconds or 0.32°.
		double t0 = (fromYear - 2000.0) / 100.0, t = (toYear - fromYear) / 100.0;
		// Converts arcseconds to radians.
		double as = Math.PI / 180.0 / 3600.0;
		double w = 2306.2181 + 1.39656 * t0 - 0.000139 * t0 * t0;
		double zeta = (w * t + (0.30188 - 0.000344 * t0) * t * t + 0.017998 * t * t * t) * as;
		double z = (w * t + (1.09468 + 0.000066 * t0) * t * t + 0.018203 * t * t * t) * as;
		double theta = ((2004.3109 - 0.85330 * t0 - 0.000217 * t0 * t0) * t
				- (0.42665 + 0.000217 * t0) * t * t - 0.041833 * t * t * t) * as;
		// RA frame: P = Rz(-z) Ry(theta) Rz(-zeta) in frame turns; with longitude = -RA the turns
		// about the pole change sign (checked against Meeus example 21.b).
		return multiply(rotateZ(z), multiply(rotateY(theta), rotateZ(zeta)));
	}

	public Orientation toOrientation(RotationMatrix r) {
		Orientation o = new Orientation();
		// Narrows each entry to float for the renderers' float math.
		for (int i = 0; i < 9; i++) o.m[i] = (float) r.m[i];
		return o;
	}

	public AngleResult toCartesian(SphericalPoint p) {
		// The radius scales both the horizontal component and z, so toSpherical recovers it.
		double c = Math.cos(p.latitude) * p.radius;
		return new AngleResult(c * Math.cos(p.longitude), c * Math.sin(p.longitude), p.radius * Math.sin(p.latitude));
	}

	public AngleResult apply(RotationMatrix r, AngleResult v) {
		double[] m = r.m;
		return new AngleResult(m[0] * v.x + m[1] * v.y + m[2] * v.z,
				m[3] * v.x + m[4] * v.y + m[5] * v.z,
				m[6] * v.x + m[7] * v.y + m[8] * v.z);
	}

	public AngleResult normalize(AngleResult v) {
		double n = Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
		// A zero vector is returned unchanged rather than divided by zero.
		return n == 0 ? v : new AngleResult(v.x / n, v.y / n, v.z / n);
	}

	public AngleResult difference(AngleResult a, AngleResult b) {
		return new AngleResult(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public SphericalPoint toSpherical(AngleResult v) {
		// Longitude from atan2 lies in (-π, π] and latitude in [-π/2, π/2]; a zero vector gives
		// radius 0 and both angles 0.
		return spherical(Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z),
				Math.atan2(v.y, v.x), Math.atan2(v.z, Math.sqrt(v.x * v.x + v.y * v.y)));
	}

	public SphericalPoint spherical(double radius, double longitude, double latitude) {
		SphericalPoint p = new SphericalPoint();
		p.radius = radius;
		p.longitude = longitude;
		p.latitude = latitude;
		return p;
	}

	public Vector3 sphericalToVector3(SphericalPoint p) {
		// Keeps only the direction; the radius is dropped.
		Vector3 v = new Vector3();
		v.longitude = p.longitude;
		v.latitude = p.latitude;
		return v;
	}

	public Point3 toPoint3(Vector3 v) {
		double c = Math.cos(v.latitude);
		// Gives unit length with y negated, so longitude +π/2 maps to (0, -1, 0).
		return vector((float) (c * Math.cos(v.longitude)), (float) (-c * Math.sin(v.longitude)), (float) Math.sin(v.latitude));
	}

	public Vector3 pointToVector3(Point3 p) {
		Vector3 v = new Vector3();
		// Inverse of toPoint3; the point's length is ignored.
		v.longitude = Math.atan2(-p.y, p.x);
		v.latitude = Math.atan2(p.z, Math.sqrt(p.x * p.x + p.y * p.y));
		return v;
	}

	/**
	 * Float counterpart of apply, for Orientation and Point3.
	 */
	public Point3 applyTransform(Orientation o, Point3 p) {
		float[] m = o.m;
		return vector(m[0] * p.x + m[1] * p.y + m[2] * p.z,
				m[3] * p.x + m[4] * p.y + m[5] * p.z,
				m[6] * p.x + m[7] * p.y + m[8] * p.z);
	}

	public Point3 vector(float x, float y, float z) {
		Point3 p = new Point3();
		p.x = x;
		p.y = y;
		p.z = z;
		return p;
	}
}
