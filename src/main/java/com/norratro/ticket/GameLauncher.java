package com.norratro.ticket;

import android.content.Context;

public interface GameLauncher {
  public void launch();

  /**
   * バージョン文字列を取得する
   */
  public String getVersionName(Context context);

  public void openMenu(boolean finish);

  /**
   * ゲームを起動する。
   *
   * @param packageName ゲームのパッケージ名
   * @param arguments 起動時のパラメータ
   */
  public void launchGame(String packageName, String[] arguments);

  /**
   * runtimeを使用して、ゲームを起動する
   *
   * @param packageName ゲームのパッケージ名
   * @param arguments 起動時のパラメータ
   */
  public void launchDirectRuntime(String packageName, String[] arguments);

  /**
   * Marketからゲームをダウンロードする
   *
   * @param packageName ゲームのパッケージ名
   * @param arguments 起動時のパラメータ
   */
  public void launchDirectMarket(String packageName, String[] arguments);
}
