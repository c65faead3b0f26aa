package com.norratro.sns;

import com.norratro.utils.CloseableClient;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.android.TransitionEffect;

final class JacketView$JI$4 implements CompleteListener {

				final JacketView$JI ji;

				JacketView$JI$4(JacketView$JI ji) {
					this.ji = ji;
				}

				@Override
				public void onComplete(String msg) {
					Logger2.log("onComplete msg:"+msg);
					if(msg != null){
						try {
							ji.jacketView.loadUrl(msg);
						} catch (Exception e) {
							Logger2.logError("JSCommand load url error",e);
						}
					}
				}
				
				@Override
				public void onReady() {
					ji.jacketView.mHandler.sendMessage(ji.jacketView.mHandler.obtainMessage(524289));
				}

				@Override
				public void onStart() {
					ji.jacketView.mArg = new TransitionEffect();
					ji.jacketView.mArg.start();
				}

				@Override
				public void onMessage(String msg) {
					ji.jacketView.mHandler.sendMessage(ji.jacketView.mHandler.obtainMessage(524290, msg));
				}

				@Override
				public void onStop() {
					if (ji.jacketView.mArg != null) {
						ji.jacketView.mArg.setVisible(false);
						ji.jacketView.mArg = null;
					}
				}

				@Override
				public void onClose() {
					if(ji.jacketView.mWebViewClientBase != null && ji.jacketView.mWebViewClientBase instanceof CloseableClient){
						(((CloseableClient)ji.jacketView.mWebViewClientBase)).close();
					}
				}

				@Override
				public void onLoadTopPage() {
					ji.jacketView.loadGameTopUrl();
				}
				
			}
