package com.calvoria.ij.h;

/**
 * Events of a splash ad; onTick gives the milliseconds left, onDismissed ends the splash.
 */
public interface ADSplashListener {
    void onSuccess();

    void onError(ADError error);

    void onClicked();

    void onDismissed();

    /**
     * Milliseconds left, e.g. 3000 with three seconds to go.
     */
    void onTick(long millisUntilFinished);
}
