/*
 * compute finds the Sun, the Moon and eight planets for the instant and observer given to
 * setObservation. It stores them in bodies by CelestialBody ordinal and keeps the Moon's libration
 * for earthPosition. Callers set the observation, and optionally precessionMatrix, before calling
 * compute; the constructor computes once with every value zero. The Sun and Moon come from
 * trigonometric series of date, and the planets from Keplerian orbits precessed from J2000.
 * compute does not touch framePositions, labels, count or iconStyle.
 */
package jp.co.norvirel.EclipseBook;

/**
 * Positions of the Sun, Moon and planets for one instant: equatorial coordinates of date
 * (longitude = -RA, latitude = declination, radius = distance in AU), as SphericalMath states.
 * - Sun: Meeus ch. 25 with the main perturbations by Venus, Jupiter and the Moon; Moon: the
 *   60 + 60 largest terms of Meeus ch. 47 (ELP-2000/82); nutation (ch. 22), aberration for the
 *   Sun, and Delta T. Both series are of date already, so
 *   precessionMatrix is not applied to them. Planets: J2000 mean Keplerian elements (Standish),
 *   taken to the equator of date by precessionMatrix, or by precession() of the instant when unset.
 * - The Moon in bodies[] is topocentric: the parallax of an observer at sea level (the sidereal angle
 *   and latitude of setObservation) is applied. MoonRenderer takes greatest eclipse as the minimum
 *   of the Sun-Moon angle in bodies[] and the contacts from bodies[MOON] against topocentric(sun);
 *   with it, Tokyo 2035-09-02 gives 08:45 / 10:08 / 11:37 JST (begin / greatest / end, as the
 *   local circumstances are); a geocentric Moon gives 10:13 / 10:55 / 11:37. topocentric(p,
 *   latitude) applies the same parallax to any point at that point's own distance: ~9" for the Sun;
 *   for the shadow point that MoonRenderer puts at the Moon's distance it equals the Moon's own, so
 *   a lunar eclipse stays geocentric, as it should.
 * - earthPosition(): the Moon's optical libration (Meeus ch. 53): longitude and latitude are the
 *   selenographic longitude and latitude of the sub-Earth point (l, b); radius is the position angle
 *   of the Moon's north pole as a longitude of MoonRenderer's moon-centred frame (P + pi, P counted
 *   from north through east).
 */
public class LunarEphemeris {
	public enum CelestialBody {
		/**
		 * END is a sentinel: its ordinal, 10, sizes the arrays, and its Japanese name is empty.
		 */
		SUN, MOON, MERCURY, VENUS, MARS, JUPITER, SATURN, URANUS, NEPTUNE, PLUTO, END;
		private static final String[] JA = {"太陽", "月", "水星", "金星", "火星", "木星", "土星", "天王星", "海王星", "冥王星", ""};
		public int index() { return ordinal(); }
		public static CelestialBody fromIndex(int index) { return values()[index]; }
		public String displayName(int language) {
			// Language 0 gives the Japanese table; any other language gives the enum name with
			// only its first letter upper case, so MERCURY becomes "Mercury".
			return language == 0 ? JA[ordinal()] : name().charAt(0) + name().substring(1).toLowerCase();
		}
	}

	public SphericalMath.SphericalPoint[] bodies = new SphericalMath.SphericalPoint[CelestialBody.END.ordinal()];
	/**
	 * Up to 50 positions per body, matching the 50 image and texture slots of EclipseRenderer.
	 */
	public SphericalMath.SphericalPoint[][] framePositions = new SphericalMath.SphericalPoint[CelestialBody.END.ordinal()][50];
	public String[] labels = new String[50];
	/**
	 * The number of frames in use; EclipseRenderer treats 0 as one quad at the current position.
	 */
	public int count = 0;
	public int iconStyle = 0;
	/**
	 * When null, compute builds a precession from J2000 to the instant on every call.
	 */
	public SphericalMath.RotationMatrix precessionMatrix;
	public double observerLatitude;
	public long timeMillis;
	/**
	 * The angle topocentric uses for the observer's place; observerLatitude is in degrees.
	 */
	public double sidereal;
	private final SphericalMath geometry = new SphericalMath();
	private SphericalMath.SphericalPoint libration;

