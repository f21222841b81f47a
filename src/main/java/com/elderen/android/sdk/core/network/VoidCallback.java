package com.elderen.android.sdk.core.network;

/**
 * Very simple result callback
 */
public interface VoidCallback {

  /**
   * Signals completion that carries no result value.
   */
  void onSuccess();

  void onError(Throwable throwable);
}
