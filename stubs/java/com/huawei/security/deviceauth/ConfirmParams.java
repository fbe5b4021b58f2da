// Stand-in for the phone's device authentication (HiChain) system service (not available off the phone): the app's answer to an incoming request
package com.huawei.security.deviceauth;

public class ConfirmParams {
    private int confirmation;
    private String pin;
    private int keyLength;

    public void setConfirmation(int confirmation) {
        this.confirmation = confirmation;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }
}
