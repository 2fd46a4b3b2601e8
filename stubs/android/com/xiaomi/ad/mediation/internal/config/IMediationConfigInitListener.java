// Stand-in for the Xiaomi MiMo mediation SDK's init callback (IMediationConfigInitListener), which can't be had here.
package com.xiaomi.ad.mediation.internal.config;

public interface IMediationConfigInitListener {
    void onSuccess();

    void onFailed(int errorCode);
}
