package com.inmobi.ads;

/**
 * Stand-in for the InMobi SDK's ad request status: why a load failed.
 */
public class InMobiAdRequestStatus {

    private final String message;

    public InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
