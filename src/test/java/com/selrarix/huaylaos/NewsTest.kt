/*
 * Robolectric tests of the Lao and Thai news lists and of the NewsActivity detail screen. Lists
 * load 8 rows per page, and scrolling to the last row asks for the next page. A page shorter than
 * 8 rows ends the paging. Tapping a row starts NewsActivity with news_id and type extras, which
 * the detail tests pass directly, then read back from the toolbar, title, date and the html loaded
 * into the WebView.
 */
package com.selrarix.huaylaos

import android.content.Intent
import android.webkit.WebView
import android.widget.ListView
import app.torteto.LaoNewsFragment
import app.torteto.ThaiNewsFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewsTest {

    /**
     * Both news sections use the same list_news id, so this helper serves either one.
     */
    private fun newsList(main: MainActivity): ListView = main.findViewById(R.id.list_news)

    private fun scrollToEnd(list: ListView) {
        // Selecting the last row is what asks the section for its next page.
        list.setSelection(list.count - 1)
        // Device.runUntil is called with a condition that is already true, only for the pending
        // work it lets run before returning.
        Device.runUntil { true }
    }

    private fun tap(main: MainActivity, position: Int): Intent {
        val list = newsList(main)
        // getView builds a fresh row for the click. The helper returns the intent that the click
        // started.
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun laoNewsPagesOnAndOpensAnItem() {
        val main = Device.mainScreen()
        Device.section<LaoNewsFragment>(main, R.id.nav_laonews)
        assertEquals(main.getString(R.string.menu2), main.supportActionBar!!.title)
        val list = newsList(main)
        Device.runUntil { list.count == 8 }
        scrollToEnd(list)
        // The second page adds 8 more rows. Position 9 sits on it and must carry id "10" with type
        // "lao".
        Device.runUntil { list.count == 16 }
        val intent = tap(main, 9)
        assertEquals(NewsActivity::class.java.name, intent.component!!.className)
        assertEquals("10", intent.getStringExtra("news_id"))
        assertEquals("lao", intent.getStringExtra("type"))
    }

    @Test
    fun thaiNewsListsTheThaiItems() {
        val main = Device.mainScreen()
        Device.section<ThaiNewsFragment>(main, R.id.nav_thainews)
        assertEquals(main.getString(R.string.menu6), main.supportActionBar!!.title)
        Device.runUntil { newsList(main).count == 8 }
        val intent = tap(main, 0)
        assertEquals("101", intent.getStringExtra("news_id"))
        assertEquals("thai", intent.getStringExtra("type"))
    }

    @Test
    fun pagingStopsAfterAShortPage() {
        val main = Device.mainScreen()
        Device.section<ThaiNewsFragment>(main, R.id.nav_thainews)
        val list = newsList(main)
        // Pages of 8, 8 and 6 rows: the third page is short, so total 22 must be the end.
        for (count in listOf(8, 16, 22)) {
            Device.runUntil { list.count == count }
            scrollToEnd(list)
        }
        val shown = ShadowDialog.getShownDialogs().size
        // The real-time sleep gives any background fetch time to finish before scrolling again.
        Thread.sleep(1000)
        scrollToEnd(list)
        // No new dialog after the extra scroll means no further page request started, and the
        // count stays at 22.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertEquals(22, list.count)
    }

    @Test
    fun emptyFirstPageShowsTheErrorToastAndIsFetchedWhenOpenedAgain() {
        val main = Device.mainScreen()
        // Inside serverDown, the Lao list waits for its error toast and the Thai list waits until
        // its loading dialog has closed.
        Device.serverDown {
            Device.section<LaoNewsFragment>(main, R.id.nav_laonews)
            Device.runUntil { ShadowToast.getLatestToast() != null }
            Device.section<ThaiNewsFragment>(main, R.id.nav_thainews)
            Device.runUntil { !ShadowDialog.getLatestDialog().isShowing }
        }
        // The latest toast must be the load-error text, and the list must stay empty.
        assertEquals("\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14\u0e43\u0e19\u0e2b\u0e32\u0e23\u0e42\u0e2b\u0e25\u0e14\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07", ShadowToast.getTextOfLatestToast())
        assertEquals(0, newsList(main).count)
        // Once the server is back, reopening each section must fetch its first page again instead
        // of keeping the failed result.
        Device.section<LaoNewsFragment>(main, R.id.nav_laonews)
        Device.runUntil { newsList(main).count == 8 }
        Device.section<ThaiNewsFragment>(main, R.id.nav_thainews)
        Device.runUntil { newsList(main).count == 8 }
    }

    /**
     * Opens NewsActivity directly with the given extras and returns only after its title text is
     * filled in.
     */
    private fun detail(id: String, type: String): NewsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), NewsActivity::class.java)
            .putExtra("news_id", id).putExtra("type", type)
        val news = Device.open(intent) as NewsActivity
        Device.runUntil { Device.text(news, R.id.txt_title).isNotEmpty() }
        return news
    }

    @Test
    fun newsDetailShowsTheItem() {
        Device.startProcess()
        val lao = detail("3", "lao")
        assertEquals(lao.getString(R.string.title_laonew), Device.text(lao, R.id.toolbar_title))
        assertEquals("เลขเด็ดหวยลาว \"ปลาไหล ทอง\" มาแรง", Device.text(lao, R.id.txt_title))
        // The date line is the news_day string, a space and the date, with a trailing space for
        // this item. Item 25 has no trailing space.
        assertEquals(lao.getString(R.string.news_day) + " 2026-12-14 ", Device.text(lao, R.id.txt_date))
        // The WebView gets the item body through loadDataWithBaseURL, and only that html is
        // compared.
        val html = shadowOf(lao.findViewById<WebView>(R.id.webView_detail)).lastLoadDataWithBaseURL.data
        assertEquals("<p>คอหวยแห่ตามเลขจากสัตว์มงคล</p>", html)

        val thai = detail("101", "thai")
        assertEquals(thai.getString(R.string.title_thainew), Device.text(thai, R.id.toolbar_title))
        assertEquals("ตรวจหวย 16 ธันวาคม 2569", Device.text(thai, R.id.txt_title))

        assertEquals(lao.getString(R.string.news_day) + " 2026-11-28", Device.text(detail("25", "lao"), R.id.txt_date))
    }

    @Test
    fun newsDetailOfflineStillLoadsAPage() {
        Device.startProcess()
        Device.serverDown {
            // Only news_id is passed here, with no type extra.
            val news = Device.open(Intent(RuntimeEnvironment.getApplication(), NewsActivity::class.java).putExtra("news_id", "3"))
            // the page's onPageFinished is what dismisses the progress dialog on a device
            Device.runUntil { shadowOf(news.findViewById<WebView>(R.id.webView_detail)).lastLoadDataWithBaseURL != null }
        }
    }
}
