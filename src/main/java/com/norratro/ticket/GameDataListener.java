/*
 * Asked for the Bundle handed to a game when it starts.
 */
package com.norratro.ticket;

import android.os.Bundle;

/**
 * ゲームに渡す起動データの問い合わせです。
 */
public interface GameDataListener {
  Bundle onGetGameData(String gameId);
}