	/**
	 * D2R turns degrees into radians, and AU turns km distances into AU.
	 */
	private static final double D2R = Math.PI / 180, AU = 1.4959787E08;
	/** Meeus table 47.A: D, M, M', F, longitude (1e-6 deg, sine), distance (1e-3 km, cosine). */
	private static final int[] LR = {
		0, 0, 1, 0, 6288774, -20905355, 2, 0, -1, 0, 1274027, -3699111, 2, 0, 0, 0, 658314, -2955968,
		0, 0, 2, 0, 213618, -569925, 0, 1, 0, 0, -185116, 48888, 0, 0, 0, 2, -114332, -3149,
		2, 0, -2, 0, 58793, 246158, 2, -1, -1, 0, 57066, -152138, 2, 0, 1, 0, 53322, -170733,
		2, -1, 0, 0, 45758, -204586, 0, 1, -1, 0, -40923, -129620, 1, 0, 0, 0, -34720, 108743,
		0, 1, 1, 0, -30383, 104755, 2, 0, 0, -2, 15327, 10321, 0, 0, 1, 2, -12528, 0,
		0, 0, 1, -2, 10980, 79661, 4, 0, -1, 0, 10675, -34782, 0, 0, 3, 0, 10034, -23210,
		4, 0, -2, 0, 8548, -21636, 2, 1, -1, 0, -7888, 24208, 2, 1, 0, 0, -6766, 30824,
		1, 0, -1, 0, -5163, -8379, 1, 1, 0, 0, 4987, -16675, 2, -1, 1, 0, 4036, -12831,
		2, 0, 2, 0, 3994, -10445, 4, 0, 0, 0, 3861, -11650, 2, 0, -3, 0, 3665, 14403,
		0, 1, -2, 0, -2689, -7003, 2, 0, -1, 2, -2602, 0, 2, -1, -2, 0, 2390, 10056,
		1, 0, 1, 0, -2348, 6322, 2, -2, 0, 0, 2236, -9884, 0, 1, 2, 0, -2120, 5751,
		0, 2, 0, 0, -2069, 0, 2, -2, -1, 0, 2048, -4950, 2, 0, 1, -2, -1773, 4130,
		2, 0, 0, 2, -1595, 0, 4, -1, -1, 0, 1215, -3958, 0, 0, 2, 2, -1110, 0,
		3, 0, -1, 0, -892, 3258, 2, 1, 1, 0, -810, 2616, 4, -1, -2, 0, 759, -1897,
		0, 2, -1, 0, -713, -2117, 2, 2, -1, 0, -700, 2354, 2, 1, -2, 0, 691, 0,
		2, -1, 0, -2, 596, 0, 4, 0, 1, 0, 549, -1423, 0, 0, 4, 0, 537, -1117,
		4, -1, 0, 0, 520, -1571, 1, 0, -2, 0, -487, -1739, 2, 1, 0, -2, -399, 0,
		0, 0, 2, -2, -381, -4421, 1, 1, 1, 0, 351, 0, 3, 0, -2, 0, -340, 0,
		4, 0, -3, 0, 330, 0, 2, -1, 2, 0, 327, 0, 0, 2, 1, 0, -323, 1165,
		1, 1, -1, 0, 299, 0, 2, 0, 3, 0, 294, 0, 2, 0, -1, -2, 0, 8752};
	/** Meeus table 47.B: D, M, M', F, latitude (1e-6 deg, sine). */
	private static final int[] LB = {
		0, 0, 0, 1, 5128122, 0, 0, 1, 1, 280602, 0, 0, 1, -1, 277693, 2, 0, 0, -1, 173237,
		2, 0, -1, 1, 55413, 2, 0, -1, -1, 46271, 2, 0, 0, 1, 32573, 0, 0, 2, 1, 17198,
		2, 0, 1, -1, 9266, 0, 0, 2, -1, 8822, 2, -1, 0, -1, 8216, 2, 0, -2, -1, 4324,
		2, 0, 1, 1, 4200, 2, 1, 0, -1, -3359, 2, -1, -1, 1, 2463, 2, -1, 0, 1, 2211,
		2, -1, -1, -1, 2065, 0, 1, -1, -1, -1870, 4, 0, -1, -1, 1828, 0, 1, 0, 1, -1794,
		0, 0, 0, 3, -1749, 0, 1, -1, 1, -1565, 1, 0, 0, 1, -1491, 0, 1, 1, 1, -1475,
		0, 1, 1, -1, -1410, 0, 1, 0, -1, -1344, 1, 0, 0, -1, -1335, 0, 0, 3, 1, 1107,
		4, 0, 0, -1, 1021, 4, 0, -1, 1, 833, 0, 0, 1, -3, 777, 4, 0, -2, 1, 671,
		2, 0, 0, -3, 607, 2, 0, 2, -1, 596, 2, -1, 1, -1, 491, 2, 0, -2, 1, -451,
		0, 0, 3, -1, 439, 2, 0, 2, 1, 422, 2, 0, -3, -1, 421, 2, 1, -1, 1, -366,
		2, 1, 0, 1, -351, 4, 0, 0, 1, 331, 2, -1, 1, 1, 315, 2, -2, 0, -1, 302,
		0, 0, 1, 3, -283, 2, 1, 1, -1, -229, 1, 1, 0, -1, 223, 1, 1, 0, 1, 223,
		0, 1, -2, -1, -220, 2, 1, -1, -1, -220, 1, 0, 1, 1, -185, 2, -1, -2, -1, 181,
		0, 1, 2, 1, -177, 4, 0, -2, -1, 176, 4, -1, -1, -1, 166, 1, 0, 1, -1, -164,
		4, 0, 1, -1, 132, 1, 0, -1, -1, -119, 4, -1, 0, -1, 115, 2, -2, 0, 1, 107};
	/** J2000 ecliptic elements and rates per century: a, e, I, L, perihelion, node; Mercury..Pluto, then the Earth-Moon barycentre. */
	private static final double[] KEPLER = {
		0.38709927, 0.00000037, 0.20563593, 0.00001906, 7.00497902, -0.00594749, 252.25032350, 149472.67411175, 77.45779628, 0.16047689, 48.33076593, -0.12534081,
		0.72333566, 0.00000390, 0.00677672, -0.00004107, 3.39467605, -0.00078890, 181.97909950, 58517.81538729, 131.60246718, 0.00268329, 76.67984255, -0.27769418,
		1.52371034, 0.00001847, 0.09339410, 0.00007882, 1.84969142, -0.00813131, -4.55343205, 19140.30268499, -23.94362959, 0.44441088, 49.55953891, -0.29257343,
		5.20288700, -0.00011607, 0.04838624, -0.00013253, 1.30439695, -0.00183714, 34.39644051, 3034.74612775, 14.72847983, 0.21252668, 100.47390909, 0.20469106,
		9.53667594, -0.00125060, 0.05386179, -0.00050991, 2.48599187, 0.00193609, 49.95424423, 1222.49362201, 92.59887831, -0.41897216, 113.66242448, -0.28867794,
		19.18916464, -0.00196176, 0.04725744, -0.00004397, 0.77263783, -0.00242939, 313.23810451, 428.48202785, 170.95427630, 0.40805281, 74.01692503, 0.04240589,
		30.06992276, 0.00026291, 0.00859048, 0.00005105, 1.77004347, 0.00035372, -55.12002969, 218.45945325, 44.96476227, -0.32241464, 131.78422574, -0.00508664,
		39.48211675, -0.00031596, 0.24882730, 0.00005170, 17.14001206, 0.00004818, 238.92903833, 145.20780515, 224.06891629, -0.04062942, 110.30393684, -0.01183482,
		1.00000261, 0.00000562, 0.01671123, -0.00004392, -0.00001531, -0.01294668, 100.46457166, 35999.37244981, 102.93768193, 0.32327364, 0, 0};

