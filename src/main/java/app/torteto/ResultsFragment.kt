/*
 * Shows one lottery draw's results, lets the user pick another draw date from a spinner, and
 * checks a typed six-digit ticket against the draw on screen. The draw, the list of draws and the
 * selected index are static values on MainActivity that this fragment both reads and writes.
 * onCreateView draws from those values when they exist; otherwise FetchResultsTask downloads
 * merged JSON, parseResponse fills them, and the task's onPostExecute fills the spinner and views.
 * Picking a later date runs LoadResultsTask, which fetches that draw by id and redraws.
 * searchTicket combines three match codes into the text of a dialog.
 */
package app.torteto

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.analytics.AnalyticsLogger
import utils.AdsHelper
import app.torteto.adapter.DateSpinnerAdapter
import app.torteto.adapter.NumberGridAdapter
import model.LotteryRecord
import com.facebook.CallbackManager
import com.selrarix.huaylaos.MainActivity
import com.selrarix.huaylaos.MyApplication
import com.selrarix.huaylaos.R
import com.selrarix.huaylaos.customview.ExpandableHeightGridView
import com.google.firebase.analytics.FirebaseAnalytics
import lotto.net.LottoApi
import org.json.JSONArray
import org.json.JSONException

class ResultsFragment : Fragment(), AdapterView.OnItemSelectedListener {

	private var forthGrid: ExpandableHeightGridView? = null
	private var fifthGrid: ExpandableHeightGridView? = null
	private var searchEdit: EditText? = null
	/**
	 * Prize message built by searchTicket; the first when in that method always reassigns it, so
	 * text from an earlier search never carries over.
	 */
	private var msg = ""
	private var searchButton: Button? = null
	/**
	 * Backs the date spinner adapter; each entry is a record's date with its first 20 characters
	 * removed.
	 */
	private var dateList: ArrayList<String>? = null
	private var callbackManager: CallbackManager? = null

	private var firstText: TextView? = null
	private var secondDigitText: TextView? = null
	private var thirdDigitText: TextView? = null
	private var thirdDigitFrontText: TextView? = null
	private var nearFirstText: TextView? = null
	private var secondText: TextView? = null
	private var firstLabel: TextView? = null
	private var secondDigitLabel: TextView? = null
	private var thirdDigitLabel: TextView? = null
	private var thirdDigitFrontLabel: TextView? = null
	private var nearFirstLabel: TextView? = null
	private var secondLabel: TextView? = null
	private var thirdLabel: TextView? = null
	private var forthLabel: TextView? = null
	private var fifthLabel: TextView? = null
	private var firstValue: TextView? = null
	private var secondDigitValue: TextView? = null
	private var thirdDigitValue: TextView? = null
	private var thirdDigitFrontValue: TextView? = null
	private var nearFirstValue: TextView? = null
	private var secondValue: TextView? = null
	private var thirdValue: TextView? = null
	private var forthValue: TextView? = null
	private var fifthValue: TextView? = null
	private var thirdGrid: ExpandableHeightGridView? = null

