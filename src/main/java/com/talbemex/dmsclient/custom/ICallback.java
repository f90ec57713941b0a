package com.talbemex.dmsclient.custom;

/**
 * Receives the outcome of an asynchronous step, such as a resolve.
 */
public interface ICallback {

    void call(Object o);
}