	/**
	 * With timeMillis 0 the instant is Julian Date 2400000.5, at latitude 0 and sidereal angle 0.
	 */
	public LunarEphemeris() { compute(); }

	public void setObservation(long timeMillis, double sidereal, double latitude) {
		this.timeMillis = timeMillis;
		this.sidereal = sidereal;
		this.observerLatitude = latitude;
	}

	public boolean compute() {
		// Julian Date is timeMillis in days plus 2400000.5, so 0 gives JD 2400000.5; y is in
		// Julian years from JD 2451545.0, here about -141.12.
		double jd = timeMillis / 86400000.0 + 2400000.5, y = (jd - 2451545.0) / 365.25;
		// Delta T = TT - UT in seconds: Espenak-Meeus for 1986..2050, else their long-term parabola.
		double dt = y > -14 && y < 50 ? 62.92 + 0.32217 * y + 0.005589 * y * y : -20 + 32 * Math.pow((y + 180) / 100, 2);
		// dt in seconds is turned into years and added before dividing by 100, so t is in
		// centuries of dynamical time.
		double t = (y + dt / 86400 / 365.25) / 100;
		// Nutation and true obliquity (Meeus ch. 22, to 0.5")
		double om = (125.04452 - 1934.136261 * t) * D2R, l2 = (280.4665 + 36000.7698 * t) * 2 * D2R, m2 = (218.3165 + 481267.8813 * t) * 2 * D2R;
		// dpsi is in degrees (arcseconds/3600) and eps, the true obliquity, in radians.
		double dpsi = (-17.20 * Math.sin(om) - 1.32 * Math.sin(l2) - 0.23 * Math.sin(m2) + 0.21 * Math.sin(2 * om)) / 3600;
		double eps = (23.4392911 - 0.0130042 * t + (9.20 * Math.cos(om) + 0.57 * Math.cos(l2) + 0.10 * Math.cos(m2) - 0.09 * Math.cos(2 * om)) / 3600) * D2R;
		// Sun (Meeus ch. 25), apparent
		double ms = (357.52911 + 35999.05029 * t - 0.0001537 * t * t) * D2R, e = 0.016708634 - 0.000042037 * t;
		double c = (1.914602 - 0.004817 * t) * Math.sin(ms) + (0.019993 - 0.000101 * t) * Math.sin(2 * ms) + 0.000289 * Math.sin(3 * ms);
		// The Sun's distance in AU, from the ellipse equation with the equation of centre c added
		// to the mean anomaly.
		double r = 1.000001018 * (1 - e * e) / (1 + e * Math.cos(ms + c * D2R));
		// These perturbation arguments count centuries from one century before J2000 (tt = t + 1).
		double tt = t + 1, pa = (153.23 + 22518.7541 * tt) * D2R, pb = (216.57 + 45037.5082 * tt) * D2R, pc = (312.69 + 32964.3577 * tt) * D2R;
		double pd = (350.74 + 445267.1142 * tt) * D2R, pe = (231.19 + 20.20 * tt) * D2R, ph = (353.40 + 65928.7155 * tt) * D2R;
		c += 0.00134 * Math.cos(pa) + 0.00154 * Math.cos(pb) + 0.00200 * Math.cos(pc) + 0.00179 * Math.sin(pd) + 0.00178 * Math.sin(pe);
		r += 0.00000543 * Math.sin(pa) + 0.00001575 * Math.sin(pb) + 0.00001627 * Math.sin(pc) + 0.00003076 * Math.cos(pd) + 0.00000927 * Math.sin(ph);
		// Apparent longitude: the geometric longitude plus nutation, less aberration of
		// 0.0056916/r degrees (about 20.5" at 1 AU); latitude is taken as 0.
		bodies[0] = equatorial(r, (280.46646 + 36000.76983 * t + 0.0003032 * t * t + c + dpsi - 0.0056916 / r) * D2R, 0, eps);
		// Moon (Meeus ch. 47)
		double lp = 218.3164477 + 481267.88123421 * t - 0.0015786 * t * t, d = 297.8501921 + 445267.1114034 * t - 0.0018819 * t * t;
		double mm = 357.5291092 + 35999.0502909 * t - 0.0001536 * t * t, mp = 134.9633964 + 477198.8675055 * t + 0.0087414 * t * t;
		double f = 93.2720950 + 483202.0175233 * t - 0.0036539 * t * t, a1 = (119.75 + 131.849 * t) * D2R, ee = 1 - 0.002516 * t - 0.0000074 * t * t;
		// Extra longitude and latitude terms, in the tables' 1e-6 degree units; sr collects the
		// distance terms.
		double sl = 3958 * Math.sin(a1) + 1962 * Math.sin((lp - f) * D2R) + 318 * Math.sin((53.09 + 479264.290 * t) * D2R), sr = 0;
		double sb = -2235 * Math.sin(lp * D2R) + 382 * Math.sin((313.45 + 481266.484 * t) * D2R) + 175 * Math.sin(a1 - f * D2R)
				+ 175 * Math.sin(a1 + f * D2R) + 127 * Math.sin((lp - mp) * D2R) - 115 * Math.sin((lp + mp) * D2R);
		for (int i = 0; i < LR.length; i += 6) {
			// Each term is multiplied by ee once per unit of |M|, so a term with M ±2 gets ee
			// squared.
			double a = (LR[i] * d + LR[i + 1] * mm + LR[i + 2] * mp + LR[i + 3] * f) * D2R, k = Math.pow(ee, Math.abs(LR[i + 1]));
			sl += LR[i + 4] * k * Math.sin(a);
			sr += LR[i + 5] * k * Math.cos(a);
		}
		for (int i = 0; i < LB.length; i += 5)
			sb += LB[i + 4] * Math.pow(ee, Math.abs(LB[i + 1])) * Math.sin((LB[i] * d + LB[i + 1] * mm + LB[i + 2] * mp + LB[i + 3] * f) * D2R);
		double lon = (lp + sl / 1e6) * D2R, lat = sb / 1e6 * D2R;
		// A mean distance of 385000.56 km plus the summed terms, which are in 1e-3 km, is turned
		// into AU; nutation is added to the longitude, as for the Sun.
		SphericalMath.SphericalPoint moon = equatorial((385000.56 + sr / 1000) / AU, lon + dpsi * D2R, lat, eps);
		// bodies[1] gets the topocentric Moon, while the geocentric moon stays local for the
		// libration below.
		bodies[1] = topocentric(moon, observerLatitude);
		// Optical libration and the position angle of the axis (Meeus ch. 53), I = 1.54242 deg
		double node = (125.0445479 - 1934.1362891 * t + 0.0020754 * t * t) * D2R, w = lon - node, si = 0.02691803, ci = 0.99963764;
		// w is the Moon's longitude from its mean ascending node; bl and ll are the libration in
		// latitude and in longitude.
		double bl = Math.asin(-Math.sin(w) * Math.cos(lat) * si - Math.sin(lat) * ci);
		double ll = Math.atan2(Math.sin(w) * Math.cos(lat) * ci - Math.sin(lat) * si, Math.cos(w) * Math.cos(lat)) - f * D2R;
		double v = node + dpsi * D2R, x = si * Math.sin(v), yy = si * Math.cos(v) * Math.cos(eps) - ci * Math.sin(eps);
		// The axis angle uses the geocentric right ascension as -moon.longitude, since longitude
		// here is minus RA.
		double p = Math.asin(Math.hypot(x, yy) * Math.cos(-moon.longitude - Math.atan2(x, yy)) / Math.cos(bl));
		// The three angles are packed into one point: radius P + pi, longitude ll reduced to
		// -pi..pi, and latitude bl.
		libration = geometry.spherical(p + Math.PI, Math.IEEEremainder(ll, 2 * Math.PI), bl);
		// Planets: heliocentric J2000 ecliptic from mean elements, minus the Earth-Moon barycentre
		SphericalMath.RotationMatrix toDate = geometry.multiply(precessionMatrix != null ? precessionMatrix
				: geometry.precession(2000.0, 2000.0 + y), geometry.rotateX(23.4392911 * D2R));
		// Row 8 of KEPLER is the Earth-Moon barycentre, and each planet's vector is taken relative
		// to it.
		double[] earth = heliocentric(8, t);
		for (int i = 0; i < 8; i++) {
			double[] h = heliocentric(i, t);
			// bodies[i + 2] skips the Sun and Moon, so KEPLER row 0 (Mercury) lands in bodies[2];
			// the y difference is taken the other way round from x and z.
			bodies[i + 2] = geometry.toSpherical(geometry.apply(toDate, new SphericalMath.AngleResult(h[0] - earth[0], earth[1] - h[1], h[2] - earth[2])));
		}
		return true;
	}

