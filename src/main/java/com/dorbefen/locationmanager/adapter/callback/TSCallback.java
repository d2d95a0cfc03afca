package com.dorbefen.locationmanager.adapter.callback;

/** Receives whether an operation succeeded. */
public interface TSCallback {
    void onSuccess();

    void onFailure(String error);
}
