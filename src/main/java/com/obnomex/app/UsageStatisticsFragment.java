/*
 * Shows a toolbar and one checkbox that turns usage tracking on or off. The checkbox starts from
 * the "TRACKING_ON" preference, which counts as on when the key is missing. Each change writes the
 * new value back and calls AppSetup to enable or disable tracking.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;

import com.obnomex.app.setup.AppSetup;

import de.aposta.livesport.R;

public class UsageStatisticsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Toolbar toolbar;

    private CheckBox statisticsCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_usage_statistics, container, false);

        toolbar = rootView.findViewById(R.id.usage_statistics_toolbar);
        toolbar.setNavigationOnClickListener(this);

        statisticsCheckBox = rootView.findViewById(R.id.statistics_checkbox);
        statisticsCheckBox.setChecked(App.getInstance().getArenaPreferences().getBoolean("TRACKING_ON", true));
        // The listener is attached only after setChecked, so setting the stored state does not
        // fire onCheckedChanged or call AppSetup again.
        statisticsCheckBox.setOnCheckedChangeListener(this);

        return rootView;
    }

    @Override
    public boolean handleBackPress() {
        // Returning false means this fragment does not handle the back press itself.
        return false;
    }

    @Override
    public void onClick(View v) {
        // The navigation click can come after the fragment is detached, when getActivity is null;
        // the null check makes it do nothing then.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            App.getInstance().getArenaPreferences().edit().putBoolean("TRACKING_ON", true).apply();
            AppSetup.enableTracking();
        } else {
            App.getInstance().getArenaPreferences().edit().putBoolean("TRACKING_ON", false).apply();
            AppSetup.disableTracking();
        }
    }
}
