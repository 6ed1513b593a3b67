/*
 * Shows app information: a version line read from the package manager, a share button, and a
 * remove-ads section whose visibility follows ChannelLoader.isAdRemoved() once channel metadata is
 * available.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.App;
import com.brinotra.tvonline.model.ChannelMetadata;

import app.channels.ChannelLoader;
import app.network.EmailHelper;

/**
 * Implementation of {@link BaseFragment} subclass.
 * Purpose of this Fragment is to display informations about app.
 */
public class HelpFragment extends BaseFragment{
    /**
     * Kept as a field so updateAdVisibility can toggle it after the view is built.
     */
    View removeAdLayout;

    /**
     * Delegates sharing to EmailHelper using the host activity.
     */
    private void onShareClicked(View view){
        EmailHelper.share(activity);
    }

    public HelpFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        TextView priceView = (TextView)view.findViewById(R.id.priceView);
        TextView versionView = (TextView)view.findViewById(R.id.version);

        // If the package lookup throws, the stack trace is printed and the version view keeps its
        // layout text.
        try {
            String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            versionView.setText(getString(R.string.version).concat(" ").concat(versionName));
        } catch (Throwable t){
            t.printStackTrace();
        }

        view.findViewById(R.id.shareButton).setOnClickListener(v -> HelpFragment.this.onShareClicked(v));
        removeAdLayout = view.findViewById(R.id.removeAdLayout);
        // Hidden by default; it is shown only when metadata already exists and ads are not
        // removed.
        removeAdLayout.setVisibility(View.GONE);
        if(App.getInstance().getChannelMetadata()!=null){
            updateAdVisibility(App.getInstance().getChannelMetadata());
        }
        return view;

    }

    /**
     * Can be called from outside once onCreateView has assigned removeAdLayout. It does nothing
     * while detached; otherwise the section is hidden when ads are removed and shown when they are
     * not.
     */
    public void updateAdVisibility(ChannelMetadata metadata){
        if(hasActivity()) {
            if (ChannelLoader.isAdRemoved()) {
                removeAdLayout.setVisibility(View.GONE);
            } else {
                removeAdLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
