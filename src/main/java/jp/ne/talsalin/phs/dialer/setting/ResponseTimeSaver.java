/*
 * Positive-button action of the response-time dialog: reads the current NumberPicker value from
 * the inflated dialog view and stores it as an int under the preference's key.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.preference.Preference;
import android.view.View;
import android.widget.NumberPicker;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.Callback;

class ResponseTimeSaver implements Callback {
    private final View view;
    private final Preference preference;
    ResponseTimeSaver(View view, Preference preference) {
        this.view = view;
        this.preference = preference;
    }
    @Override
    public void execute() {
        NumberPicker np = (NumberPicker) view.findViewById(R.id.npResponseTime);
        int newValue = np.getValue();
        // commit() writes synchronously, so the value is saved before execute() returns.
        preference.getSharedPreferences().edit().putInt(preference.getKey(), newValue).commit();
    }
}
