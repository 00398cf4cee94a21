/*
 * Defines the three outcomes a web service call reports. TrackingController wraps one of these so
 * it can clear its queue before passing success on.
 */
package com.prirovan.connector.sdk.remoting;

/**
 * Receives the outcome of one web service call: a 2xx answer with its parsed body, a failure
 * (a WebServiceException for an error status, or the transport's exception), or a cancel.
 *
 * @param <T> the type the body is parsed into
 */
public interface WebServiceCallback<T> {

    void onSuccess(ApiResponseStatus status, T body);

    void onFailure(Exception e);

    void onCancel();
}
