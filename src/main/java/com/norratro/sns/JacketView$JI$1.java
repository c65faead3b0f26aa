package com.norratro.sns;

import android.content.Context;

import com.norratro.utils.service.WebLauncher;

final class JacketView$JI$1 implements Runnable {

		final JacketView$JI ji;
		final String url;

		JacketView$JI$1(JacketView$JI ji, String url) {
			this.ji = ji;
			this.url = url;
		}

		@Override
		public final void run() {
			Context context = ji.jacketView.getContext();

			String appid = ji.jacketView.mAppID;

			new WebLauncher(context, 0).open(url);
		}
	}
