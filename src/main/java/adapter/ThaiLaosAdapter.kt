/*
 * Fills each row of a suggested-apps list from one AppItem: name and detail go into their
 * TextViews in the app's shared font, and Picasso loads the icon url into img_icon. While the icon
 * loads the row shows the loading drawable, and if the load fails it shows noimage.
 */
package adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.selrarix.huaylaos.MyApplication
import com.selrarix.huaylaos.R
import com.squareup.picasso.Picasso
import model.AppItem

/** One row a suggested app: its name, detail and icon. */
class ThaiLaosAdapter(activity: Activity, private val resource: Int, apps: ArrayList<AppItem>) :
    ArrayAdapter<AppItem>(activity, resource, apps) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as it is, so a layout is inflated only when the list has none
        // to offer; attachToRoot false leaves attaching the row to the list.
        val view = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)
        // The list only asks for positions it holds, so the item is expected to be there; a null
        // item would throw here.
        val app = getItem(position)!!
        val name = view.findViewById<TextView>(R.id.txt_name)
        val detail = view.findViewById<TextView>(R.id.txt_detail)
        name.typeface = MyApplication.appFont
        detail.typeface = MyApplication.appFont
        name.text = app.name
        detail.text = app.detail
        Picasso.get().load(app.icon).placeholder(R.drawable.loading).error(R.drawable.noimage)
            .into(view.findViewById<ImageView>(R.id.img_icon))
        return view
    }
}
