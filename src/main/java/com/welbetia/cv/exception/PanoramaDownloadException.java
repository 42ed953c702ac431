package com.welbetia.cv.exception;

/**
 * Why a panorama could not be made. ModuleUpdater maps reason.ordinal(), so keep the order.
 */
public class PanoramaDownloadException extends Exception {

    public enum Reason {
        TIMEOUT,
        SERVER_ERROR,
        DATA_UNAVAILABLE,
        NETWORK_REQUIRED
    }

    public final Reason reason;

    public PanoramaDownloadException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public PanoramaDownloadException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }
}
