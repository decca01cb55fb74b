// Stand-in for the Realex HPP SDK: the error handed to HPPManagerListener.hppManagerFailedWithError.
package com.realexpayments.hpp;

public class HPPError extends Exception {
    public HPPError(String message, Throwable cause) {
        super(message, cause);
    }
}
