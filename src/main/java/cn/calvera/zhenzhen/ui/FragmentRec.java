/*
 * Recommendation tab that offers two APK downloads through the system DownloadManager and opens
 * the package installer when a download completes. onCreateView inflates the view once, wires both
 * buttons to onClick and registers a receiver for download-complete broadcasts, which onDestroy
 * unregisters. A click goes to downloadApk, which enqueues a request only when check finds no
 * running download of the same URI.
 */
package cn.calvera.zhenzhen.ui;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.calvera.zhenzhen.R;

public class FragmentRec extends TabFragment implements View.OnClickListener {
	/**
	 * These strings are also what check compares against the URIs of running downloads.
	 */
	public static final String wbappUri = "https://mapi.watchshop.example/download/wbapp?source=autoapp";
	public static final String dabiaogeUri = "https://mapi.watchshop.example/download/dbg?source=autoapp";
	DownloadManager downloadManager;
	BroadcastReceiver receiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflation, click wiring and receiver registration happen only while root is null, so the
		// receiver is registered once per fragment instance and unregistered once in onDestroy.
		if (root == null) {
			root = inflater.inflate(R.layout.fragment_rec, container, false);
			root.findViewById(R.id.download_dabiaoge).setOnClickListener(this);
			root.findViewById(R.id.download_wbapp).setOnClickListener(this);
			downloadManager = (DownloadManager) getActivity()
					.getSystemService(Context.DOWNLOAD_SERVICE);
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					long reference = intent.getLongExtra(
							DownloadManager.EXTRA_DOWNLOAD_ID, -1);
					Uri apkUri = downloadManager
							.getUriForDownloadedFile(reference);
					// failed or unknown downloads have no file to install
					if (apkUri == null) {
						return;
					}
					Intent i = new Intent(Intent.ACTION_VIEW);
					// With the package-archive MIME type, ACTION_VIEW opens the system installer
					// for the downloaded file.
					i.setDataAndType(apkUri,
							"application/vnd.android.package-archive");
					String strFileName = apkUri.getPath();
					Log.d("haha", strFileName);
					// Needed because the receiver's context is not an Activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			};
			IntentFilter filter = new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			getActivity().registerReceiver(receiver, filter);
		}
		getActivity().getActionBar().setTitle("推荐");
		return root;
	}

	@Override
	public void onReShow() {
		Log.d("haha", "rec onreshow");
		// onCreateView does not run again when a hidden tab is shown, so the title is reset here.
		getActivity().getActionBar().setTitle("推荐");
	}

	@Override
	public void onHidden() {
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.download_dabiaoge:
			downloadApk("dabiaoge.apk", dabiaogeUri);
			break;
		case R.id.download_wbapp:
			downloadApk("wbapp.apk", wbappUri);
			break;
		}
	}

	private void downloadApk(String apkName, String uriStr) {
		// If a download of this URI is already running, only a toast is shown and nothing is
		// enqueued.
		if (!check(uriStr)) {
			Toast.makeText(getActivity(), "下载中", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), "开始下载", Toast.LENGTH_SHORT).show();
			Uri uri = Uri.parse(uriStr);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			// For example, tapping download_wbapp saves wbapp.apk in the public Downloads
			// directory.
			request.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS, apkName);
			request.setTitle(apkName + "下载中");
			downloadManager.enqueue(request);
		}
	}

	// true when no running download uses this uri
	private boolean check(String uri) {
		DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
		myDownloadQuery
				.setFilterByStatus(DownloadManager.STATUS_RUNNING);
		Cursor myDownload = downloadManager
				.query(myDownloadQuery);
		String fileUri;
		int fileUriIdx;
		// Only STATUS_RUNNING rows are compared, by exact string match, so a pending or paused
		// download of the same URI does not block a new one; the cursor is closed on both exits.
		while (myDownload.moveToNext()) {
			fileUriIdx = myDownload
					.getColumnIndex(DownloadManager.COLUMN_URI);
			fileUri = myDownload.getString(fileUriIdx);
			if (fileUri.equals(uri)) {
				myDownload.close();
				return false;
			}
		}
		myDownload.close();
		return true;
	}

}
