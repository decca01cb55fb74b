// Stand-in for the Realex HPP SDK: implemented by the activity hosting the payment fragment; T is the
// type the consumer response is parsed into.
package com.realexpayments.hpp;

public interface HPPManagerListener<T> {
    void hppManagerCompletedWithResult(T result);

    void hppManagerFailedWithError(HPPError error);

    void hppManagerCancelled();
}
