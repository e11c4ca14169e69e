package app.torteto.adapter

import android.app.Activity
import com.selrarix.huaylaos.R

/** One grid cell a prize number. */
class NumberGridAdapter(activity: Activity, numbers: ArrayList<String>) :
    DateSpinnerAdapter(activity, R.layout.custom_spinner_item, numbers)
