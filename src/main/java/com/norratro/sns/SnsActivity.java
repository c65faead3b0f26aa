/*
 * Builds the SNS menu screen from a full-size menu web view with a centred progress bar over it, a
 * ticket controller with its game launcher, and a menu dialog. Page messages arrive on handler and
 * go to onPageMessage. That method handles the dialog, game deletion and the tutorial overlay
 * itself and passes every other code to pageMessages. The controller reports back through listener
 * calls. A menu request or a feed error is posted to handler so the page work runs on its thread,
 * while a launch request starts the game directly.
 */
package com.norratro.sns;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.norratro.adview.adwall.AdWallLauncher;
import com.norratro.core.AppConfig;
import com.norratro.core.KeyValueStore;
import com.norratro.ticket.GameLauncher;
import com.norratro.ticket.LoadUrlListener;
import com.norratro.ticket.TicketController;
import com.norratro.ticket.TicketGameLauncher;
import com.norratro.ticket.TicketListener;
import com.norratro.utils.ActivityBase;
import com.norratro.utils.android.DialogHelper;
import com.norratro.utils.android.ScreenScaleHelper;
import com.norratro.vividruntime.game_ticket_1678.R;

/**
 * SNSメニュー画面です。ジャケットのメニューページを表示し、ページからの指示(Handler のコード)を実行します。
 */
public class SnsActivity extends ActivityBase {
  static final String MENU_PATH = "jacket/1.0.0/view/menu.html";
  FrameLayout root;
  ProgressBar progressBar;
  GameMenuWebView menuView;
  SNSTutorialWebView tutorialView;
  TicketController controller;
  GameLauncher launcher;
  PageMessages pageMessages;
  GameMenuDialog menuDialog;

  /**
   * The handler takes the looper of the thread that constructs the activity, which is the main
   * thread. The menu view, the tutorial view and the posted controller callbacks all send their
   * work here.
   */
  final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      onPageMessage(msg);
    }
  };

  @Override
  public String getPageName() {
    return "sns";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    root = new FrameLayout(this);
    menuView = new GameMenuWebView(this);
    menuView.setActivity(this);
    // The menu view is added first, so the progress bar and any tutorial view added later draw
    // over it.
    root.addView(menuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    progressBar = new ProgressBar(this);
    root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
    setContentView(root);

    controller = new TicketController(this);
    launcher = new TicketGameLauncher(this, controller);
    pageMessages = new PageMessages(this, launcher, menuView);
    controller.setListeners(new LoadUrlListener() {
      public void onLoadUrl(int type) {
        // Types 2 and 3 get no action here. Type 1 is posted because TicketController reports from
        // its own following thread, while type 0 launches on the calling thread.
        if (type == 0) {
          launcher.launch();
        } else if (type == 1) {
          handler.post(new Runnable() {
            public void run() {
              loadMenu();
            }
          });
        }
      }
    }, new SnsGameData());
    controller.setTicketListener(new TicketListener() {
      public void onTicketFeedStart() {
      }

      public void onTicketFeedEnd() {
      }

      public void onTicketFeedError(int errorKind, String msg) {
        handler.post(new Runnable() {
          public void run() {
            menuView.loadErrorPage();
          }
        });
      }

      public void onTicketFeedExpired() {
      }
    });
    // init runs before the first loadMenu. It receives the same handler and progress bar that a
    // tutorial view reuses later.
    menuView.init(handler, AppConfig.getInstance().getAppId(), "portrait", AppConfig.getInstance().getLoginUrl(),
        progressBar, getString(R.string.app_name));
    loadMenu();
    menuDialog = new GameMenuDialog(this, flag("menu.show_game_init"), flag("menu.finish_mode"),
        flag("menu.show_licenses"), flag("menu.dark_text"));
  }

  /**
   * parseBoolean gives true only for "true" in any letter case, so a missing setting (null) or
   * "yes" gives false.
   */
  private static boolean flag(String setting) {
    return Boolean.parseBoolean(AppConfig.get(setting));
  }

  /** The device's menu key opens the about list. */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      showMenuDialog(true);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  void showMenuDialog(boolean about) {
    menuDialog.show(this, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        runMenuCommand(menuDialog.getCommandId(which));
      }
    }, about);
  }

  /** A command chosen in the menu dialog; one with nothing behind it only closes the dialog. */
  void runMenuCommand(int command) {
    switch (command) {
      case 3:
      case 8:
        finish();
        break;
      case 4:
        menuView.reload();
        break;
      case 0xff00ff00:
        // The ad wall gets the app id and "game/" appended to getServerUrl(2), the same base that
        // loadMenu uses.
        new AdWallLauncher(this, this).start(AppConfig.getInstance().getAppId(),
            KeyValueStore.getInstance().getServerUrl(2) + "game/", 0);
        break;
      case 2:
        controller.triggerDeleteGame();
        break;
      case 9:
        controller.verifyGame();
        break;
      case 0:
        menuView.clearCache(true);
        break;
      case 12:
      case 13:
        // Command 12 turns scaling on and command 13 turns it off.
        ScreenScaleHelper.setScaleEnabled(this, command == 12);
        break;
      case 10:
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogHelper.setup(builder);
        // The OK button has no listener, so it only closes the dialog.
        builder.setMessage(launcher.getVersionName(this)).setPositiveButton(R.string.ok, null).show();
        break;
      case 5:
        menuView.loadUrl("file:///android_asset/ggee/licenses.html");
        break;
      default:
        break;
    }
  }

  void loadMenu() {
    // The menu page URL is getServerUrl(2) directly followed by MENU_PATH, with no separator
    // added.
    menuView.loadUrlAddData(KeyValueStore.getInstance().getServerUrl(2) + MENU_PATH);
  }

  void onPageMessage(Message msg) {
    switch (msg.what) {
      case 327682:
        showMenuDialog(false);
        break;
      case 327686:
        controller.triggerDeleteGame();
        break;
      case 458754:
        // Each 458754 message makes a new tutorial view. The view uses handler both for its page
        // messages and as tutorialHandler, so its close message comes back to this method.
        tutorialView = new SNSTutorialWebView(this, handler);
        tutorialView.initTutorial(handler, AppConfig.getInstance().getAppId(), "portrait",
            AppConfig.getInstance().getLoginUrl(), progressBar, getString(R.string.app_name));
        // Added last, the tutorial covers the menu view at full size.
        root.addView(tutorialView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // msg.obj must be the tutorial page URL as a String. Loading it after initTutorial lets
        // that page see the bridge.
        tutorialView.loadUrlAddData((String) msg.obj);
        break;
      // 458755 is the code that TutorialJI.closeTransparentView sends, and msg.obj carries the
      // page's URL when one was given.
      case 458755:
        root.removeView(tutorialView);
        tutorialView = null;
        if (msg.obj != null) {
          // With a URL, the menu view moves to that page once the tutorial has been removed.
          menuView.loadUrlAddData((String) msg.obj);
        }
        break;
      default:
        // Every other code, including unknown ones, is left to pageMessages.
        pageMessages.handleMessage(msg);
        break;
    }
  }
}
