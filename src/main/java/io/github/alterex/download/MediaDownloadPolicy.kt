/*
 * Holds the rules for media downloads: it maps a type string to a kind and checks URLs and
 * identifiers before a job is queued. It also derives the job key and checks a response's content
 * type and leading bytes against the kind. Each check rejects input by throwing
 * IllegalArgumentException through require.
 */
package io.github.alterex.download

import java.net.URI
import java.security.MessageDigest

object MediaDownloadPolicy {
  /**
   * maxBytes works out to 33,554,432 for IMAGE and 536,870,912 for VIDEO.
   */
  enum class Kind(val mime: String, val extension: String, val maxBytes: Long) {
    IMAGE("image/jpeg", "jpg", 32L * 1024 * 1024),
    VIDEO("video/mp4", "mp4", 512L * 1024 * 1024),
  }

  /**
   * Matching ignores case, so "Animated_GIF" maps to VIDEO.
   */
  fun kind(type: String): Kind =
    when (type.lowercase()) {
      "photo",
      "image",
      -> Kind.IMAGE
      "video",
      "animated_gif",
      -> Kind.VIDEO
      else -> throw IllegalArgumentException("Unsupported media type")
    }

  fun validateUrl(raw: String, kind: Kind): URI {
    // Runs before parsing, so whitespace and control characters never reach URI.
    require(raw.length in 1..4096 && raw.none { it.isWhitespace() || it.isISOControl() }) {
      "Invalid media URL"
    }
    val uri = URI(raw)
    // A missing scheme compares unequal; port -1 means none was given, and an explicit 443 is also
    // allowed.
    require(
      uri.scheme.equals("https", true) &&
        uri.rawUserInfo == null &&
        uri.fragment == null &&
        (uri.port == -1 || uri.port == 443)
    ) { "Only HTTPS CDN URLs are supported" }
    val path = uri.path ?: ""
    when (kind) {
      // length > 7 needs a character after "/media/": "/media/a" passes, "/media/" fails.
      Kind.IMAGE ->
        require(uri.host.equals("pbs.twimg.com", true) && path.startsWith("/media/") && path.length > 7) {
          "Invalid photo CDN URL"
        }
      // length > 5 needs a name before ".mp4": "/a.mp4" passes, "/.mp4" fails.
      Kind.VIDEO ->
        require(uri.host.equals("video.twimg.com", true) && path.endsWith(".mp4", true) && path.length > 5) {
          "Only direct X MP4 URLs are supported"
        }
    }
    return uri
  }

  fun validateId(value: String): String {
    // code < 128 limits letters and digits to ASCII, so "é" is rejected.
    require(value.length in 1..80 && value.all { (it.isLetterOrDigit() && it.code < 128) || it == '_' || it == '-' }) {
      "Invalid media identifier"
    }
    return value
  }

  // Hex SHA-256 of the identifiers and URL, used as the unique work name
  fun key(url: String, tweetId: String, mediaId: String): String {
    // Newline separators keep fields apart, and validated ids cannot contain a newline.
    val digest = MessageDigest.getInstance("SHA-256")
      .digest("$tweetId\n$mediaId\n$url".toByteArray())
    // 32 digest bytes become 64 lowercase hex characters, with a negative byte such as -1
    // formatted as "ff".
    return digest.joinToString("") { "%02x".format(it) }
  }

  fun contentType(header: String?, kind: Kind): String {
    // Parameters are dropped and case folded: "Video/MP4; x=1" becomes "video/mp4", and a null
    // header becomes empty and is rejected.
    val value = header.orEmpty().substringBefore(';').trim().lowercase()
    val accepted =
      when (kind) {
        // The returned type may differ from Kind.mime, since four image types pass.
        Kind.IMAGE -> value in setOf("image/jpeg", "image/png", "image/webp", "image/gif")
        Kind.VIDEO -> value == "video/mp4"
      }
    require(accepted) { "Unexpected media content type" }
    return value
  }

  fun extension(mime: String): String =
    when (mime) {
      "image/jpeg" -> "jpg"
      "image/png" -> "png"
      "image/webp" -> "webp"
      "image/gif" -> "gif"
      "video/mp4" -> "mp4"
      else -> throw IllegalArgumentException("Unsupported media content type")
    }

  /**
   * count is the number of bytes filled in, and each branch checks it before indexing.
   */
  fun verifyHeader(bytes: ByteArray, count: Int, mime: String) {
    // True when the bytes at offset spell out the given ASCII text
    fun ascii(offset: Int, text: String): Boolean =
      count >= offset + text.length &&
        text.indices.all { (bytes[offset + it].toInt() and 0xFF) == text[it].code }
    val accepted =
      when (mime) {
        "image/jpeg" -> count >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()
        "image/png" -> count >= 8 && bytes.take(8).toByteArray().contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        "image/webp" -> ascii(0, "RIFF") && ascii(8, "WEBP")
        "image/gif" -> ascii(0, "GIF87a") || ascii(0, "GIF89a")
        "video/mp4" -> ascii(4, "ftyp")
        else -> false
      }
    // An unlisted mime reaches this point as false and is rejected.
    require(accepted) { "Media bytes do not match their content type" }
  }
}
