package jp.co.norvirel.EclipseBook;

/** Positions of the Sun, Moon and planets for one instant (stand-in body until the ephemeris lands). */
public class LunarEphemeris {
	public enum CelestialBody {
		SUN, MOON, MERCURY, VENUS, MARS, JUPITER, SATURN, URANUS, NEPTUNE, PLUTO, END;
		public int index() { return ordinal(); }
		public static CelestialBody fromIndex(int index) { return values()[index]; }
		public String displayName(int language) { return name(); }
	}

	public SphericalMath.SphericalPoint[] bodies = new SphericalMath.SphericalPoint[CelestialBody.END.ordinal()];
	public SphericalMath.SphericalPoint[][] framePositions = new SphericalMath.SphericalPoint[CelestialBody.END.ordinal()][50];
	public String[] labels = new String[50];
	public int count = 0;
	public int iconStyle = 0;
	public SphericalMath.RotationMatrix precessionMatrix;
	public double observerLatitude;
	public long timeMillis;
	public double sidereal;
	private final SphericalMath geometry = new SphericalMath();

	public LunarEphemeris() { compute(); }

	public void setObservation(long timeMillis, double sidereal, double latitude) {
		this.timeMillis = timeMillis;
		this.sidereal = sidereal;
		this.observerLatitude = latitude;
	}

	public boolean compute() {
		for (int i = 0; i < bodies.length; i++) bodies[i] = geometry.spherical(1 + i, 0, 0);
		return true;
	}

	public SphericalMath.SphericalPoint topocentric(SphericalMath.SphericalPoint p, double latitude) { return p; }

	public SphericalMath.SphericalPoint earthPosition() { return geometry.spherical(0, 0, 0); }
}
