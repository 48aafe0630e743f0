package com.inmobi.ads;

/**
 * Stand-in for the InMobi SDK's ad request status, which a failed load hands to its listener.
 */
public class InMobiAdRequestStatus {
}
