// Stand-in for the Xiaomi game centre SDK's init listener (com.xiaomi.gamecenter.sdk.OnInitProcessListener).
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {
    void onMiSplashEnd();

    void finishInitProcess(List<String> loginMethod, int gameConfig);
}
