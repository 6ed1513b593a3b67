/*
 * Base fragment that stores the host activity in a field on attach for subclasses, and offers a
 * check that the fragment is added and still has an activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class BaseFragment extends Fragment {
    protected FragmentActivity activity;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = getActivity();
    }

    public boolean hasActivity(){
        return isAdded() && getActivity()!=null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = getActivity();
    }
}
