/*
 * Normalizes text for accent- and case-insensitive matching, cleans comma-separated tag input, and
 * extracts a web link from free text. searchKey is the shared normalizer that addTags deduplicates
 * on and searchable builds match strings with.
 */
package pt.quavemex.swipevault

import java.net.URI
import java.text.Normalizer

private val diacritics = "\\p{Mn}+".toRegex()
private val spaces = "\\s+".toRegex()
private val urlPattern = "https?://[^\\s<>\"]+".toRegex(RegexOption.IGNORE_CASE)
private val tagSeparators = ",".toRegex()
private val tagControls = "\\p{Cntrl}".toRegex()

fun searchKey(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
    .replace(diacritics, "")
    .lowercase()

/**
 * Existing tags come first, so on a duplicate such as "Café" against new "cafe" the existing
 * spelling is kept; each new tag is cut to 36 characters and the whole list to 20.
 */
fun addTags(existing: List<String>, input: String): List<String> =
    (existing + input.split(tagSeparators).map { it.replace(tagControls, " ").trim().trimStart('#').trim().replace(spaces, " ").take(36).trim() })
        .filter(String::isNotBlank)
        .distinctBy(::searchKey)
        .take(20)

fun webLink(text: String): String? = urlPattern.findAll(text).map { match ->
    val raw = match.value.trimEnd('.', ',', ';', ':', '!', '?', '\'', '"')
    trimUnmatchedClosing(raw)
}.firstOrNull { candidate -> runCatching { val uri = URI(candidate).parseServerAuthority(); uri.userInfo == null && !uri.host.isNullOrBlank() }.getOrDefault(false) }

private fun trimUnmatchedClosing(value: String): String = value
    .foldClosing('(', ')')
    .foldClosing('[', ']')

// Drops trailing closing characters that have no matching opening character.
private fun String.foldClosing(open: Char, close: Char): String {
    var extra = count { it == close } - count { it == open }
    if (extra <= 0) return this
    var out = this
    while (extra > 0 && out.lastOrNull() == close) {
        out = out.dropLast(1)
        extra -= 1
    }
    return out
}

fun searchable(item: Inspiration): String =
    searchKey(listOf(item.title, item.content, item.notes, item.tags.joinToString(" ")).joinToString(" "))
