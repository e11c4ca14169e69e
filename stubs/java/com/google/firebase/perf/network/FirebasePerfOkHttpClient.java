// Stand-in for Firebase Performance's FirebasePerfOkHttpClient (its only served version can't be
// linked here): executes the call, with no performance trace.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {

    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
