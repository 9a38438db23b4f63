package json

import com.google.gson.Gson

/**
 * The one Gson of the library (entities name their JSON fields themselves).
 */
object GsonProvider {
    private val gson = Gson()

    @JvmStatic
    fun getGson(): Gson = gson
}
