/*
 * Holds an HTTP request's URL and headers, and is built only through its nested Builder. setUrl
 * must be called before build, or build throws IllegalStateException. Headers collect in an
 * HttpHeaders.Builder through addHeader and are turned into HttpHeaders once, when the Request is
 * constructed.
 */
package net.rentarex;

import http.HttpHeaders;

/**
 * This class represents an HTTP request.
 */
public final class Request {

    private final RequestUrl url;
    private final HttpHeaders headers;

    private Request(Builder builder) {
        this.url = builder.url;
        // Headers added to the builder after this call are not part of this Request's headers
        // field.
        this.headers = builder.headersBuilder.build();
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public RequestUrl getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // Headers are left out of this text.
        return "Request{"
                + "url=" + url + '}';
    }


    /**
     * The Builder to build a Request
     */
    public static class Builder {

        private RequestUrl url;
        /**
         * Each addHeader call goes to this builder, so repeated names are handled by
         * HttpHeaders.Builder.add.
         */
        private HttpHeaders.Builder headersBuilder = new HttpHeaders.Builder();

        public Builder() {
        }

        /**
         * Creates Request with set url
         */
        public Request build() {
            // Example: new Builder().addHeader("a", "b").build() throws because setUrl was never
            // called.
            if (url == null) throw new IllegalStateException("url == null");
            return new Request(this);
        }

        /**
         * Sets url for the Request
         */
        public Builder setUrl(RequestUrl url) {
            // A null URL is rejected here, so the check in build only catches a URL that was never
            // set.
            if (url == null) throw new IllegalArgumentException("url == null");
            this.url = url;
            return this;
        }

        /**
         * Sets Header for the Request
         */
        public Builder addHeader(String name, String value) {
            headersBuilder.add(name, value);
            return this;
        }
    }
}
