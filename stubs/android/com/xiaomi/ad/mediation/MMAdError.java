// Stand-in for the Xiaomi MiMo mediation SDK's error (MMAdError), which can't be had here: a code and its text.
package com.xiaomi.ad.mediation;

public class MMAdError {

    public int errorCode;
    public String errorMessage;

    public MMAdError(int errorCode) {
        this.errorCode = errorCode;
        this.errorMessage = "MiMo ad error " + errorCode;
    }
}
