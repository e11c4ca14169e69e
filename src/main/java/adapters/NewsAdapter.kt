/*
 * Fills each row of a news list from one NewsItem: title and date go into their TextViews in the
 * app's shared font, and Picasso loads newsPhoto into img_title. While the photo loads the row
 * shows the loading drawable, and if the load fails it shows noimage.
 */
package adapters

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
import model.NewsItem

/** One row a news item: its title, date and photo. */
class NewsAdapter(activity: Activity, private val resource: Int, items: ArrayList<NewsItem>) :
    ArrayAdapter<NewsItem>(activity, resource, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused, so inflation happens only when the list has no view to hand
        // back; the parent is passed for layout params only.
        val view = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)
        // The list only asks for positions it holds, so the item is expected to be there; a null
        // item would throw here.
        val item = getItem(position)!!
        val title = view.findViewById<TextView>(R.id.txt_title)
        val date = view.findViewById<TextView>(R.id.txt_date)
        title.typeface = MyApplication.appFont
        date.typeface = MyApplication.appFont
        title.text = item.newsTitle
        date.text = item.newsDate
        Picasso.get().load(item.newsPhoto).placeholder(R.drawable.loading).error(R.drawable.noimage)
            .into(view.findViewById<ImageView>(R.id.img_title))
        return view
    }
}
