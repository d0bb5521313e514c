package com.ai.client.network;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Immutable-ish request descriptor built through Builder; callbacks, cacheKey, charset, statusCode
 * and retries can still change after build, and cancellation is tracked separately in an
 * AtomicBoolean.
 */
public class HttpRequest<T> {

    private boolean followRedirects = true;


    private String url;
    private String method;
    private String cacheKey;
    private String charset;
    private int retries;
    private int timeout;
    private InputStream inputStream;
    private boolean useCache;
    private Map<String, String> headers;
    private Map<String, String> params;
    int statusCode;
    private Object payload;
    private Stack<Callback> callbacks;
    private Object tag;
    private int bufferSize;
    private Class<T> responseType;

    private AtomicBoolean cancelled = new AtomicBoolean(false);



    public static class Builder<T> {

        private boolean followRedirects = true;


        /**
         * Method defaults to GET; responseType stays null unless set later.
         */
        public Builder() { this.method = "GET"; }
        public Builder(Class<T> responseType) { this.responseTypeClass = responseType; this.method = "GET"; }


        private int retries;
        private String url;
        private Object payload;
        private boolean useCache;

        private String method;
        private int statusCode;

        private Stack<Callback<T>> callbacks;

        private String cacheKey;
        private Object tag;
        private Class responseTypeClass;
        private HashMap<String, String> headers;
        private String charset;
        private HashMap<String, String> params;
        private int timeout;
        private int bufferSize;

        public Builder<T> setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        /**
         * Null callbacks are ignored; the stack is only created on the first real callback, so
         * getCallbacks may return null.
         */
        public Builder<T> addCallback(Callback<T> callback) {
            if (callback != null) {
                if (callbacks == null)
                    callbacks = new Stack<>();
                callbacks.push(callback);
            }
            return this;
        }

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

        /**
         * A repeated key replaces the earlier value instead of adding a second header.
         */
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

        public HttpRequest<T> build() {
            return new HttpRequest<T>(this);
        }

        public Builder<T> setStatusCode(int code) {
            this.statusCode = code;
            return this;
        }

        public Builder<T> setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder<T> setRetries(int retries) {
            this.retries = retries;
            // Negative retry counts are clamped to zero; there is no upper bound.
            if (this.retries < 0) this.retries = 0;
            return this;
        }

        public Builder<T> setCharset(String charset) {
            this.charset = charset;
            return this;
        }

        public Builder<T> setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }
    }

    public static <T> Builder<T> builder(Class<T> responseType){
        return new Builder<>(responseType);
    }


    /**
     * The request shares the builder's callback stack and header and param maps rather than
     * copying them, so later builder calls after build() still change this request.
     */
    private HttpRequest(Builder builder){
        this.tag = builder.tag;
        this.url = builder.url;
        this.callbacks = builder.callbacks;
        this.responseType = builder.responseTypeClass;
        this.method = builder.method;
        this.bufferSize = builder.bufferSize;
        this.cacheKey = builder.cacheKey;
        this.payload = builder.payload;
        this.headers = builder.headers;
        this.statusCode = builder.statusCode;
        this.charset = builder.charset;
        this.params = builder.params;
        this.useCache = builder.useCache;
        this.timeout = builder.timeout;
        this.retries = builder.retries;
        this.followRedirects = builder.followRedirects;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Stack.add appends to the top just like push, so callbacks added here are the next ones
     * pollCallback returns, ahead of those given to the builder.
     */
    public HttpRequest addCallback(Callback<T> callback) {
        if (callback != null) {
            if (callbacks == null)
                callbacks = new Stack<>();
            callbacks.add(callback);
        }
        return this;
    }

    public void setRetries(int retries) {
        this.retries = retries;
        // Same clamp as the builder: a negative count becomes zero.
        if(this.retries < 0){
            this.retries = 0;
        }
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public Class<T> getResponseType() {
        return responseType;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Pops the most recently added callback, so callbacks run in reverse order of registration
     * (last added first); returns null when none were added or all are consumed.
     */
    public Callback pollCallback() {
        return callbacks != null && !callbacks.empty() ? callbacks.pop() : null;
    }

    /**
     * Same last-in-first-out order as pollCallback but leaves the callback on the stack, so
     * repeated calls return the same one.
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

    /**
     * May be null when no header was added.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public Stack<Callback> getCallbacks() {
        return callbacks;
    }

    public String getCharset() {
        return charset;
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
     * Uses an AtomicBoolean so a cancel from another thread is seen by whichever thread runs the
     * request; cancellation cannot be undone.
     */
    public void cancel(){
        cancelled.set(true);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getRetries() {
        return retries;
    }

    public boolean isCancelled() {
        return cancelled !=null && cancelled.get();
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }
}
