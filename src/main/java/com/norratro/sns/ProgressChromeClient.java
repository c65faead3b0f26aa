/*
 * Shows a progress bar and an optional backdrop view while a WebView page loads, and hides both
 * once progress reaches the threshold. Both views are plain fields set by a constructor or a
 * setter, and onProgressChanged reads them on each progress report.
 */
package com.norratro.sns;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * 読み込み中に進捗バー(と半透明の背景)を表示する WebChromeClient です。
 * They show while the page's progress is below the threshold.
 */
public class ProgressChromeClient extends WebChromeClient {
	/**
	 * With the default of 100, the views show for progress 0 to 99 and hide at 100. With a
	 * threshold of 80, progress 85 already gives GONE.
	 */
	private int threshold = 100;
	private ProgressBar progressBar;
	private View transmissionView;

	public ProgressChromeClient() {
	}

	public ProgressChromeClient(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void setTransmissionView(View view) {
		this.transmissionView = view;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		int visibility = newProgress < threshold ? View.VISIBLE : View.GONE;
		// Either view may be left null, and each one is updated only when it has been set.
		if (progressBar != null) {
			progressBar.setVisibility(visibility);
			progressBar.setProgress(newProgress);
		}
		if (transmissionView != null) {
			transmissionView.setVisibility(visibility);
		}
	}
}
