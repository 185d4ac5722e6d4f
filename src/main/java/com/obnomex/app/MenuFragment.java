/*
 * Drawer menu content. Each of the six buttons first closes the drawer, then opens a web page, the
 * rating dialog or the usage statistics screen. Pages and the statistics screen go into the
 * hosting activity's fullscreen container. The fragment installs its own toolbar as the activity's
 * action bar and adds a close item to it, which also closes the drawer. It never consumes back
 * presses, leaving them to the activity.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import de.aposta.livesport.R;

import rateprompt.RatePrompt;

public class MenuFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        view.findViewById(R.id.menu_lottery_button).setOnClickListener(this);
        view.findViewById(R.id.menu_top_bonus_button).setOnClickListener(this);
        view.findViewById(R.id.menu_rate_app_button).setOnClickListener(this);
        view.findViewById(R.id.menu_usage_statistics_button).setOnClickListener(this);
        view.findViewById(R.id.menu_imprint_button).setOnClickListener(this);
        view.findViewById(R.id.menu_data_protection_button).setOnClickListener(this);

        // Replaces the activity's action bar with this fragment's toolbar and hides the title, so
        // only the menu items show.
        getMainActivity().setSupportActionBar(view.findViewById(R.id.menu_toolbar));
        getMainActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called only because onCreate enables the options menu with setHasOptionsMenu.
        inflater.inflate(R.menu.menu_close, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_close) {
            getMainActivity().closeDrawer();
        }
        super.onOptionsItemSelected(item);
        // Returns false even after closing the drawer, so the item is not reported as consumed
        // here.
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View v) {
        // The drawer closes before any action, including the rate dialog.
        getMainActivity().closeDrawer();

        switch (v.getId()) {
            case R.id.menu_lottery_button:
                openWebPage(getString(R.string.url_lottery), getString(R.string.menu_lottery));
                break;
            case R.id.menu_top_bonus_button:
                openWebPage(getString(R.string.url_top_bonus), getString(R.string.menu_top_bonus));
                break;
            case R.id.menu_rate_app_button:
                RatePrompt.showRateDialog(getActivity());
                break;
            case R.id.menu_usage_statistics_button:
                // Added to the fullscreen container with a back stack entry, so the activity's
                // back handling reaches it first.
                getMainActivity().showFragment(new UsageStatisticsFragment(), R.id.fullscreen_container, true, false, 0, 0);
                break;
            case R.id.menu_imprint_button:
                openWebPage(getString(R.string.url_imprint), getString(R.string.menu_imprint));
                break;
            case R.id.menu_data_protection_button:
                openWebPage(getString(R.string.url_data_protection), getString(R.string.menu_data_protection));
                break;
        }
    }

    /**
     * Uses the webViewUrl and webViewTitle keys, unlike the tabFragmentUrl key that the tab
     * fragments read.
     */
    private void openWebPage(String url, String title) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle arguments = new Bundle();
        arguments.putString("webViewUrl", url);
        arguments.putString("webViewTitle", title);
        fragment.setArguments(arguments);

        getMainActivity().showFragment(fragment, R.id.fullscreen_container, true, false, 0, 0);
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }
}
