package com.norratro.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galsanix.vividruntime.launcher.RoDownloader;
import com.galsanix.vividruntime.launcher.RuntimeActivity;
import com.norratro.core.AppConfig;
import com.norratro.core.StoragePaths;
import com.norratro.utils.android.Logger2;

import java.io.File;
import java.net.URL;

/**
 * チケット画面の処理(バージョン確認、ゲームデータのダウンロードと削除)です。
 */
public class TicketController {
  private final Activity activity;
  private LoadUrlListener loadUrlListener;
  private GameDataListener gameDataListener;
  private TicketListener ticketListener;
  private RoDownloader downloader;

  public TicketController(Activity activity) {
    this.activity = activity;
  }

  public void setListeners(LoadUrlListener loadUrlListener, GameDataListener gameDataListener) {
    this.loadUrlListener = loadUrlListener;
    this.gameDataListener = gameDataListener;
  }

  public void setTicketListener(TicketListener ticketListener) {
    this.ticketListener = ticketListener;
  }

  /** Asks the server for the current versions off the main thread; the checker shows its dialogs. */
  public void checkVersion() {
    new Thread(new Runnable() {
      public void run() {
        new UpdateChecker().checkForUpdate(activity);
      }
    }).start();
  }

  /** While a download runs, showing the menu shows the download page instead. */
  public void setMenuVisible(boolean visible) {
    if (visible && isDownloading()) {
      loadUrlListener.onLoadUrl(2);
    }
  }

  public boolean isGameRunning() {
    return RuntimeActivity.isRunning();
  }

  /** The game screen's intent: the game data file, the data the game gets and, for a trial, its length. */
  Intent gameIntent() {
    Intent intent = new Intent(activity, RuntimeActivity.class);
    String path = downloader != null ? downloader.getFilePath() : null;
    File[] files = gameFiles();
    if (path == null && files != null && files.length > 0) {
      path = files[0].getPath();
    }
    intent.putExtra("rpk_path", path);
    intent.putExtra("game_data", gameDataListener.onGetGameData(AppConfig.getInstance().getAppId()));
    if (gameDataPreferences().getBoolean("trial", false)) {
      intent.putExtra("trial_seconds", Integer.parseInt(AppConfig.get("ticket.trial_seconds")));
    }
    return intent;
  }

  /** Where the kind of game data on disk (trial or full) is kept. */
  private SharedPreferences gameDataPreferences() {
    return activity.getSharedPreferences("game_data", Context.MODE_PRIVATE);
  }

  /** The game screen ended because the trial's time ran out. */
  void expireTrial() {
    ticketListener.onTicketFeedExpired();
  }

  private File[] gameFiles() {
    final String suffix = AppConfig.getInstance().getAppId() + ".rpk";
    return new File(StoragePaths.baseDir).listFiles(new java.io.FileFilter() {
      public boolean accept(File file) {
        return file.getName().endsWith(suffix);
      }
    });
  }

  public boolean isDownloading() {
    RoDownloader task = downloader;
    return task != null && (task.getStatus() == 0 || task.getStatus() == 1);
  }

  public void startDownload() {
    download("install");
  }

  public void retryTrial() {
    download("trial");
  }

  /** Asks the RO server again for the downloaded game's rights. */
  public void verifyGame() {
    download("roupdate");
  }

  /** Deletes the downloaded game data and shows the menu again. */
  public void triggerDeleteGame() {
    File[] files = gameFiles();
    if (files != null) {
      for (File file : files) {
        file.delete();
      }
    }
    gameDataPreferences().edit().remove("trial").commit();
    loadUrlListener.onLoadUrl(1);
  }

  private void download(final String requestType) {
    if (isDownloading()) {
      return;
    }
    try {
      final RoDownloader task = new RoDownloader(activity, new URL(AppConfig.get("ticket.ro_url")),
          AppConfig.getInstance().getAppId(), AppConfig.get("ticket.build_num"), activity.getPackageName(),
          AppConfig.get("ticket.sdk_version"), AppConfig.get("ticket.encrypt_key"), requestType);
      downloader = task;
      if (requestType.equals("trial")) {
        gameDataPreferences().edit().putBoolean("trial", true).commit();
      }
      ticketListener.onTicketFeedStart();
      task.start();
      new Thread(new Runnable() {
        public void run() {
          follow(task, requestType);
        }
      }).start();
    } catch (Exception e) {
      Logger2.error("startDownload error", e);
    }
  }

  /** Follows the download: a failure that may be retried starts it again, resuming. */
  private void follow(RoDownloader task, String requestType) {
    while (true) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        return;
      }
      switch (task.getStatus()) {
        case 1:
          task.start();
          break;
        case 2:
          gameDataPreferences().edit().putBoolean("trial", requestType.equals("trial")).commit();
          ticketListener.onTicketFeedEnd();
          loadUrlListener.onLoadUrl(0);
          return;
        case 3:
          loadUrlListener.onLoadUrl(3);
          return;
        case 4:
          ticketListener.onTicketFeedError(task.getErrorCode(), "download error " + task.getErrorCode());
          loadUrlListener.onLoadUrl(2);
          return;
        case 13:
          return;
        default:
          break;
      }
    }
  }
}
