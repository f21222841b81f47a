/*
 * Typed repository whose contract is a RestContract and whose adapter is exposed as a RestAdapter,
 * giving subclasses the adapter's OkHttpClient and the platform's application context.
 */
package com.elderen.android.sdk.core.network;

import android.content.Context;

import com.elderen.android.sdk.ElderenPlatform;

import okhttp3.OkHttpClient;

/**
 * Public and public-private repository
 *
 * @see com.elderen.android.sdk.core.network.Repository
 */
public class RestRepository<T> extends Repository<T> {

  public RestRepository(String name) {
    super(name);
  }

  public RestRepository(String name, Class<T> entityClass) {
    super(name, entityClass);
  }

  @Override
  public RestContract createContract() {
    return new RestContract();
  }

  public RestAdapter getRestAdapter() {
    // The cast throws ClassCastException if the attached adapter is not a RestAdapter; a null
    // adapter passes through as null.
    return (RestAdapter) getAdapter();
  }

  protected OkHttpClient getRestAdapterClient() {
    RestAdapter adapter = getRestAdapter();
    // Yields null when no adapter is attached, so callers must check before issuing requests.
    return adapter != null ? adapter.getClient() : null;
  }

  protected Context getApplicationContext() {
    return ElderenPlatform.instance().getContext();
  }
}
