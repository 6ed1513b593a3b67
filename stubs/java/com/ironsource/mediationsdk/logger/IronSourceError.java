// Stand-in for the ironSource SDK (com.ironsource.mediationsdk.logger.IronSourceError), written for this
// project: the no-fill error every load reports.
package com.ironsource.mediationsdk.logger;

/**
 * Lacks the SDK's getErrorCode and getErrorMessage accessors.
 */
public class IronSourceError {
    public static final IronSourceError NO_FILL = new IronSourceError(509, "No ads to show");

    private final int errorCode;
    private final String errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "errorCode:" + errorCode + ", errorMessage:" + errorMessage;
    }
}
