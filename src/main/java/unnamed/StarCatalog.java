/*
 * Loads star, line and name files from resources in stages, so a caller can spread the work over
 * frames: each advance() call does one stage, and the public arrays fill as it goes. next() is the
 * shared reader for all three files and closes each stream when it runs out.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stars, constellation lines and constellation names (J2000) from the data files beside this
 * class; their headers name the source and its licence. advance() loads one part a call.
 */
public class StarCatalog {
	public float[] stars = new float[3*1024]; // ra hours, dec degrees, magnitude; brightest first
	public int starCount;
	public final ArrayList<float[]> lines = new ArrayList<>(); // polylines: ra, dec, ra, dec, ...
	public final ArrayList<String[]> names = new ArrayList<>(); // id, ra, dec, Japanese, Latin
	private BufferedReader reader;
	private int step;

	public static BufferedReader open(String name) {
		return new BufferedReader(new InputStreamReader(StarCatalog.class.getResourceAsStream(name), StandardCharsets.UTF_8));
	}

	/** The next data line (not a '#' comment) split at separator, or null at the end. */
	public static String[] next(BufferedReader in, String separator) {
		try {
			for(String line; (line = in.readLine()) != null; ) {
				// Only empty lines and lines whose first character is '#' are skipped. Fields must
				// be split by exactly one separator, because doubled spaces give empty fields that
				// parseFloat rejects.
				if(line.length() > 0 && line.charAt(0) != '#') return line.split(separator);
			}
			in.close();
			return null;
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Loads 200 stars, or then the lines, or then the names; true while more is left. */
	public boolean advance() {
		String[] f;
		if(step == 0) {
			if(reader == null) reader = open("stars.txt");
			for(int n = 0; n < 200; n++) {
				// Running out moves to step 1 within the same call. With 450 stars, the calls
				// return true after 200, 400 and 450 stars, true again after the lines, and false
				// after the names.
				if((f = next(reader, " ")) == null) { step = 1; break; }
				// Capacity doubles when full: 1024 stars fit before the first copy.
				if(starCount*3 == stars.length) stars = Arrays.copyOf(stars, stars.length*2);
				for(int i = 0; i < 3; i++) stars[starCount*3+i] = Float.parseFloat(f[i]);
				starCount++;
			}
		} else if(step == 1) {
			for(reader = open("lines.txt"); (f = next(reader, " ")) != null; ) {
				float[] p = new float[f.length-1];
				// The first field of each line is skipped; the rest are the ra/dec pairs.
				for(int i = 0; i < p.length; i++) p[i] = Float.parseFloat(f[i+1]);
				lines.add(p);
			}
			step = 2;
		} else if(step == 2) {
			for(reader = open("constellations.txt"); (f = next(reader, "\t")) != null; ) names.add(f);
			step = 3;
		}
		return step < 3;
	}
}
