// Stand-in for the GarleNo SDK's network client (ad service, not rebuilt here): runs HttpRequests
// with HttpURLConnection and Gson off the main thread, retries failures, and answers the callbacks
// on the main looper.
package com.ai.client.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkManager {
	private static NetworkManager instance;

	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Gson gson = new Gson();

	public static synchronized NetworkManager getInstance() {
		if (instance == null) {
			instance = new NetworkManager();
		}
		return instance;
	}

	public static synchronized void release() {
		if (instance != null) {
			instance.executor.shutdown();
			instance = null;
		}
	}

	public void execute(final HttpRequest request) {
		if (executor.isShutdown()) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				perform(request);
			}
		});
	}

	/**
	 * The address is the base URL followed by the url, when there is one. A failure is retried while
	 * the request's retry count is above 0, its retry delay in ms apart.
	 */
	@SuppressWarnings("unchecked")
	private void perform(final HttpRequest request) {
		if (request.isCancelled()) {
			return;
		}

		int status = 0;
		String message = null;
		Object body = null;
		try {
			String address = request.getUrl() == null ? request.getBaseUrl() : request.getBaseUrl() + request.getUrl();
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setRequestMethod(request.getMethod());
			connection.setInstanceFollowRedirects(request.isFollowRedirects());
			connection.setConnectTimeout(request.getTimeout());
			connection.setReadTimeout(request.getTimeout());
			if (request.getHeaders() != null) {
				for (Map.Entry<String, String> header : ((Map<String, String>) request.getHeaders()).entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (request.getPayload() != null) {
				connection.setDoOutput(true);
				OutputStream output = connection.getOutputStream();
				output.write(gson.toJson(request.getPayload()).getBytes("UTF-8"));
				output.close();
			}

			status = connection.getResponseCode();
			message = connection.getResponseMessage();
			String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			body = request.getResponseType() != null ? gson.fromJson(text, request.getResponseType()) : text;
		} catch (Exception e) {
			message = e.toString();
		}

		final boolean success = status > 0 && status < 400 && (body != null || request.getResponseType() == null);
		if (!success && request.getRetryCount() > 0) {
			request.setRetryCount(request.getRetryCount() - 1);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					execute(request);
				}
			}, request.getRetryDelay());
			return;
		}

		final Response response = new Response(request, body);
		final RequestError error = new RequestError(request, status, message);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (request.isCancelled()) {
					return;
				}
				// Every callback is taken before any runs, so one that sends the request again
				// gets its own answer later.
				List<Callback> callbacks = new ArrayList<>();
				for (Callback callback = request.pollCallback(); callback != null; callback = request.pollCallback()) {
					callbacks.add(callback);
				}
				for (Callback callback : callbacks) {
					if (success) {
						((RequestCallback) callback).onResponse(response);
					} else {
						((RequestCallback) callback).onRequestError(error);
					}
				}
			}
		});
	}

	private static String read(InputStream input) throws java.io.IOException {
		if (input == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int count;
		while ((count = input.read(buffer)) != -1) {
			output.write(buffer, 0, count);
		}
		input.close();
		return output.toString("UTF-8");
	}
}
