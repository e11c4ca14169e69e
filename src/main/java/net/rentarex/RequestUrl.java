/*
 * Wraps a url string unchanged; toString returns exactly the string that was given.
 */
package net.rentarex;

/**
 * The url of a Request; its text is the url.
 */
public final class RequestUrl {

    private final String url;

    public RequestUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
