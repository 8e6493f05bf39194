/*
 * Turns tag lists into JSON array text for storage and back.
 */
package pt.quavemex.swipevault

import androidx.room.TypeConverter
import org.json.JSONArray

class TagsConverter {
    @TypeConverter
    fun encode(tags: List<String>): String = JSONArray(tags).toString()

    @TypeConverter
    fun decode(raw: String): List<String> {
        val arr = JSONArray(raw)
        // Reads each element by index, so the text ["a","b"] gives the list a, b.
        return List(arr.length()) { arr.getString(it) }
    }
}
