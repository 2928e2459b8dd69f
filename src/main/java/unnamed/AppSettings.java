/*
 * Static fields hold the date DatePickerFragment opens its picker on, plus an eclipse flag, shared
 * across the process.
 */
package unnamed;

/** Settings shared between the chart activity and its date picker. */
public class AppSettings {
	public static boolean hasEclipse = false;
	public static int pickerYear, pickerMonth, pickerDay;
	private static final AppSettings instance = new AppSettings();

	public static AppSettings getInstance() {
		return instance;
	}
}
