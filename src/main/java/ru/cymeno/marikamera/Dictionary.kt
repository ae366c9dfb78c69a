/*
 * Loads a JSON asset into a map of entries plus an optional alias map from a second asset, and
 * answers lookups against them. load reads the "lang" code, takes each entry's word from the field
 * named by that code, and parses a definition only when that word is not blank. lookupImageNet
 * goes through alias to a key and then through lookup, so both assets must agree on keys.
 */
package ru.cymeno.marikamera

import android.content.Context

import java.util.HashMap

import org.json.JSONObject

/** Мариийский словарь из assets/dictionary.json. */
class Dictionary(val langCode: String, val langName: String,
                 private val map: Map<String, Entry>,
                 private val alias: Map<String, String> = emptyMap()) {

    /**
     * The label is lowercased but stored keys are not, so only keys written in lowercase can
     * match; an entry whose word and ru are both blank is treated as absent.
     */
    fun lookup(label: String): Entry? = map[label.lowercase()]?.takeIf { it.word.isNotBlank() || it.ru.isNotBlank() }

    /** Класс ImageNet → русское слово → запись словаря. */
    fun lookupImageNet(cls: String): Entry? = alias[cls]?.let { lookup(it) }

    companion object {
        /**
         * Any JSON error inside, such as a missing senses array, is caught by runCatching and
         * yields null instead of failing the whole load.
         */
        private fun parseDef(o: JSONObject?): Definition? = runCatching {
            if (o == null) return null
            val sensesArr = o.getJSONArray("senses")
            val senses = (0 until sensesArr.length()).map { i ->
                val s = sensesArr.getJSONObject(i)
                val exArr = s.optJSONArray("ex")
                Sense(d = s.optString("d"), lab = s.optString("lab"),
                    ex = (0 until (exArr?.length() ?: 0)).map { j ->
                        val e = exArr!!.getJSONObject(j)
                        Example(e.optString("mhr"), e.optString("ru"))
                    })
            }
            if (senses.isEmpty()) null else Definition(o.optString("stress"), senses, o.optString("source"))
        }.getOrNull()

        fun load(ctx: Context, asset: String = "dictionary.json"): Dictionary {
            val root = JSONObject(ctx.assets.open(asset).bufferedReader().use { it.readText() })
            val lang = root.getString("lang")
            val entries = root.getJSONObject("entries")
            val map = HashMap<String, Entry>()
            for (k in entries.keys()) {
                val o = entries.getJSONObject(k)
                val word = o.optString(lang)
                map[k] = Entry(
                    label = o.optString("label", k),
                    word = word,
                    ru = o.optString("ru"),
                    ruStress = o.optString("ru_stress", o.optString("ru")),
                    needsCheck = o.optString("status") != "ok",
                    def = if (word.isBlank()) null else parseDef(o.optJSONObject("def"))
                )
            }
            // класс ImageNet (английский) -> русское слово; по нему найдём статью и определение
            val alias = HashMap<String, String>()
            // A missing or malformed imagenet_map.json is swallowed here, leaving alias empty so
            // lookupImageNet returns null for every class.
            runCatching {
                val am = JSONObject(ctx.assets.open("imagenet_map.json").bufferedReader().use { it.readText() })
                for (k in am.keys()) alias[k] = am.getString(k)
            }
            return Dictionary(lang, root.optString("name", lang), map, alias)
        }
    }
}
