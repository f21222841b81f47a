/*
 * Base for the last step of a pipeline. It keeps a value of type V, and subclasses present that
 * value as a number of entries, each read back as a string by index. The stored value reaches
 * subclasses through the protected toResult field, and release is where a subclass frees anything
 * it holds.
 */
package com.elderen.android.sdk.shared.adapters.result;

public abstract class OrmResultStatement<V> {
    /**
     * Null until result is first called, and replaced by each later call.
     */
    protected V toResult;

    /*----------------------------------------------------------------------------------------------
                                                                 result
    ----------------------------------------------------------------------------------------------*/
    public void result(V toResult) throws Exception {
        this.toResult = toResult;
    }

    /*----------------------------------------------------------------------------------------------
                                                                 getResultCount
    ----------------------------------------------------------------------------------------------*/
    public abstract int getResultCount();

    /*----------------------------------------------------------------------------------------------
                                                                 getResult
    ----------------------------------------------------------------------------------------------*/
    public abstract String getResult(int index) throws Exception;

    /*----------------------------------------------------------------------------------------------
                                                                 release
    ----------------------------------------------------------------------------------------------*/
    public abstract void release();
}
