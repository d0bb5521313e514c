/*
 * Describes one HTTP request as a value object that a fluent Builder fills in and a private
 * constructor copies field by field. Callbacks sit on a Stack, so the one added last is handed out
 * first by pollCallback and peekCallback. Cancellation is a flag in an AtomicBoolean that cancel
 * sets and isCancelled reads, so another thread can flip it without locking. A new builder starts
 * with method GET and followRedirects true.
 */
package com.ai.client.network;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Immutable-ish request descriptor built through Builder; callbacks, cacheKey, baseUrl, retryCount
 * and retryDelay can still change after build, and cancellation is tracked separately in an
 * AtomicBoolean.
 */
public class HttpRequest<T> {

    private boolean followRedirects = true;


    private String url;
    private String method;
    private String cacheKey;
    private String baseUrl;
    private int retryDelay;
    private int timeout;
    private InputStream inputStream;
    private boolean useCache;
    private Map<String, String> headers;
    private Map<String, String> params;
    /**
     * Package-private, unlike the other fields, so code in this package can read or change it
     * directly as well as through setRetryCount.
     */
    int retryCount;
    private Object payload;
    private Stack<Callback> callbacks;
    private Object tag;
    private int requestType;
    private Class<T> responseType;

    /**
     * Starts false; only cancel writes it, and only to true, so once cancelled a request stays
     * cancelled.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);



    public static class Builder<T> {

        private boolean followRedirects = true;


        /**
         * With this constructor responseTypeClass stays null unless setResponseType is called.
         */
        public Builder() { this.method = "GET"; }
        public Builder(Class<T> responseType) { this.responseTypeClass = responseType; this.method = "GET"; }


        private int retryDelay;
        private String url;
        private Object payload;
        private boolean useCache;

        private String method;
        private int retryCount;

        private Stack<Callback<T>> callbacks;

        private String cacheKey;
        private Object tag;
        private Class responseTypeClass;
        private HashMap<String, String> headers;
        private String baseUrl;
        private HashMap<String, String> params;
        private int timeout;
        private int requestType;

        public Builder<T> setRequestType(int requestType) {
            this.requestType = requestType;
            return this;
        }

        /**
         * Null callbacks are ignored and the stack is created on first use, so callbacks stays
         * null if none is ever added.
         */
        public Builder<T> addCallback(Callback<T> callback) {
            if (callback != null) {
                if (callbacks == null)
                    callbacks = new Stack<>();
                callbacks.push(callback);
            }
            return this;
        }

        /**
         * Accepts any class, not only Class<T>; it is stored as given and returned later by
         * getResponseType.
         */
        public Builder<T> setResponseType(Class<? extends Object> type){
            this.responseTypeClass = type;
            return this;
        }

        public Builder<T> setPayload(Object payload) {
            this.payload = payload;
            return this;
        }

        public Builder<T> setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder<T> addHeader(String key, String val){
            if(headers == null){
                headers = new HashMap<>();
            }
            headers.put(key, val);
            return this;
        }

        public Builder<T> setFollowRedirects(boolean follow) {
            this.followRedirects = follow;
            return this;
        }

        /**
         * The constructor copies references, so the headers map and callback stack are shared with
         * this builder: adding a header or callback to the same builder after build also changes
         * the built request.
         */
        public HttpRequest<T> build() {
            return new HttpRequest<T>(this);
        }

        public Builder<T> setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder<T> setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder<T> setRetryDelay(int retryDelay) {
            this.retryDelay = retryDelay;
            // Negative delays are clamped to zero; there is no upper bound.
            if (this.retryDelay < 0) this.retryDelay = 0;
            return this;
        }

        public Builder<T> setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder<T> setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }
    }

    /**
     * Static entry point that fixes T from the class argument and starts with method GET.
     */
    public static <T> Builder<T> builder(Class<T> responseType){
        return new Builder<>(responseType);
    }


    /**
     * Takes a raw Builder, so the responseTypeClass copy below is unchecked against T.
     */
    private HttpRequest(Builder builder){
        this.tag = builder.tag;
        this.url = builder.url;
        this.callbacks = builder.callbacks;
        this.responseType = builder.responseTypeClass;
        this.method = builder.method;
        this.requestType = builder.requestType;
        this.cacheKey = builder.cacheKey;
        this.payload = builder.payload;
        this.headers = builder.headers;
        this.retryCount = builder.retryCount;
        this.baseUrl = builder.baseUrl;
        this.params = builder.params;
        this.useCache = builder.useCache;
        this.timeout = builder.timeout;
        this.retryDelay = builder.retryDelay;
        this.followRedirects = builder.followRedirects;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Stack.add puts the callback on top just as push does in the builder, so callbacks added here
     * are polled before any added earlier.
     */
    public HttpRequest addCallback(Callback<T> callback) {
        if (callback != null) {
            if (callbacks == null)
                callbacks = new Stack<>();
            callbacks.add(callback);
        }
        return this;
    }

    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
        // Same clamp as the builder: a negative delay becomes zero.
        if(this.retryDelay < 0){
            this.retryDelay = 0;
        }
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Class<T> getResponseType() {
        return responseType;
    }

    public int getRequestType() {
        return requestType;
    }

    /**
     * Removes and returns the top callback, or null when there are none. Example: after adding A
     * then B, successive calls give B, then A, then null.
     */
    public Callback pollCallback() {
        return callbacks != null && !callbacks.empty() ? callbacks.pop() : null;
    }

    /**
     * Same choice as pollCallback but leaves the callback on the stack, so repeated calls return
     * the same one.
     */
    public Callback peekCallback() {
        return callbacks != null && !callbacks.empty() ? callbacks.peek() : null;
    }

    public Object getPayload() {
        return payload;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Returns the live stack, not a copy, so changes made through it affect later poll and peek
     * calls.
     */
    public Stack<Callback> getCallbacks() {
        return callbacks;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Only sets the flag; the request itself is not stopped here, so code that runs it must check
     * isCancelled.
     */
    public void cancel(){
        cancelled.set(true);
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public boolean isCancelled() {
        // True only after cancel has been called on this instance.
        return cancelled !=null && cancelled.get();
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }
}
