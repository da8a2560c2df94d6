/*
 * Implementations decide the body's encoding and content type through the HttpEntity they build.
 */
package com.elrotec.android.net;

import org.apache.http.HttpEntity;

/**
 * Request data that NetworkThread posts as the request body.
 */
public interface ReqData {

	HttpEntity getHttpEntity();
}
