/*
 * Base for the app's fragments, giving each one the host activity cast to MainActivity and a
 * required back-press hook.
 */
package com.obnomex.app;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    protected MainActivity getMainActivity() {
        return ((MainActivity)getActivity());
    }

    public abstract boolean handleBackPress();
}
