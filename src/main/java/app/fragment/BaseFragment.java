/*
 * Base fragment that keeps its host activity as a FragmentActivity, turns on an options menu, and
 * holds a title for the host. Both onAttach overloads cast the host, so a host that is not a
 * FragmentActivity throws ClassCastException there.
 */
package app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import logging.Logger;

public class BaseFragment extends Fragment {
    private String title = null;
    protected String tag = BaseFragment.class.getSimpleName();
    protected FragmentActivity activity;

    public boolean isReady() {
        // Used to skip activity calls before attach or after detach, when getActivity() is null.
        return isAdded() && getActivity() != null;
    }

    public void setTitleRes(int titleRes) {
        setTitleText(getString(titleRes));
    }

    public void setTitleText(String title) {
        // The title is stored even when not ready, but it reaches the activity only from a call
        // made while attached.
        this.title = title;
        if (isReady()) {
            activity = (FragmentActivity) getActivity();
            activity.setTitle(title);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
        Logger.logInfo("onAttach Activity", this.getClass().getName());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (FragmentActivity) context;
        Logger.logInfo("onAttach Context", this.getClass().getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
}
