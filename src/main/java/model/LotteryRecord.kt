/*
 * Holds one Thai draw in nullable properties. An entry of the date list is built empty and given
 * its date and id, while a full result is built from the server's field map.
 */
package model

/**
 * One Thai draw: built empty (an entry of the date list, with date and id) or from the map of the
 * server's fields (twoDigit is the last 2 digits, threeDigitBack the last 3, threeDigit the front
 * 3, sameFirst the prizes near the first).
 */
class LotteryRecord() {
    var date: String? = null
    var id: String? = null
    var first: String? = null
    var secondDigit: String? = null
    var thirdDigit: String? = null
    var thirdDigitFront: String? = null
    var nearFirst: String? = null
    var second: String? = null
    var third: String? = null
    var forth: String? = null
    var fifth: String? = null

    /**
     * id is not read from the map, so a record built this way has a null id until it is assigned;
     * any missing key leaves its property null.
     */
    constructor(map: Map<String, String?>) : this() {
        date = map["date"]
        first = map["first"]
        secondDigit = map["twoDigit"]
        thirdDigit = map["threeDigitBack"]
        thirdDigitFront = map["threeDigit"]
        nearFirst = map["sameFirst"]
        second = map["second"]
        third = map["third"]
        forth = map["forth"]
        fifth = map["fifth"]
    }
}
