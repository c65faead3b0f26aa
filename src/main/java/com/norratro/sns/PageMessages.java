package com.norratro.sns;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.galsanix.vividruntime.launcher.APKOverspreadReceiver;
import com.norratro.ticket.GameLauncher;

/**
 * ジャケットのページがビューの Handler で画面に頼むこと(JacketView.JI とそのコマンドのメッセージコード)のうち、
 * SNSメニュー画面とアプリ内Webゲームの画面が同じに行うものです。
 */
public final class PageMessages implements Handler.Callback {
  private final Activity activity;
  private final GameLauncher launcher;
  private final JacketView view;
  /** The launch parameters the pages set for the next launch (normal and trial). */
  private String launchParameter;
  private String trialLaunchParameter;

  public PageMessages(Activity activity, GameLauncher launcher, JacketView view) {
    this.activity = activity;
    this.launcher = launcher;
    this.view = view;
  }

  /** The launch parameters set by the pages (normal, then trial), as the launcher's arguments. */
  private String[] launchArguments() {
    String parameters = launchParameter == null ? trialLaunchParameter
        : trialLaunchParameter == null ? launchParameter : launchParameter + "&" + trialLaunchParameter;
    return parameters == null ? null : parameters.split("&");
  }

  /** False for a code that is not one of these. */
  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case 2:
        launcher.launchGame((String) msg.obj, launchArguments());
        return true;
      case 3:
        launcher.launchDirectMarket((String) msg.obj, null);
        return true;
      case 6:
        activity.finish();
        return true;
      case 327684:
        launchParameter = (String) msg.obj;
        return true;
      case 327687:
        trialLaunchParameter = (String) msg.obj;
        return true;
      case 327685:
        APKOverspreadReceiver.startGame(activity, ((String[]) msg.obj)[0]);
        return true;
      case 524289:
        view.visibleAnimation();
        return true;
      case 524290:
        Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
        return true;
      default:
        return false;
    }
  }
}