	override fun onNothingSelected(parent: AdapterView<*>?) {
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		callbackManager?.onActivityResult(requestCode, resultCode, data)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val rootView = inflater.inflate(
			R.layout.fragment_section_dummy, container, false
		)

		searchEdit = rootView.findViewById<EditText>(R.id.edt_search)
		// Returns true only for the keyboard's search action, so that action is consumed after
		// searching; any other action returns false and gets default handling.
		searchEdit!!.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchTicket()
				return@setOnEditorActionListener true
			}
			false
		}
		searchButton = rootView.findViewById<Button>(R.id.btn_search)
		searchButton?.setTypeface(MyApplication.appFont)
		searchButton?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {

				/**
				 * Search
				 */
                AnalyticsLogger.logEvent("click_search", "")
				searchTicket()
			}
		})
		firstText = rootView.findViewById<TextView>(R.id.txt_First)
		secondDigitText = rootView.findViewById<TextView>(R.id.txt_SecondDigit)
		thirdDigitText = rootView.findViewById<TextView>(R.id.txt_ThirdDigit)
		thirdDigitFrontText = rootView.findViewById<TextView>(R.id.txt_ThirdDigitFront)
		nearFirstText = rootView.findViewById<TextView>(R.id.txt_NearFirst)
		secondText = rootView.findViewById<TextView>(R.id.txt_Second)
		firstLabel = rootView.findViewById<TextView>(R.id.label_First)
		secondDigitLabel = rootView.findViewById<TextView>(R.id.label_SecondDigit)
		thirdDigitLabel = rootView.findViewById<TextView>(R.id.label_ThirdDigit)
		thirdDigitFrontLabel = rootView.findViewById<TextView>(R.id.label_ThirdDigitFront)
		nearFirstLabel = rootView.findViewById<TextView>(R.id.label_NearFirst)
		secondLabel = rootView.findViewById<TextView>(R.id.label_Second)
		thirdLabel = rootView.findViewById<TextView>(R.id.label_Third)
		forthLabel = rootView.findViewById<TextView>(R.id.label_Forth)
		fifthLabel = rootView.findViewById<TextView>(R.id.label_Fifth)
		firstValue = rootView.findViewById<TextView>(R.id.label_First_Value)
		secondDigitValue = rootView.findViewById<TextView>(R.id.label_SecondDigit_Value)
		thirdDigitValue = rootView.findViewById<TextView>(R.id.label_ThirdDigit_Value)
		thirdDigitFrontValue = rootView.findViewById<TextView>(R.id.label_ThirdDigitFront_Value)
		nearFirstValue = rootView.findViewById<TextView>(R.id.label_NearFirst_Value)
		secondValue = rootView.findViewById<TextView>(R.id.label_Second_Value)
		thirdValue = rootView.findViewById<TextView>(R.id.label_Third_Value)
		forthValue = rootView.findViewById<TextView>(R.id.label_Forth_Value)
		fifthValue = rootView.findViewById<TextView>(R.id.label_Fifth_Value)
		firstText?.setTypeface(MyApplication.appFont)
		secondDigitText?.setTypeface(MyApplication.appFont)
		thirdDigitText?.setTypeface(MyApplication.appFont)
		thirdDigitFrontText?.setTypeface(MyApplication.appFont)
		nearFirstText?.setTypeface(MyApplication.appFont)
		secondText?.setTypeface(MyApplication.appFont)
		firstLabel?.setTypeface(MyApplication.appFont)
		secondDigitLabel?.setTypeface(MyApplication.appFont)
		thirdDigitLabel?.setTypeface(MyApplication.appFont)
		thirdDigitFrontLabel?.setTypeface(MyApplication.appFont)
		nearFirstLabel?.setTypeface(MyApplication.appFont)
		secondLabel?.setTypeface(MyApplication.appFont)
		thirdLabel?.setTypeface(MyApplication.appFont)
		forthLabel?.setTypeface(MyApplication.appFont)
		fifthLabel?.setTypeface(MyApplication.appFont)
		firstValue?.setTypeface(MyApplication.appFont)
		secondDigitValue?.setTypeface(MyApplication.appFont)
		thirdDigitValue?.setTypeface(MyApplication.appFont)
		thirdDigitFrontValue?.setTypeface(MyApplication.appFont)
		nearFirstValue?.setTypeface(MyApplication.appFont)
		secondValue?.setTypeface(MyApplication.appFont)
		thirdValue?.setTypeface(MyApplication.appFont)
		forthValue?.setTypeface(MyApplication.appFont)
		fifthValue?.setTypeface(MyApplication.appFont)

		// get gridView
		thirdGrid = rootView.findViewById<ExpandableHeightGridView>(R.id.gridview_Third)
		thirdGrid?.isExpanded = true
		forthGrid = rootView.findViewById<ExpandableHeightGridView>(R.id.gridview_Forth)
		forthGrid?.isExpanded = true
		fifthGrid = rootView.findViewById<ExpandableHeightGridView>(R.id.gridview_Fifth)
		fifthGrid?.isExpanded = true

		// The list is created before the spinner adapter is built from it, because
		// FetchResultsTask later clears and refills this same list.
		dateList = ArrayList()
		dateSpinner = rootView.findViewById<Spinner>(R.id.spin_date)
		dateSpinner?.setOnItemSelectedListener(this)
		// Any exception while drawing cached data is swallowed, leaving the rest of the views
		// unfilled instead of crashing the view creation.
		try {
			// Cached data is reused only when both the current draw and the draw list exist;
			// otherwise everything is downloaded.
			if (MainActivity.currentLottery == null || MainActivity.lotteryList == null) {
				FetchResultsTask().execute()
			} else {
				var index = 0
				val len = MainActivity.lotteryList!!.size
				while (index < len) {
					// substring(20) drops the first 20 characters; a date shorter than that throws
					// and the outer catch stops the rest of this branch.
					dateList?.add(MainActivity.lotteryList!![index].date!!.substring(20))
					index++
				}
				dateSpinner?.setAdapter(DateSpinnerAdapter(activity!!, R.layout.custom_spinner_item, dateList!!))
				dateSpinner?.setOnItemSelectedListener(this)
				// Restores the previously chosen draw; whether the resulting onItemSelected
				// reloads depends on the static spinnerInitialized flag.
				dateSpinner?.setSelection(MainActivity.thaiSelectedIndex)
				firstText?.setText(MainActivity.currentLottery?.first)
				secondDigitText?.setText(MainActivity.currentLottery?.secondDigit)
				thirdDigitText?.setText(MainActivity.currentLottery?.thirdDigit)
				thirdDigitFrontText?.setText(MainActivity.currentLottery?.thirdDigitFront)
				nearFirstText?.setText(MainActivity.currentLottery?.nearFirst)
				secondText?.setText(MainActivity.currentLottery?.second)
				try {
					// The text is trimmed, one pass collapses double spaces, and a trailing space
					// is added so splitWords keeps the last number: " 111  222 " becomes "111 222
					// " and splits into "111 " and "222 ". A null field gives the string "null ",
					// one entry.
					thirdGrid?.setAdapter(NumberGridAdapter(requireActivity(), splitWords("${MainActivity.currentLottery?.third?.trim { it <= ' ' }?.replace("  ", " ")} ")))
				} catch (e: NullPointerException) {
				}
				try {
					forthGrid?.setAdapter(NumberGridAdapter(requireActivity(), splitWords("${MainActivity.currentLottery?.forth?.trim { it <= ' ' }?.replace("  ", " ")} ")))
				} catch (e: NullPointerException) {
				}
				try {
					fifthGrid?.setAdapter(NumberGridAdapter(requireActivity(), splitWords("${MainActivity.currentLottery?.fifth?.trim { it <= ' ' }?.replace("  ", " ")} ")))
				} catch (e: NullPointerException) {
				}
			}
		} catch (e: Exception) {
		}

		AdsHelper.show(requireContext())

		return rootView
	}

	/**
	 * Cuts the text after every space, so each piece keeps its trailing space and any text after
	 * the last space is dropped: "12 34 " gives ["12 ", "34 "], "12 34" gives only ["12 "], and an
	 * empty string gives an empty list. Two spaces in a row produce a piece that is a single
	 * space.
	 */
	fun splitWords(txt: String): ArrayList<String> {
		val words = ArrayList<String>()
		var pos1 = 0
		var pos2 = 0
		while (pos2 != -1) {
			pos2 = txt.indexOf(" ", pos2)
			if (pos2 != -1) {
				pos2++
				words.add(txt.substring(pos1, pos2))
				pos1 = pos2
			}
		}
		return words
	}

	/**
	 * The first callback after the flag is cleared only sets it, because Android fires
	 * onItemSelected when an adapter is attached or a selection is set programmatically; later
	 * user selections load the chosen draw.
	 */
	override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
		if (spinnerInitialized) {
			LoadResultsTask().execute()
		} else {
			spinnerInitialized = true
		}
	}

	/**
	 * All three codes are computed from the same input up front and combined below.
	 */
	private fun searchTicket() {
		val matchPrizeCode = matchPrizeCode("${searchEdit?.text}")
		val matchSuffixCode = matchSuffixCode("${searchEdit?.text}")
		val matchLeadingCode = matchLeadingThree("${searchEdit?.text}")
		// matchPrizeCode returns -1 when no draw is loaded or a needed field is null, so this
		// message also covers a missing draw, not just bad input.
		if (matchPrizeCode == -1) {
			Toast.makeText(activity, "กรุณากรองเลข 6 หลักให้ถูกต้อง", Toast.LENGTH_LONG).show()
		} else if ("${searchEdit?.text}".length < 6) {
			Toast.makeText(activity, "กรุณากรองเลข 6 หลักให้ถูกต้อง", Toast.LENGTH_LONG).show()
		} else {
			val dialog = Dialog(requireActivity())
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
			dialog.setContentView(R.layout.result_dialog)

			val title = dialog.findViewById<TextView>(R.id.txt_head_dilog)
			title.typeface = MyApplication.appFont
			val textView = dialog.findViewById<TextView>(R.id.text)
			textView.typeface = MyApplication.appFont
			// This when always assigns msg; code 0, and any code not listed, fall to the last
			// branch.
			when (matchPrizeCode) {
				1 -> {
					msg = "\"ห๊ะรางวัลที่ 1\n"
					msg += "โถ่ๆทำบุญด้วยอะไร"
					msg += "\""
				}
				4 -> {
					msg = "\"ใกล้เคียงรางวัลที่ 1\n"
					msg += "เซียนหวยชัดๆ"
					msg += " \""
				}
				5 -> {
					msg = "\"รางวัลที่ 2\n"
					msg += "เซียนหวยชัดๆ"
					msg += "\""
				}
				6 -> {
					msg = "\"รางวัลที่ 3\n"
					msg += "เซียนหวยชัดๆ"
					msg += "\""
				}
				7 -> {
					msg = "\"รางวัลที่ 4\n"
					msg += "เซียนหวยชัดๆ"
					msg += "\""
				}
				8 -> {
					msg = "\"รางวัลที่ 5\n"
					msg += "เซียนหวยชัดๆ"
					msg += "\""
				}
				else -> {
					msg = "\"ถูกแดร๊กกกก\n"
					msg += "เงียบไว้เถอะอายเพื่อน"
					msg += "\""
				}
			}
			// With no main prize, a suffix match replaces the message; with a main prize, the
			// suffix clause is appended, so a ticket matching the second prize and the last two
			// digits gets the second-prize message plus the two-digit clause. A suffix code of 0
			// or -1 leaves msg unchanged.
			if (matchPrizeCode == 0) {
				when (matchSuffixCode) {
					2 -> {
						msg = "\"เลขท้าย 2 ตัว\n"
						msg += "ไม่ถูกแดร๊กก็บุญละ"
						msg += "\""
					}
					3 -> {
						msg = "\"เลขท้าย 3 ตัว\n"
						msg += "เลี้ยงอะไรเพื่อนๆดี"
						msg += "\""
					}
					else -> {
					}
				}
			} else if (matchSuffixCode == 2) {
				msg += " และ \"เลขท้าย 2 ตัว\""
			} else if (matchSuffixCode == 3) {
				msg += " และ \"เลขท้าย 3 ตัว\""
			}
			// The leading-three match replaces the message only when neither a main prize nor a
			// suffix matched; otherwise it is appended.
			if (matchPrizeCode == 0 && matchSuffixCode == 0) {
				when (matchLeadingCode) {
					9 -> {
						msg = "\"เลขหน้า 3 ตัวเลี้ยงอะไรเพื่อนๆดี"
						msg += "\""
					}
					else -> {
					}
				}
			} else if (matchLeadingCode == 9) {
				msg += " และ \"เลขหน้า 3 ตัว\""
			}
			textView.text = msg
			val button = dialog.findViewById<Button>(R.id.cancle_button)
			button.typeface = MyApplication.appFont
			button.setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View) {
					// An ad is shown before the dialog is dismissed; activity!! throws if the
					// fragment has been detached by then.
					AdsHelper.show(activity!!)
					dialog.dismiss()
				}
			})
			dialog.show()
		}
	}

	/**
	 * Returns 9 when the ticket's first three characters appear anywhere in the thirdDigitFront
	 * text, 0 when they do not, and -1 when the ticket is shorter than three characters or no draw
	 * or field is available.
	 */
	private fun matchLeadingThree(ticket: String): Int {
		var hasPrize: Int
		try {
			val hasPrizeOfThirdDigitFront = MainActivity.currentLottery?.thirdDigitFront?.contains(ticket.substring(0, 3))
			hasPrize = if (hasPrizeOfThirdDigitFront!!) 9 else 0
		} catch (e: Exception) {
			hasPrize = -1
		}

		return hasPrize
	}

	/**
	 * 1 = first prize
	 * 4 = near first prize
	 * 5..8 = second to fifth prize
	 * 0 = no prize
	 * -1 = fail
	 */
	private fun matchPrizeCode(ticket: String): Int {
		// Only the first prize is matched by equality; the others use substring containment in the
		// field's text. The if chain sets precedence, so the first matching field wins. A null
		// field reached before a match throws at its !! and yields -1: if nearFirst is null, a
		// second-prize ticket still gets -1.
		val hasPrize: Int
		try {
			val hasFirstPrize = MainActivity.currentLottery?.first == ticket
			val hasNearFirst = MainActivity.currentLottery?.nearFirst?.contains(ticket)
			val hasPrizeOfSecond = MainActivity.currentLottery?.second?.contains(ticket)
			val hasPrizeOfThird = MainActivity.currentLottery?.third?.contains(ticket)
			val hasPrizeOfForth = MainActivity.currentLottery?.forth?.contains(ticket)
			val hasPrizeOfFifth = MainActivity.currentLottery?.fifth?.contains(ticket)
			hasPrize = if (hasFirstPrize) 1
			else if (hasNearFirst!!) 4
			else if (hasPrizeOfSecond!!) 5
			else if (hasPrizeOfThird!!) 6
			else if (hasPrizeOfForth!!) 7
			else if (hasPrizeOfFifth!!) 8
			else 0
		} catch (e: Exception) {
			return -1
		}

		return hasPrize
	}

	/**
	 * 2D and 3D suffix
	 * 2 is second Digit
	 * 3 is third Digit
	 * but 0 is not prize
	 * -1 is fail
	 */
	private fun matchSuffixCode(ticket: String): Int {
		// For "123456" the last two, "56", are compared for equality with secondDigit, and the
		// last three, "456", are looked up by containment in thirdDigit. A two-digit match returns
		// 2 even when three digits also match. Input shorter than three characters throws in
		// substring and returns -1, even if the last two digits would match.
		val hasPrize: Int
		try {
			val hasPrizeOfSecondDigit = MainActivity.currentLottery?.secondDigit == ticket.substring(ticket.length - 2)
			val hasPrizeOfThirdDigit = MainActivity.currentLottery?.thirdDigit?.contains(ticket.substring(ticket.length - 3))
			hasPrize = if (hasPrizeOfSecondDigit) 2
			else {
				if (!hasPrizeOfThirdDigit!!) 0 else 3
			}
		} catch (e: Exception) {
			return -1
		}

		return hasPrize
	}

	/**
	 * Logs a screen view on every resume, not only on the first display.
	 */
	override fun onResume() {
		super.onResume()
		val bundle = Bundle()
		bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "ThaiScreen")
		bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
		MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
	}

	/**
	 * Runs on the task's worker thread and writes MainActivity's static values. Element 0 of the
	 * array must be a list of result objects, and element 1 a list of objects with date and id. A
	 * null array throws a NullPointerException, which these JSONException handlers do not catch,
	 * so it reaches the caller.
	 */
	private fun parseResponse(jsonArray: JSONArray?) {
		// get latest out come
		try {
			// Every result object replaces currentLottery, so the last one in the list is the one
			// kept.
			val results = jsonArray!!.getJSONArray(0)
			val len = results.length()
			for (i in 0 until len) {
				val thisResult = results.getJSONObject(i)
				val record: HashMap<String, String> = HashMap()
				// A missing key throws JSONException, which skips the remaining objects and keeps
				// whatever currentLottery was last assigned.
				var data = thisResult.getString("date")
				record["date"] = data
				data = thisResult.getString("first")
				record["first"] = data
				data = thisResult.getString("threeDigit")
				record["threeDigit"] = data
				data = thisResult.getString("threeDigitBack")
				record["threeDigitBack"] = data
				data = thisResult.getString("twoDigit")
				record["twoDigit"] = data
				data = thisResult.getString("sameFirst")
				record["sameFirst"] = data
				data = thisResult.getString("second")
				record["second"] = data
				data = thisResult.getString("third")
				record["third"] = data
				data = thisResult.getString("forth")
				record["forth"] = data
				data = thisResult.getString("fifth")
				record["fifth"] = data
				MainActivity.currentLottery = LotteryRecord(record)
			}
		} catch (e: JSONException) {
		}

		// get result list
		val lotteryList = ArrayList<LotteryRecord>()
		try {
			// lotteryList is published only after every entry parses; any error keeps the previous
			// list.
			val dateArray = jsonArray!!.getJSONArray(1)
			var index = 0
			val len = dateArray.length()
			while (index < len) {
				val outcomeObj = dateArray.getJSONObject(index)
				val lottery = LotteryRecord()
				lottery.date = outcomeObj.getString("date")
				lottery.id = outcomeObj.getString("id")
				lotteryList.add(lottery)
				index++
			}
			MainActivity.lotteryList = lotteryList
		} catch (ignored: JSONException) {
		}
	}

	/**
	 * onPreExecute copies the spinner position into thaiSelectedIndex before doInBackground reads
	 * it, so the fetch uses the date just picked.
	 */
	private inner class LoadResultsTask : AsyncTask<String, Void, String>() {
		private var progressDialog: ProgressDialog? = null

		override fun doInBackground(vararg params: String): String {
			var msg = ""

			/**
			 * Load result
			 */
			try {
				// The id of the selected list entry is sent to fetchById; any failure, including
				// an index outside the list, sets the draw to null, and onPostExecute then draws
				// that empty state.
				MainActivity.currentLottery = LottoApi.fetchById("" + MainActivity.lotteryList!![MainActivity.thaiSelectedIndex].id)
				msg = ""
			} catch (e: Exception) {
				MainActivity.currentLottery = null
			}
			try {
				// Waits 500 ms after the request whether or not it succeeded, before onPostExecute
				// runs.
				Thread.sleep(500)
			} catch (e: InterruptedException) {
				Thread.interrupted()
			}
			return msg
		}

		override fun onPreExecute() {
			progressDialog = ProgressDialog(activity)
			progressDialog!!.setMessage(resources.getString(R.string.load))
			MainActivity.thaiSelectedIndex = getSpinner()!!.selectedItemPosition
			if (progressDialog != null) {
				progressDialog!!.show()
			}
		}

		override fun onPostExecute(result: String) {
			// Exceptions are ignored so the loading dialog is still dismissed below; an activity!!
			// failure after detachment leaves the views partly updated.
			try {
				firstText?.setText(MainActivity.currentLottery?.first)

				secondDigitText?.setText(MainActivity.currentLottery?.secondDigit)
				thirdDigitText?.setText(MainActivity.currentLottery?.thirdDigit)
				thirdDigitFrontText?.setText(MainActivity.currentLottery?.thirdDigitFront)

				nearFirstText?.setText(MainActivity.currentLottery?.nearFirst)
				secondText?.setText(MainActivity.currentLottery?.second)
				thirdGrid?.setAdapter(NumberGridAdapter(
					activity!!, splitWords("${MainActivity.currentLottery?.third?.trim { it <= ' ' }?.replace("  ", " ")} ")
				))
				forthGrid?.setAdapter(NumberGridAdapter(
					activity!!, splitWords("${MainActivity.currentLottery?.forth?.trim { it <= ' ' }?.replace("  ", " ")} ")
				))
				fifthGrid?.setAdapter(NumberGridAdapter(
					activity!!, splitWords("${MainActivity.currentLottery?.fifth?.trim { it <= ' ' }?.replace("  ", " ")} ")
				))
			} catch (ignored: Exception) {
			}
			if (progressDialog!!.isShowing && progressDialog != null) {
				progressDialog!!.dismiss()
			}
		}
	}

	/**
	 * Downloads the merged draw data used by onCreateView when no shared data exists.
	 */
	inner class FetchResultsTask : AsyncTask<String, Void, String>() {
		private var progressDialog: ProgressDialog? = null
		private var jsonResult: JSONArray? = null

		override fun doInBackground(vararg params: String): String {
			var msg = ""
			try {
				// fetchMerged and parseResponse both run off the main thread; any exception leaves
				// the static values as parseResponse left them.
				jsonResult = LottoApi.fetchMerged()
				parseResponse(jsonResult)
				msg = when {
					MainActivity.currentLottery!!.first != "" -> msg
					else -> msg
				}
			} catch (e: Exception) {
				msg = ""
			}
			try {
				Thread.sleep(500)
			} catch (e: InterruptedException) {
				Thread.interrupted()
			}
			return msg
		}

		override fun onPreExecute() {
			progressDialog = ProgressDialog(activity)
			progressDialog!!.setMessage(resources.getString(R.string.load))
			if (progressDialog != null) {
				progressDialog!!.show()
			}
		}

		override fun onPostExecute(result: String) {
			try {
				// The existing list is cleared and refilled from the new draw list, with the same
				// 20-character cut as in onCreateView.
				dateList?.clear()
				var index = 0
				val len = MainActivity.lotteryList!!.size
				while (index < len) {
					dateList?.add(MainActivity.lotteryList!![index].date!!.substring(20))
					index++
				}
				// Clearing the flag makes the selection callback caused by the new adapter and
				// setSelection(0) only re-arm it, instead of starting a LoadResultsTask.
				setSpinnerInitialized(false)
				getSpinner()?.adapter = DateSpinnerAdapter(activity!!, R.layout.custom_spinner_item, dateList!!)
				getSpinner()?.setSelection(0)
				firstText?.setText(MainActivity.currentLottery?.first)
				secondDigitText?.setText(MainActivity.currentLottery?.secondDigit)
				thirdDigitText?.setText(MainActivity.currentLottery?.thirdDigit)
				thirdDigitFrontText?.setText(MainActivity.currentLottery?.thirdDigitFront)
				nearFirstText?.setText(MainActivity.currentLottery?.nearFirst)
				secondText?.setText(MainActivity.currentLottery?.second)
				thirdGrid?.setAdapter(NumberGridAdapter(activity!!, splitWords("${MainActivity.currentLottery?.third?.trim { it <= ' ' }?.replace("  ", " ")} ")))
				forthGrid?.setAdapter(NumberGridAdapter(activity!!, splitWords("${MainActivity.currentLottery?.forth?.trim { it <= ' ' }?.replace("  ", " ")} ")))
				fifthGrid?.setAdapter(NumberGridAdapter(activity!!, splitWords("${MainActivity.currentLottery?.fifth?.trim { it <= ' ' }?.replace("  ", " ")} ")))
			} catch (ignored: Exception) {
			}
			if (progressDialog!!.isShowing && progressDialog != null) {
				progressDialog!!.dismiss()
			}
		}
	}

	/**
	 * These live in the companion object, so the spinner reference and the first-selection flag
	 * are shared by all instances of the fragment and outlive any one of them.
	 */
	companion object {
		private var dateSpinner: Spinner? = null
		private var spinnerInitialized = false
		/**
		 * Used by both tasks to reach the spinner of the most recently created view.
		 */
		fun getSpinner(): Spinner? {
			return dateSpinner
		}

		fun setSpinnerInitialized(initialized: Boolean) {
			spinnerInitialized = initialized
		}
	}
}
