package com.lenovo.smartpan.ui.main.cloud;

import androidx.fragment.app.Fragment;

import com.lenovo.smartpan.ui.MainActivity;

/**
 * Navigation page base: subclasses react to network changes and report whether they consumed a
 * back press.
 */
public abstract class BaseNavFragment extends Fragment {

    protected MainActivity mMainActivity;

    /**
     * Called when the network state changes.
     * @param connected
     * @param obSafeService
     */
    public abstract void onNetworkChanged(boolean connected, boolean obSafeService);

    /**
     * @return whether the back press was handled by this page
     */
    public abstract boolean onBackPressed();
}
