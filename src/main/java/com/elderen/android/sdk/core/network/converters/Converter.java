/*
 * Base for two-way mapping between a model type T and a serialized form K, keeping both class
 * tokens and an optional helper. Subclasses must implement deserialize; the default serialize only
 * produces an empty K instance for subclasses to fill.
 */
package com.elderen.android.sdk.core.network.converters;

import com.elderen.android.sdk.shared.context.ClientHelper;

import java.lang.ref.WeakReference;

/**
 * Maps simple java object > json object
 *
 */
public abstract class Converter<T, K> {

  /**
   * Held weakly, so the helper can be collected while the converter lives; getClientHelper then
   * yields null, as it does when the constructor got null.
   */
  private WeakReference<ClientHelper> clientHelper = null;

  private Class<T> classToDeserialize;
  private Class<K> classToSerialize;

  public Converter(ClientHelper clientHelper, Class<T> classToDeserialize, Class<K> classToSerialize) {
    if (clientHelper != null) this.clientHelper = new WeakReference<>(clientHelper);
    this.classToDeserialize = classToDeserialize;
    this.classToSerialize = classToSerialize;
  }

  public Class<K> getClassToSerialize() {
    return classToSerialize;
  }

  public Class<T> getClassToDeserialize() {
    return classToDeserialize;
  }

  protected ClientHelper getClientHelper() {
    return clientHelper != null ? clientHelper.get() : null;
  }

  protected <P> P createObject(Class<P> classToCreate) {
    try {
      // Requires an accessible no-argument constructor; any failure is printed and null is
      // returned instead of thrown.
      return classToCreate.newInstance();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public K serialize(T model) {
    // The model is ignored here: the result is a fresh empty K, such as an empty JsonObject, that
    // subclasses populate.
    return createObject(classToSerialize);
  }

  public abstract T deserialize(K data);
}
