// Stand-in for the GarleNo SDK network client's callback type (ad service, not rebuilt here):
// what HttpRequest keeps; RequestCallback is the one the client calls.
package com.ai.client.network;

public interface Callback<T> {
}
