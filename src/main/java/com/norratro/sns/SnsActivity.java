package com.norratro.sns;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galsanix.vividruntime.launcher.APKOverspreadReceiver;
import com.norratro.core.AppConfig;
import com.norratro.core.KeyValueStore;
import com.norratro.ticket.GameDataListener;
import com.norratro.ticket.GameLauncher;
import com.norratro.ticket.LoadUrlListener;
import com.norratro.ticket.TicketController;
import com.norratro.ticket.TicketGameLauncher;
import com.norratro.utils.ActivityBase;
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
  /** The launch parameters the pages set for the next launch (normal and trial). */
  String launchParameter;
  String trialLaunchParameter;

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
    root.addView(menuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    progressBar = new ProgressBar(this);
    root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
    setContentView(root);

    controller = new TicketController(this);
    launcher = new TicketGameLauncher(this, controller);
    controller.setListeners(new LoadUrlListener() {
      public void onLoadUrl(int type) {
        if (type == 0) {
          launcher.launch();
        } else {
          handler.post(new Runnable() {
            public void run() {
              loadMenu();
            }
          });
        }
      }
    }, new GameDataListener() {
      public Bundle onGetGameData(String gameId) {
        Bundle data = new Bundle();
        data.putString("serviceApp", "SNS");
        return data;
      }
    });
    menuView.init2(handler, AppConfig.getInstance().getAppId(), "portrait", AppConfig.getInstance().getLoginUrl(),
        progressBar, getString(R.string.app_name));
    loadMenu();
  }

  void loadMenu() {
    menuView.loadUrlAddData(KeyValueStore.getInstance().getServerUrl(2) + MENU_PATH);
  }

  /** The launch parameters set by the pages, as the launcher's arguments. */
  private String[] launchArguments() {
    return launchParameter == null ? null : launchParameter.split("&");
  }

  void onPageMessage(Message msg) {
    switch (msg.what) {
      case 2:
        launcher.launchGame((String) msg.obj, launchArguments());
        break;
      case 3:
        launcher.launchDirectMarket((String) msg.obj, null);
        break;
      case 6:
        finish();
        break;
      case 327684:
        launchParameter = (String) msg.obj;
        break;
      case 327687:
        trialLaunchParameter = (String) msg.obj;
        break;
      case 327685:
        APKOverspreadReceiver.startGame(this, ((String[]) msg.obj)[0]);
        break;
      case 327686:
        controller.triggerDeleteGame();
        break;
      case 458754:
        tutorialView = new SNSTutorialWebView(this, handler);
        tutorialView.initTutorial(handler, AppConfig.getInstance().getAppId(), "portrait",
            AppConfig.getInstance().getLoginUrl(), progressBar, getString(R.string.app_name));
        root.addView(tutorialView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        tutorialView.loadUrlAddData((String) msg.obj);
        break;
      case 458755:
        root.removeView(tutorialView);
        tutorialView = null;
        if (msg.obj != null) {
          menuView.loadUrlAddData((String) msg.obj);
        }
        break;
      case 524289:
        menuView.visibleAnimation();
        break;
      case 524290:
        Toast.makeText(this, (String) msg.obj, Toast.LENGTH_SHORT).show();
        break;
      default:
        break;
    }
  }
}
