/*
 * Runs one link request on a background thread. It picks an API version string from the current
 * connection, turns the request into a feed link, fetches that link through ApiClient and hands
 * the response text to a weakly held listener on the main thread. Errors and unsupported request
 * types end in a null result rather than an exception.
 */
package app.channels;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.brinotra.tvonline.App;

import java.lang.ref.WeakReference;

import app.model.ChannelLinkRequest;
import app.model.EncryptedRequest;
import app.model.LinkRequest;

import app.network.ApiClient;

public class NetworkRequestTask extends AsyncTask<LinkRequest, Void, String> {
	private WeakReference<ResultListener> listener;
	private WifiManager wifiManager;
	private TelephonyManager telephonyManager;

	public NetworkRequestTask(Context context, ResultListener listener) {
		this.listener = new WeakReference<>(listener);
		wifiManager = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	protected String doInBackground(LinkRequest... params) {
		// Only the first request is used, and execute must be given at least one. This line sits
		// outside the try, so an empty call throws.
		LinkRequest request = params[0];

		if (isCancelled()) {
			return null;
		}

		try {
			String apiVersion;
			// && binds tighter than ||, so Wi-Fi that is on with a non-zero IP is enough on its
			// own. A mobile link needs both one of the listed network types and a connected data
			// state, and anything else takes the other branch.
			if ((wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getIpAddress() != 0)
					|| (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS
					|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA
					|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA
					|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA
					|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_0
					|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_A)
					&& telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
				apiVersion = "22"; // Fast network
			} else {
				apiVersion = "18"; // Slow network
			}

			String feedLink;
			if (request instanceof EncryptedRequest) {
				feedLink = ApiClient.resolveLink((EncryptedRequest) params[0]);
			} else if (request instanceof ChannelLinkRequest) {
				feedLink = params[0].getLink();
			} else {
				// Other request types get a null link, which is still passed on to
				// ApiClient.request.
				feedLink = null;
			}

			// This check repeats after each blocking step so that a cancelled task skips the next
			// network call. AsyncTask does not run onPostExecute for a cancelled task, so the
			// listener then hears nothing.
			if (isCancelled()) {
				return null;
			}

			final String result = ApiClient.request(apiVersion, true, feedLink);

			if (isCancelled()) {
				return null;
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		ResultListener resultListener = listener.get();
		if (resultListener != null) {
			resultListener.onResult(result);
		}
	}

	public interface ResultListener {
		public void onResult(String result);
	}
}
