/*
 * Robolectric tests of the Lao results, which are the start section, and of the Thai results:
 * choosing dates, reloading through the action_settings item, the fab's external launch, and the
 * ticket check. check types a ticket into the Thai screen, presses search and returns whichever
 * appeared, the toast text or the prize dialog's text. It closes the dialog so the next check
 * starts clean. thaiResults opens the Thai section and waits for its latest draw.
 */
package com.selrarix.huaylaos

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.Spinner
import android.widget.TextView
import app.torteto.LuckyLottoFragment
import app.torteto.ResultsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResultsTest {

    @Test
    fun laoResultsOfAChosenDate() {
        val main = Device.mainScreen()
        Device.runUntil { Device.text(main, R.id.txt_First) == "483920" }
        assertEquals("48", Device.text(main, R.id.txt_Down))
        assertEquals("ปลาไหล\nทอง", Device.text(main, R.id.txt_nam1))
        // Spinner index 2 is an older date. Its draw replaces the first prize and the name field.
        main.findViewById<Spinner>(R.id.spin_date).setSelection(2)
        Device.runUntil { Device.text(main, R.id.txt_First) == "265108" }
        assertEquals("เสือ", Device.text(main, R.id.txt_nam1))

        main.findViewById<View>(R.id.fab).performClick()
        assertEquals("https://line.me/ti/p/~huaylaos", shadowOf(main).nextStartedActivity.dataString)

        // From here, startActivity throws when nothing resolves the intent, so the empty lineUrl
        // below must lead to no started activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        MyApplication.lineUrl = ""
        main.findViewById<View>(R.id.fab).performClick()
        assertNull(shadowOf(main).nextStartedActivity)

        // With the server down, choosing date 0 blanks the first prize, and the Down field shows
        // "-".
        Device.serverDown {
            main.findViewById<Spinner>(R.id.spin_date).setSelection(0)
            Device.runUntil { Device.text(main, R.id.txt_First) == "" }
        }
        assertEquals("-", Device.text(main, R.id.txt_Down))
    }

    @Test
    fun reloadFetchesTheSectionAgain() {
        val main = Device.mainScreen()
        val spinner = main.findViewById<Spinner>(R.id.spin_date)
        // Both result sections offer five dates.
        Device.runUntil { spinner.count == 5 }
        spinner.setSelection(4)
        Device.runUntil { Device.text(main, R.id.txt_First) == "052873" }
        // The reload item brings back the latest draw and keeps all five dates in the spinner.
        shadowOf(main).clickMenuItem(R.id.action_settings)
        Device.runUntil { Device.text(main, R.id.txt_First) == "483920" }
        assertEquals(5, spinner.count)
        spinner.setSelection(4)
        Device.runUntil { Device.text(main, R.id.txt_First) == "052873" }

        Device.section<ResultsFragment>(main, R.id.nav_thai)
        val dates = main.findViewById<Spinner>(R.id.spin_date)
        Device.runUntil { dates.count == 5 }
        val firstList = dates.adapter
        shadowOf(main).clickMenuItem(R.id.action_settings)
        // A Thai reload must install a new adapter instance, so the check compares references with
        // !==.
        Device.runUntil { dates.adapter !== firstList }
        assertEquals(5, dates.count)
        dates.setSelection(4)
        Device.runUntil { Device.text(main, R.id.txt_First) == "971755" }

        Device.section<LuckyLottoFragment>(main, R.id.nav_lucky)
        // The lucky section cannot reload, so the reload item shows a toast there instead.
        shadowOf(main).clickMenuItem(R.id.action_settings)
        assertEquals("\u0e2b\u0e19\u0e49\u0e32\u0e19\u0e35\u0e49\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e42\u0e2b\u0e25\u0e14\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e43\u0e2b\u0e21\u0e48\u0e44\u0e14\u0e49", ShadowToast.getTextOfLatestToast())

        val again = Device.open(Intent(main, MainActivity::class.java))
        ShadowToast.reset()
        // A freshly opened MainActivity handles reload without that toast, which the reset before
        // the click lets the test see.
        shadowOf(again).clickMenuItem(R.id.action_settings)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun thaiResultsOfAChosenDate() {
        val main = Device.mainScreen()
        Device.section<ResultsFragment>(main, R.id.nav_thai)
        Device.runUntil { Device.text(main, R.id.txt_First) == "529874" }
        // Clearing the static lotteryList forces the Thai section to fetch again when it is
        // reopened.
        MainActivity.lotteryList = null
        Device.section<LuckyLottoFragment>(main, R.id.nav_lucky)
        Device.section<ResultsFragment>(main, R.id.nav_thai)
        assertEquals(main.getString(R.string.menu5), main.supportActionBar!!.title)
        Device.runUntil { Device.text(main, R.id.txt_First) == "529874" }
        assertEquals("12", Device.text(main, R.id.txt_SecondDigit))
        assertEquals("859 713", Device.text(main, R.id.txt_ThirdDigit))
        assertEquals("371 893", Device.text(main, R.id.txt_ThirdDigitFront))
        // Near-first numbers are the first prize minus and plus one: 529874 gives "529873 529875".
        assertEquals("529873 529875", Device.text(main, R.id.txt_NearFirst))
        // The third-prize grid must hold 10 numbers.
        assertEquals(10, main.findViewById<GridView>(R.id.gridview_Third).adapter.count)
        val spinner = main.findViewById<Spinner>(R.id.spin_date)
        // The spinner starts on the newest date.
        assertEquals("16 ธันวาคม 2569", spinner.selectedItem)
        spinner.setSelection(2)
        Device.runUntil { Device.text(main, R.id.txt_First) == "017823" }
    }

    /** Types a ticket on the Thai results and presses search: the prize dialog's text, or the toast's. */
    private fun check(main: MainActivity, ticket: String): String {
        // Clears earlier toasts so that a toast from a previous check is not returned.
        ShadowToast.reset()
        main.findViewById<EditText>(R.id.edt_search).setText(ticket)
        main.findViewById<Button>(R.id.btn_search).performClick()
        // A toast means validation failed, and it takes precedence over any dialog.
        ShadowToast.getTextOfLatestToast()?.let { return it }
        val dialog = ShadowDialog.getLatestDialog()
        val text = dialog.findViewById<TextView>(R.id.text).text.toString()
        // Closing the dialog keeps it from being mistaken for the next check's dialog.
        dialog.findViewById<Button>(R.id.cancle_button).performClick()
        return text
    }

    private fun thaiResults(): MainActivity {
        val main = Device.mainScreen()
        Device.section<ResultsFragment>(main, R.id.nav_thai)
        Device.runUntil { Device.text(main, R.id.txt_First) == "529874" }
        return main
    }

    @Test
    fun ticketCheckShowsThePrize() {
        assertEquals("\"ห๊ะรางวัลที่ 1\nโถ่ๆทำบุญด้วยอะไร\"", check(thaiResults(), "529874"))
    }

    @Test
    fun ticketCheckCodes() {
        val main = thaiResults()
        // 529873 is the first prize minus one.
        assertTrue(check(main, "529873").startsWith("\"ใกล้เคียงรางวัลที่ 1\n"))
        assertTrue(check(main, "560201").startsWith("\"รางวัลที่ 2\n"))
        assertTrue(check(main, "168815").startsWith("\"รางวัลที่ 3\n"))
        assertTrue(check(main, "050562").startsWith("\"รางวัลที่ 4\n"))
        assertTrue(check(main, "220086").startsWith("\"รางวัลที่ 5\n"))
        // 000012 matches only the last-two-digit number 12.
        assertEquals("\"เลขท้าย 2 ตัว\nไม่ถูกแดร๊กก็บุญละ\"", check(main, "000012"))
        // 000713 ends in 713, one of the last-three values.
        assertEquals("\"เลขท้าย 3 ตัว\nเลี้ยงอะไรเพื่อนๆดี\"", check(main, "000713"))
        // 893000 starts with 893, one of the front-three values.
        assertEquals("\"เลขหน้า 3 ตัวเลี้ยงอะไรเพื่อนๆดี\"", check(main, "893000"))
        // 371012 matches front three 371 and last two 12, so both prize texts are joined into one
        // message.
        assertEquals("\"เลขท้าย 2 ตัว\nไม่ถูกแดร๊กก็บุญละ\" และ \"เลขหน้า 3 ตัว\"", check(main, "371012"))
        // 884812 is a fourth prize that also ends in 12, so the two results are joined.
        assertEquals("\"รางวัลที่ 4\nเซียนหวยชัดๆ\" และ \"เลขท้าย 2 ตัว\"", check(main, "884812"))
        assertEquals("\"ถูกแดร๊กกกก\nเงียบไว้เถอะอายเพื่อน\"", check(main, "111111"))
        // A five-digit ticket gets the validation toast.
        assertEquals("กรุณากรองเลข 6 หลักให้ถูกต้อง", check(main, "52987"))
        MainActivity.currentLottery = null
        // With no currentLottery, even the winning number only gets the validation toast.
        assertEquals("กรุณากรองเลข 6 หลักให้ถูกต้อง", check(main, "529874"))
    }
}
