/*
 * A mutable holder for one news item; newsId starts at 0 and every other field starts at null.
 */
package model

/** One news item of the news server. */
class NewsItem {
    var newsId: Int = 0
    var newsTitle: String? = null
    var newsDetail: String? = null
    var newsReference: String? = null
    var newsDate: String? = null
    var newsPhoto: String? = null
    var newsUrl: String? = null
}
