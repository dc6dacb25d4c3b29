package com.calvoria.ij.h;

import android.view.ViewGroup;

/**
 * Events of native custom ads; onClose gives the index of the closed ad and its view.
 */
public interface ADNativeCustomListener {
    void onSuccess();

    void onError(ADError error);

    /**
     * The index and view tell the host which of the loaded cards closed.
     */
    void onClose(int index, ViewGroup view);
}
