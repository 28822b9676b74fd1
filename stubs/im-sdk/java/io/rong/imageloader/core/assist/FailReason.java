// Stand-in for the IM SDK's bundled image loader: why a load failed, from Universal Image Loader's reason.
package io.rong.imageloader.core.assist;

public class FailReason {
    private final com.nostra13.universalimageloader.core.assist.FailReason reason;

    public FailReason(com.nostra13.universalimageloader.core.assist.FailReason reason) {
        this.reason = reason;
    }

    /** IO_ERROR, DECODING_ERROR, NETWORK_DENIED, OUT_OF_MEMORY, UNKNOWN. */
    public com.nostra13.universalimageloader.core.assist.FailReason.FailType getType() {
        return reason.getType();
    }

    public Throwable getCause() {
        return reason.getCause();
    }
}
