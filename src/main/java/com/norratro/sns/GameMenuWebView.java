/*
 * Hosts the game menu web page in a JacketView and turns back-key presses and page script calls
 * into messages for the Handler passed to init. The back key walks the page history, sending the
 * previous URL first, or asks before leaving when there is no history or a load error was
 * received. init must run before any key or script event, because it stores the handler those
 * paths use.
 */
package com.norratro.sns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.widget.ProgressBar;

import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.core.KeyValueStore;
import com.norratro.utils.android.DialogHelper;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.service.ServiceHelper;

public class GameMenuWebView extends JacketView {

    /**
     * Both base URLs are read once, when the class loads, so later changes in the store are not
     * seen here.
     */
    static final String restBaseUrl = KeyValueStore.getInstance().getServerUrl(1);

    static final String webBaseUrl = KeyValueStore.getInstance().getServerUrl(2);

    /**
     * When true, key events go straight to the WebView.
     */
    private boolean passThroughKeys = false;

    private String title;

    boolean localMenuOpen = false;

    boolean errorShown = false;

    Handler handler;

    public GameMenuWebView(Context context) {
        super(context);
    }


    public final void loadErrorPage() {
        // The asset path's %locale% placeholder goes through ServiceHelper.replaceLocale before
        // the page loads.
        String page = "file:///android_asset/ggee/jacket/%locale%/view/error_social.html";
        String url = ServiceHelper.replaceLocale(
            getContext(), page);
        loadUrl(url);
    }


    			
	/**
	 * Always turns pass-through on; the argument is not used.
	 */
	public final void enablePassThroughKeys(boolean enable) {
		passThroughKeys = true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (passThroughKeys) {
			return super.dispatchKeyEvent(event);
		} else {
			Logger2.debug("GameMenuWebView dispatchKeyEvent:" + event.getKeyCode() + " " + event);
			switch (event.getKeyCode()) {			
				case KeyEvent.KEYCODE_BACK:
					// Only the first down event of a press arms tracking. Auto-repeats while the
					// key is held do nothing, and an up with no matching down is ignored.
					if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
						mBackKeyTracking = true;
					}
					if (event.getAction() == KeyEvent.ACTION_UP && mBackKeyTracking) {
						mBackKeyTracking = false;
						if (canGoBack() && !mReceivedError) {
							// tell the handler which page we go back to
							WebBackForwardList history = copyBackForwardList();
							// The entry at current index minus one is the page goBack will show;
							// its URL is sent as message 393219 before navigating.
							int n = history.getCurrentIndex() - 1;
							String url = history.getItemAtIndex(n).getUrl();
							Logger2.debug("dispatchKeyEvent() lastUrl:" + url);
							handler.sendMessage(handler.obtainMessage(393219,
									url));
							Logger2.debug("dispatchKeyEvent() goBack()");
							goBack();
						} else {
							// no history: ask before leaving
							try {
								AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
								DialogHelper.setup(builder);
								String strOk = getContext().getString(StringIds.ok);
								String strCancel = getContext().getString(StringIds.cancel);
								builder.setCancelable(false);
								builder.setTitle(title);
								builder.setMessage(getContext().getString(StringIds.dialogBackMessage));
								builder.setPositiveButton(strOk, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										Logger2.debug("onClick:" + which);
										// Only the OK button sends message 6. Cancel has no
										// listener and just closes the dialog, and any error while
										// building the dialog is swallowed.
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											Message message = handler.obtainMessage(6, null);
											handler.sendMessage(message);
											break;
										default:
											break;
										}
									}
								});
								builder.setNegativeButton(strCancel, null);
								builder.show();
							} catch (Exception e) {
							}
						}
					}
					break;
				default:
					return super.dispatchKeyEvent(event);
			}
		}
		// the back key is always consumed
		return true;
	}

	 @Override
	 public boolean onTouchEvent(MotionEvent event) {
		 try
		 {
			 // The action is masked so the pointer-index bits of multi-touch events do not hide a
			 // down. Taking focus on a press lets later key events reach dispatchKeyEvent.
			 if (MotionEvent.ACTION_DOWN == (event.getAction() & MotionEvent.ACTION_MASK)) {
				 if (!isFocused()) {
					 requestFocus();
				 }
			 }
		 } catch (Exception e) {
			 Logger2.error("onTouchEvent e:" + e.toString());
		 }

		 return super.onTouchEvent(event);
	 }

	 @Override
	 protected void openLocalMenu() {
		 Logger2.debug("openLocalMenu ******");
		 // Only sets the flag; this override opens no UI.
		 localMenuOpen = true;
	 }
		

    /**
     * JavaScript interface.<br />
     */
    public class GameMenuJI extends JI {
        /**
         * Page script reaches this bridge under the name vividruntime. Its methods run on the
         * WebView's script thread, so each one only posts a message to the handler.
         */
        public GameMenuJI(final GameMenuWebView v) {
            super(v);
        }

        /**
         * Sends message 393218 with no URL; the overload below sends the same code with the page's
         * URL.
         */
        @JavascriptInterface
        public void footerHighlight() {
            Logger2.debug("GameMenuJI footerHighlight()");
            Message msg = handler.obtainMessage(393218, null);
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void footerHighlight(final String url) {
            Logger2.debug("GameMenuJI footerHighlight() url:" + url);
            Message msg = handler.obtainMessage(393218, url);
            handler.sendMessage(msg);
        }

        /**
         * Passes the URL to the handler as message 458754.
         */
        @JavascriptInterface
        public void openTransparentView(final String url) {
            Logger2.debug("GameMenuJI openTransparentView() url:" + url);
            Message msg = handler.obtainMessage(458754, url);
            handler.sendMessage(msg);
        }
	}

	/**
	 * Sets up the base view first, then stores the handler and the title used by the back-key
	 * dialog, and installs the page client and script bridge.
	 */
	public final void init(Handler handler, String appId,
			String orientation, String cookieUrl, ProgressBar progress,
			String title) {
		super.set(handler, appId, orientation, cookieUrl, progress);
		this.handler = handler;
		this.title = title;
		setWebViewClient(new GameMenuWebViewClient(this, getContext()));
		addJavascriptInterface(new GameMenuJI(this), "vividruntime");
	}

    }
