// Stand-in for the AppLovin MAX SDK (com.applovin.mediation.MaxError), written for this project: the no-fill
// error every load reports.
package com.applovin.mediation;

/**
 * No getCode or getMessage, unlike the SDK's MaxError.
 */
public class MaxError {
    public static final MaxError NO_FILL = new MaxError(204, "No Fill");

    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "MaxError{code=" + code + ", message=" + message + "}";
    }
}
