package com.calvoria.ij.h;

/**
 * Events of a rewarded video; onReward is the moment to grant the reward.
 */
public interface ADRewardListener {
    void onSuccess();

    void onError(ADError error);

    /**
     * The reward belongs here; onSuccess and onClose carry none.
     */
    void onReward();

    void onClose();
}
