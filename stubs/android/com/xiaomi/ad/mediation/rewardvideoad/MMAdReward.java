// Stand-in for the Xiaomi MiMo mediation SDK's granted reward (MMAdReward), which can't be had here: the reward
// name and count the load was configured with.
package com.xiaomi.ad.mediation.rewardvideoad;

public class MMAdReward {

    public final String rewardName;
    public final int rewardCount;

    MMAdReward(String rewardName, int rewardCount) {
        this.rewardName = rewardName;
        this.rewardCount = rewardCount;
    }
}
