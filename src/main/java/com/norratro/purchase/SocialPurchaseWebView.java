/*
 * A web view for the coin purchase page. The page's script calls SocialPurchaseJI under the name
 * "vividruntime", and each call becomes a message to the handler given in set, so the page's
 * requests are handled on that handler's thread. Both purchase-start calls share one lock. Once
 * one is sent, later ones are dropped until a task on the handler clears the lock 2000 ms later.
 */
package com.norratro.purchase;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

import com.norratro.sns.JacketView;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.noProguardInterface;

/**
 * ソーシャルゲームのコイン購入ページのビューです。ページからの指示(SocialPurchaseJI)は handler に送ります。
 */
public class SocialPurchaseWebView extends JacketView {
	/**
	 * Null until set runs, and every interface method sends through it, so the page must not call
	 * them before set.
	 */
	Handler handler;

	public SocialPurchaseWebView(Context context) {
		super(context);
		addJavascriptInterface(new SocialPurchaseJI(this), "vividruntime");
	}

	@Override
	public void set(Handler h, String appid, String ori, String cookieurl, ProgressBar progressBar) {
		// Kept as well as passed on, because SocialPurchaseJI reaches the handler only through
		// this view.
		handler = h;
		super.set(h, appid, ori, cookieurl, progressBar);
	}

	public static class SocialPurchaseJI extends JacketView.JI implements noProguardInterface {
		/**
		 * Shared by both start methods, so a MyCard start also blocks a normal start until
		 * LockClearTask runs.
		 */
		boolean lockPurchaseStart;
		final SocialPurchaseWebView view;

		public SocialPurchaseJI(final SocialPurchaseWebView view) {
			super(view);
			this.lockPurchaseStart = false;
			this.view = view;
		}

		@JavascriptInterface
		public void close() {
			Logger2.debug("SocialPurchaseJI close()");
			// 458756 matches the close case in SocialWebPurchaseActivity.PageHandler. jacket_viewRemove sends
			// the same message and ignores its name argument.
			this.view.handler.sendMessage(this.view.handler.obtainMessage(458756));
		}

		@JavascriptInterface
		public void closePurchaseView(final String url) {
			Logger2.debug("SocialPurchaseJI closePurchaseView() url:" + url);
			// The page's URL goes to the handler as the message object.
			this.view.handler.sendMessage(this.view.handler.obtainMessage(458755, url));
		}

		@Override
		@JavascriptInterface
		public void jacket_viewRemove(final String name) {
			Logger2.debug("jacket_viewRemove() name:" + name);
			this.view.handler.sendMessage(this.view.handler.obtainMessage(458756));
		}

		@JavascriptInterface
		public void purchaseStart(final int coinId) {
			Logger2.debug("SocialPurchaseJI purchaseStart() coinId:" + coinId + " lockPurchaseStart:" + this.lockPurchaseStart);
			if (!this.lockPurchaseStart) {
				// Set before the message is sent, so a second tap arriving meanwhile is dropped.
				this.lockPurchaseStart = true;
				// arg1 is the coin id and arg2 is -1 here; purchaseStartMyCard sends 1 instead,
				// e.g. coin 3 by MyCard gives (458754, 3, 1).
				this.view.handler.sendMessage(this.view.handler.obtainMessage(458754, coinId, -1));
				new Thread(new LockReleaseTask(this)).start();
			}
		}

		@JavascriptInterface
		public void purchaseStartMyCard(final int coinId) {
			Logger2.debug("SocialPurchaseJI purchaseStart() coinId:" + coinId + " lockPurchaseStart:" + this.lockPurchaseStart);
			if (!this.lockPurchaseStart) {
				this.lockPurchaseStart = true;
				this.view.handler.sendMessage(this.view.handler.obtainMessage(458754, coinId, 1));
				new Thread(new LockReleaseTask(this)).start();
			}
		}

		/**
		 * The thread only posts LockClearTask, so the clear itself runs on the handler's thread.
		 */
		static final class LockReleaseTask implements Runnable {
			final SocialPurchaseJI outer;

			LockReleaseTask(final SocialPurchaseJI outer) {
				this.outer = outer;
			}

			@Override
			public final void run() {
				// Release the purchase lock after a short delay
				this.outer.view.handler.postDelayed(new LockClearTask(this), 2000L);
			}
		}

		static final class LockClearTask implements Runnable {
			final LockReleaseTask outer;

			LockClearTask(final LockReleaseTask outer) {
				this.outer = outer;
			}

			@Override
			public final void run() {
				// From here the next start call is sent again.
				this.outer.outer.lockPurchaseStart = false;
			}
		}
	}
}
