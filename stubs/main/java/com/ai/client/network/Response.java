// Stand-in for the GarleNo SDK network client's response (ad service, not rebuilt here): the
// request and its body, mapped to the request's response type when it has one.
package com.ai.client.network;

public class Response<T> {
	private final HttpRequest<T> request;
	private final T body;

	public Response(HttpRequest<T> request, T body) {
		this.request = request;
		this.body = body;
	}

	public HttpRequest<T> getRequest() {
		return request;
	}

	public T getBody() {
		return body;
	}
}
