// Stand-in for the GarleNo SDK network client's error (ad service, not rebuilt here): the request,
// its HTTP status (0 when no answer came) and a message.
package com.ai.client.network;

public class RequestError {
	private final HttpRequest request;
	private final int statusCode;
	private final String error;

	public RequestError(HttpRequest request, int statusCode, String error) {
		this.request = request;
		this.statusCode = statusCode;
		this.error = error;
	}

	public HttpRequest getRequest() {
		return request;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getError() {
		return error;
	}
}
