// Stand-in for the GarleNo SDK network client's request callback (ad service, not rebuilt here).
package com.ai.client.network;

public interface RequestCallback<T> extends Callback<T> {
	boolean onRequestError(RequestError error);

	boolean onResponse(Response<T> response);
}
