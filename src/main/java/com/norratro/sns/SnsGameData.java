/*
 * Each call returns a new Bundle whose only entry is serviceApp set to "SNS".
 */
package com.norratro.sns;

import android.os.Bundle;

import com.norratro.ticket.GameDataListener;

/**
 * SNSのページから起動するゲームに渡す起動データです。
 */
public final class SnsGameData implements GameDataListener {
  public Bundle onGetGameData(String gameId) {
    Bundle data = new Bundle();
    data.putString("serviceApp", "SNS");
    return data;
  }
}
