/*
 * Checks HttpRequest's callback stack and its retry-delay clamp. The builder drops a null
 * callback. Callbacks added before or after build pop newest first, peek leaves the top in place,
 * and an empty stack polls null. A negative delay, whether from the builder or the setter, reads
 * back as 0.
 */
package com.ai.client.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class HttpRequestTest {
	@Test
	public void callbacksPopLastInFirstOutAndNegativeRetryDelaysBecomeZero() {
		Callback<String> first = new Callback<String>() {};
		Callback<String> second = new Callback<String>() {};
		Callback<String> added = new Callback<String>() {};
		HttpRequest<String> request = HttpRequest.builder(String.class).addCallback(first).addCallback(null).addCallback(second).setRetryDelay(-5).build();
		assertEquals(0, request.getRetryDelay());
		request.addCallback(added);
		assertSame(added, request.peekCallback());
		assertSame(added, request.pollCallback());
		assertSame(second, request.pollCallback());
		assertSame(first, request.pollCallback());
		assertNull(request.pollCallback());
		request.setRetryDelay(-1);
		assertEquals(0, request.getRetryDelay());
	}
}
