/*
 * Builds a date dialog preset from AppSettings' static picker fields and passes the chosen date to
 * the hosting activity.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/** Opens a date picker on AppSettings' picker date; the hosting activity receives the choice. */
public class DatePickerFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host activity must implement OnDateSetListener or this cast throws
		// ClassCastException; the month is zero-based, as DatePickerDialog expects.
		return new DatePickerDialog(requireActivity(), (DatePickerDialog.OnDateSetListener) requireActivity(),
				AppSettings.pickerYear, AppSettings.pickerMonth, AppSettings.pickerDay);
	}
}
