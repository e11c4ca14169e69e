// Stand-in for Google Mobile Ads' AdRequest (no served version of the ads SDK has the API the
// app calls): a plain request with nothing in it.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