	/** Ecliptic (lon, lat, radians) of date to this class's equatorial point. */
	private SphericalMath.SphericalPoint equatorial(double r, double lon, double lat, double eps) {
		// The ecliptic longitude goes in negated, the same sign convention that gives -RA out.
		return geometry.toSpherical(geometry.apply(geometry.rotateX(eps), geometry.toCartesian(geometry.spherical(r, -lon, lat))));
	}

	private double[] heliocentric(int n, double t) {
		double[] k = new double[6];
		// Element i is read at n*12 + 2i with its rate per century right after it, so each element
		// is its J2000 value plus rate times t.
		for (int i = 0; i < 6; i++) k[i] = KEPLER[n * 12 + i * 2] + KEPLER[n * 12 + i * 2 + 1] * t;
		// m is the mean anomaly, mean longitude minus perihelion longitude, reduced to -pi..pi,
		// and it seeds the iteration for the eccentric anomaly.
		double e = k[1], m = Math.IEEEremainder((k[3] - k[4]) * D2R, 2 * Math.PI), ea = m;
		// Eight Newton steps on E - e sin E = M; even at Pluto's e ≈ 0.249 this ends far below the
		// precision the display needs.
		for (int i = 0; i < 8; i++) ea -= (ea - e * Math.sin(ea) - m) / (1 - e * Math.cos(ea));
		// r is the heliocentric distance in AU; u adds the perihelion's angle from the node to the
		// true anomaly.
		double r = k[0] * (1 - e * Math.cos(ea)), u = 2 * Math.atan2(Math.sqrt(1 + e) * Math.sin(ea / 2), Math.sqrt(1 - e) * Math.cos(ea / 2)) + (k[4] - k[5]) * D2R;
		double o = k[5] * D2R, ci = Math.cos(k[2] * D2R);
		// Heliocentric x, y and z in the J2000 ecliptic, in AU, from r, u, the node and the
		// inclination.
		return new double[]{r * (Math.cos(o) * Math.cos(u) - Math.sin(o) * Math.sin(u) * ci),
				r * (Math.sin(o) * Math.cos(u) + Math.cos(o) * Math.sin(u) * ci), r * Math.sin(u) * Math.sin(k[2] * D2R)};
	}

	/** The point seen from the observer (sea level, latitude in degrees, the sidereal angle of setObservation). */
	public SphericalMath.SphericalPoint topocentric(SphericalMath.SphericalPoint p, double latitude) {
		// u is the observer's geocentric latitude for a flattened Earth (axis ratio 0.99664719);
		// er is the Earth's equatorial radius in AU.
		double u = Math.atan(0.99664719 * Math.tan(Math.toRadians(latitude))), er = 6378.14 / AU;
		SphericalMath.AngleResult v = geometry.toCartesian(p);
		// The observer's geocentric vector is subtracted from the point's, so near points shift
		// most: the Moon by up to about a degree, the Sun by about 9".
		return geometry.toSpherical(new SphericalMath.AngleResult(v.x - er * Math.cos(u) * Math.cos(sidereal),
				v.y + er * Math.cos(u) * Math.sin(sidereal), v.z - er * 0.99664719 * Math.sin(u)));
	}

	/**
	 * The constructor runs compute, so this is never null after construction.
	 */
	public SphericalMath.SphericalPoint earthPosition() { return libration; }
}
