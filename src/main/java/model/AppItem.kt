package model

/** One suggested app: packageName is its store id (the server's app_id). */
class AppItem(val packageName: String, val name: String, val detail: String, val icon: String, val url: String)
