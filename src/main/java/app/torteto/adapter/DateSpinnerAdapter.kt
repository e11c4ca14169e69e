/*
 * An ArrayAdapter of strings whose rows and drop-down rows are both built by ArrayAdapter and then
 * given MyApplication.appFont. NumberGridAdapter reuses it for grid cells with a fixed layout.
 */
package app.torteto.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.selrarix.huaylaos.MyApplication

/** Shows each text of items in a TextView of the given layout, in the app font. */
open class DateSpinnerAdapter(activity: Activity, resource: Int, items: ArrayList<String>) :
    ArrayAdapter<String>(activity, resource, items) {

    /**
     * ArrayAdapter fills in the text and handles recycling; only the font is changed afterwards.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        withAppFont(super.getView(position, convertView, parent))

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        withAppFont(super.getDropDownView(position, convertView, parent))

    /**
     * The cast needs the layout's root view to be a TextView; any other root throws
     * ClassCastException.
     */
    private fun withAppFont(view: View): View {
        (view as TextView).typeface = MyApplication.appFont
        return view
    }
}
