package app.guidepending;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bitmap.TextManager;
import app.bitmap.ViewUtils;
import app.download.GuideDownload;
import app.guide.ListenerAdapter;
import app.guide.RouteItem;
import app.imageviewer.MainActivity;
import app.server.ServerManager;
import app.server.SessionManager;
import app.ui.BaseFragment;

import com.meldetec.rutando.archiSevilla.R;

import java.util.Locale;

/**
 * Shown while the guide a link waits for downloads (a type 9 entry, tag "GuidePendingFragment").
 * It starts the download when none is running and the user's subscriptions open the guide (else
 * it says the guide is not available), shows its progress, and cancels it on request.
 * MainActivity leaves this screen and replays the link when the download has finished.
 */
public class GuidePendingFragment extends BaseFragment {

	private RouteItem guide;
	private ServerManager server;
	private ProgressBar progressBar;
	private TextView progressText;

	private final ListenerAdapter downloadListener = new ListenerAdapter() {
		@Override
		public void onItemChanged(RouteItem item, GuideDownload download, int status) {
			if (download != null) {
				// A status change is shown as progress, using the download's own counts. A change
				// without a download is ignored.
				onItemMoved(item, download, download.getProgress(), download.getTotalSize());
			}
		}

		@Override
		public void onItemMoved(RouteItem item, GuideDownload download, int progress, int total) {
			showProgress(progress, total);
		}

		@Override
		public void onItemRemoved(RouteItem item, int flags, int oldOrder) {
		}
	};

	private final View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (guide != null) {
				// Cancel hands the guide and its server to the session manager, then goes back.
				// With no guide it only goes back.
				SessionManager.getInstance().handleResult(guide, server);
			}
			if (listener != null) {
				listener.goBack();
			}
		}
	};

	public static GuidePendingFragment newInstance() {
		return new GuidePendingFragment();
	}

	public GuidePendingFragment() {
	}

	@Override
	protected String getItemKey() {
		return "GuidePendingFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_guide_pending, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressText = (TextView) view.findViewById(R.id.progressText);
		ViewUtils.setClickListener(view.findViewById(R.id.cancelButton), cancelListener);
		MainActivity.NavEntry entry = loadData();
		if (entry != null) {
			server = entry.getGuideData();
			guide = entry.getGuide();
		}
		if (guide != null) {
			ViewUtils.setText(view.findViewById(R.id.guideTitle), guide.getTitle());
			// Progress already made is shown at once below. Later changes come through
			// downloadListener.
			guide.addListener(downloadListener);
			GuideDownload download = guide.getGuide();
			if (download == null) {
				// a guide the user's subscriptions don't open is not downloaded, as in the guide menu
				if (!SessionManager.getInstance().isAllowed(guide, server)) {
					TextManager.getInstance().showToastFormatted("view_02_alert_pending_guide", getActivity(), 0, guide.getText());
				}
			} else {
				showProgress(download.getProgress(), download.getTotalSize());
			}
		}
		return view;
	}

	private void showProgress(int progress, int total) {
		// A total of 0 or less leaves the display as it is and avoids dividing by zero. Example:
		// progress 512 of total 2048 shows 25.
		if (total > 0) {
			// guide is never null here: the only callers run while downloadListener is registered,
			// or just after guide was checked.
			String format = TextManager.getInstance().getString(guide.hasVersionChange() ? "download_status_updating" : "download_status_downloading");
			ViewUtils.setText(progressText, String.format(Locale.ENGLISH, format, Math.round(progress * 100f / total)));
			if (progressBar != null) {
				// The bar counts raw units up to the total rather than percent.
				progressBar.setMax(total);
				progressBar.setProgress(progress);
			}
		}
	}

	@Override
	public void onDestroyView() {
		if (guide != null) {
			// The listener is removed before guide is cleared, so no callback reaches showProgress
			// with a null guide.
			guide.removeListener(downloadListener);
			guide.releaseBase();
			guide = null;
		}
		server = null;
		super.onDestroyView();
	}
}
