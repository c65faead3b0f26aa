/*
 * Shows a splash layout that fades in two logo images, and optionally a consent text, then
 * animates itself away and tells a finish listener. start decides the consent flag, loads the
 * animations and shows both logos. When the second logo's animation ends, the hide step is
 * scheduled: at once without consent, or after 1600 ms with consent, while a touch can cut it
 * short. All timing runs through one Handler with a message code per step, and
 * finishSplashAnimation schedules the title reveal and onSplashFinished only once per view.
 */
package com.norratro.sns;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratro.core.AppConfig;
import com.norratro.core.ResourceResolver;
import com.norratro.utils.android.DevicePreferences;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.noProguardInterface;

import java.util.Locale;

public class GameMenuSplash extends RelativeLayout implements View.OnTouchListener,
		Animation.AnimationListener, noProguardInterface {
	/**
	 * Wait time before hiding when the game starts directly.
	 */
	private static final int DEFAULT_FINISH_ANIMATION_WAIT_TIME = 1500;

	private static final int VISIBLE_VIEW_LOGO1 = 0;

	private static final int VISIBLE_VIEW_LOGO2 = 1;

	private static final int VISIBLE_VIEW_LOGO3 = 2;

	/**
	 * This is a message code, not a delay: it runs goneLayout, and finishSplashAnimation removes
	 * any pending copy of it.
	 */
	private static final int GONE_VIEW_DEFAULT_TIME = 100;

	/**
	 * Message code that shows and focuses the title view after the splash.
	 */
	private static final int GONE_LAYOUT = 102;

	private static final int GONE_LAYOUT_STOP = 103;

	private GameMenuSplashFinishListener mGameMenuSplashFinishListener = null;

	/**
	 * True once the finish animation has been started.
	 */
	private boolean mStartFinishAnimation = false;

	private View mTitle;

	private boolean mDirectGame = false;

	private boolean mConsent;

	/**
	 * Kept apart from the next field because loadAnimation builds a new instance on each call, so
	 * the listener set on the second logo's animation never fires for the first logo.
	 */
	Animation mAnimationVisible;

	Animation mAnimationVibisleEndListener;

	Animation mAnimationLayoutGone;

	/**
	 * Created without a Looper, so it posts to the thread that builds the view. LOGO1 shows the
	 * first logo and queues LOGO2 200 ms later, and LOGO2 queues LOGO3 after 1400 ms only when
	 * consent is set.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logger2.debug("handleMessage:" + msg.what);
			switch (msg.what) {
			case VISIBLE_VIEW_LOGO1: {
				visibleAnimation1();
				mHandler.sendEmptyMessageDelayed(VISIBLE_VIEW_LOGO2, 200);
				break;
			}

			case VISIBLE_VIEW_LOGO2: {
				visibleAnimation2();
				if (mConsent) {
					mHandler
							.sendEmptyMessageDelayed(VISIBLE_VIEW_LOGO3, 1400);
				}
				break;
			}

			case VISIBLE_VIEW_LOGO3: {
				visibleAnimation3();
				break;
			}
			case GONE_VIEW_DEFAULT_TIME: {
				goneLayout();
				break;
			}
			case GONE_LAYOUT: {
				goneLayoutPostProcess();
				break;
			}
			case GONE_LAYOUT_STOP: {
				Logger2.debug("set gone layout end");
				if (mGameMenuSplashFinishListener != null) {
					mGameMenuSplashFinishListener.onSplashFinished();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	public GameMenuSplash(Context context) {
		super(context);
		Logger2.debug("TicketGameMenuSplash init 1");
	}

	public GameMenuSplash(Context context, AttributeSet attrs) {
		super(context, attrs);
		Logger2.debug("TicketGameMenuSplash init 2");
	}

	public GameMenuSplash(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Logger2.debug("TicketGameMenuSplash init 3");
	}

	/**
	 * Runs once per view, because the flag blocks later calls such as repeated touches. It cancels
	 * a pending goneLayout, schedules the title reveal after time ms and the finish report 200 ms
	 * after that. A touch passes 1, giving 1 and 201 ms; a direct game forces 1500 and 1700 ms.
	 */
	final void finishSplashAnimation(int time) {
		Logger2.debug("finishSplashAnimation time:" + time);
		if (mStartFinishAnimation) {
			Logger2.debug("finishSplashAnimation end");
			return;
		}

		mStartFinishAnimation = true;
		requestFocus();
		if (mGameMenuSplashFinishListener != null) {
			mGameMenuSplashFinishListener.onSplashFinishStart();
		}

		if (mDirectGame) {
			time = DEFAULT_FINISH_ANIMATION_WAIT_TIME;
		}

		Logger2.debug("set gone layout");
		mHandler.removeMessages(GONE_VIEW_DEFAULT_TIME);
		mHandler.sendEmptyMessageDelayed(GONE_LAYOUT, time);
		mHandler.sendEmptyMessageDelayed(GONE_LAYOUT_STOP, time + 200);
	}

	final void goneLayout() {
		try {
			Logger2.debug("goneLayout start");
			// The finish report is sent 200 ms after the hide animation ends, not when it starts.
			mAnimationLayoutGone.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mHandler.sendEmptyMessageDelayed(GONE_LAYOUT_STOP, 200);
				}
			});
			Logger2.debug("finish animation start");
			// Any failure here, such as animations not yet loaded because start never ran, is
			// logged rather than thrown.
			startAnimation(mAnimationLayoutGone);

			if (mTitle != null) {
				mTitle.setVisibility(INVISIBLE);
			}
		} catch (Exception e) {
			Logger2.error("goneLayout error", e);
		}
	}

	final void goneLayoutPostProcess() {
		try {
			if (mTitle != null) {
				mTitle.setVisibility(VISIBLE);
				mTitle.requestFocus();
			}
		} catch (Exception e) {
			Logger2.error("goneLayoutPostProcess error", e);
		}
	}

	/**
	 * True for the listed user types on a Japanese locale when the app has no content_type meta-data.
	 */
	private boolean isConsent() {
		// Only platform types 1, 6, 11 and 12 can need consent; other types return false without
		// reading the locale.
		if (AppConfig.getInstance().getPlatformType() == 1 || AppConfig.getInstance().getPlatformType() == 6
				|| AppConfig.getInstance().getPlatformType() == 11 || AppConfig.getInstance().getPlatformType() == 12) {

			try {
				// The first two characters of the locale string are taken as the language, e.g.
				// "ja_JP" gives "ja". Any exception, such as the package not being found or a
				// locale string that is too short, is logged and yields false.
				String language = getContext().getResources()
						.getConfiguration().locale.toString().substring(0, 2);

				if (Locale.JAPANESE.getLanguage().equals(language)) {
					String myPackageName = getContext().getPackageName();
					ApplicationInfo appInfo = getContext()
							.getPackageManager()
							.getApplicationInfo(myPackageName,
									PackageManager.GET_META_DATA);
					if (appInfo.metaData == null
							|| appInfo.metaData.getString("content_type") == null
							|| appInfo.metaData.getString("content_type").length() == 0) {
						return true;
					} else {
						return false;
					}
				}
			} catch (Exception e) {
				Logger2.error("isConsent error", e);
			}
		}
		return false;
	}

	private void makeAnimation() {
		// visible resource.
		mAnimationVisible = AnimationUtils.loadAnimation(getContext(),
				ResourceResolver.getInstance().getId("anim", "ggee_splash"));

		// visible resource.
		mAnimationVibisleEndListener = AnimationUtils.loadAnimation(
				getContext(), ResourceResolver.getInstance().getId("anim", "ggee_splash"));
		// gone resource.
		mAnimationLayoutGone = AnimationUtils.loadAnimation(getContext(),
				ResourceResolver.getInstance().getId("anim", "ggee_endsplash"));
	}

	final void visibleAnimation1() {
		ImageView logo1 = (ImageView) findViewById(ResourceResolver.getInstance()
				.getId("id", "ggee_game_menu_image_splash_logo1"));
		logo1.setVisibility(VISIBLE);
		logo1.startAnimation(mAnimationVisible);
	}

	final void visibleAnimation2() {
		ImageView logo2 = (ImageView) findViewById(ResourceResolver.getInstance()
				.getId("id", "ggee_game_menu_image_splash_logo2"));
		logo2.setVisibility(VISIBLE);
		mAnimationVibisleEndListener.setAnimationListener(this);
		logo2.startAnimation(mAnimationVibisleEndListener);
	}

	/**
	 * Shows the consent text. On API 11 to 13 it appears without a fade; elsewhere it uses a
	 * freshly loaded splash animation.
	 */
	final void visibleAnimation3() {
		TextView splash = (TextView) findViewById(ResourceResolver.getInstance().getId("id",
				"ggee_game_menu_text_splash1"));
		splash.setVisibility(VISIBLE);

        // no text animation on Honeycomb
        if ((Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB) &&
                (Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB_MR1) &&
                (Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB_MR2)) {
            Animation animSplash = AnimationUtils.loadAnimation(getContext(),
                    ResourceResolver.getInstance().getId("anim", "ggee_splash"));
            splash.startAnimation(animSplash);
        }
	}

	/**
	 * Runs only for the second logo's animation, the one animation given this listener. Without
	 * consent the hide step is queued at once. With consent the view takes focus and touch input,
	 * and hides after 1500 + 100 = 1600 ms unless a touch finishes it first.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		Logger2.debug("onAnimationEnd");
		if (!mConsent) {
			mHandler.sendEmptyMessage(GONE_VIEW_DEFAULT_TIME);
		} else {
			requestFocus();
			setOnTouchListener(this);

			long waitTime = DEFAULT_FINISH_ANIMATION_WAIT_TIME + 100;
			Logger2.debug("waitTime:" + waitTime);
			mHandler.sendEmptyMessageDelayed(GONE_VIEW_DEFAULT_TIME, waitTime);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A press starts the finish with a 1 ms delay. Returning false lets onTouchEvent, which
		// consumes every event, still receive this one.
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			finishSplashAnimation(1);
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Consumes all touches so nothing behind the splash reacts.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	/**
	 * The view set here is hidden while the splash animates out, then shown and focused at the
	 * finish step.
	 */
	public void set(View title) {
		mTitle = title;
	}

	public void setDirectGame() {
		Logger2.debug("setDirectGame");
		mDirectGame = true;
	}

	public void setFinishListener(GameMenuSplashFinishListener listener) {
		mGameMenuSplashFinishListener = listener;
	}

	/**
	 * Must be called once the layout's children exist, because the logo lookups use findViewById
	 * and cast the result directly. Logos one and two start together here rather than through the
	 * LOGO1 message chain.
	 */
	public void start() {
		// check consentFlag.
		mConsent = isConsent();

		makeAnimation();

		visibleAnimation1();
		visibleAnimation2();

		if (mConsent) {
			mHandler.sendEmptyMessageDelayed(VISIBLE_VIEW_LOGO3, 1400);
		}

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// From API 16 on, a 1x1 probe view is added only while no renderer string is
				// stored. Any error in this check is logged and the splash carries on.
				String glRenderer = DevicePreferences.getString(getContext(), "gl_renderer");
				// add a tiny view to read the GL renderer if it is not known yet
				if (glRenderer.length() == 0) {
					addView(new GlRendererProbeView(getContext()),
							new RelativeLayout.LayoutParams(1, 1));
				}
			}
		} catch (Exception e) {
			Logger2.error("Device info error", e);
		}
	}

}
