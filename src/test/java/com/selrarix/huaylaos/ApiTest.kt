/*
 * Robolectric tests of the data calls. Unknown ids must give nothing: null from the two lottery
 * fetches, and a news item whose title is null. The suggested-app list must keep its order and
 * switch to Thai names when the default locale is Thai.
 */
package com.selrarix.huaylaos

import lotto.net.AppRepository
import lotto.net.LottoApi
import lotto.net.NewsApi
import lotto.net.TorteToApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ApiTest {

    @Test
    fun unknownIdsGiveNothing() {
        assertNull(TorteToApi.fetchById("999"))
        assertNull(LottoApi.fetchById("999"))
        // The news fetch still returns an item for an unknown id; only its fields are empty.
        assertNull(NewsApi.fetchNewsById("999").newsTitle)
    }

    @Test
    fun appsShownOnLaoWithThaiNamesForAThaiLocale() {
        val locale = Locale.getDefault()
        try {
            assertEquals(listOf("Lucky Numbers", "Lao Lotto Check", "Dream Book"), AppRepository.fetchApps().map { it.name })
            Locale.setDefault(Locale("th", "TH"))
            assertEquals(listOf("เลขนำโชค", "ตรวจหวยลาว", "ตำราทำนายฝัน"), AppRepository.fetchApps().map { it.name })
        } finally {
            // The default locale is JVM-wide, so it is put back even when an assertion fails, to
            // keep it out of later tests.
            Locale.setDefault(locale)
        }
    }
}
