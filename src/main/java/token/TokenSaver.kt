/*
 * Writes the token under key "token" in the Olotto preferences file, replacing any earlier value;
 * apply() commits asynchronously.
 */
package token

import android.content.Context

/** Keeps the push token in the app's SharedPreferences. */
class TokenSaver(private val context: Context, private val token: String) {
    fun save() {
        context.getSharedPreferences("Olotto", Context.MODE_PRIVATE).edit().putString("token", token).apply()
    }
}
