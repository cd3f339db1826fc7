/*
 * Checks that HostMediaSelection.fromModel picks the URL to save from models shaped like the
 * host's media classes, using a schema built here by reflection. For a video it keeps the highest
 * bit rate MP4 on the video CDN, and for a photo it rewrites the URL to the original size.
 */
package io.github.alterex.hook

import java.lang.reflect.Modifier
import org.junit.Assert.assertEquals
import org.junit.Test

data class MediaContentImage(val mediaId: String, val imageUrl: String)
data class MediaContentVideo(val mediaId: String, val variants: List<VideoVariant>, val sourcePostIdentifier: Long?)
data class VideoVariant(val url: String, val bitRate: Int?, val contentType: String)

/**
 * Describes a class by its name, its kind, its toString prefix ("Name(" for a data class) and its
 * instance fields with their type names.
 */
private fun spec(type: Class<*>, kind: String) = MediaModelClass(type.name, kind, "${type.simpleName}(",
    type.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.map { MediaModelField(type.name, it.name, it.type.name) })

/** The schema that MediaModelDiscovery would find for the three models above. */
internal val mediaSchema = MediaModelSchema(
    listOf(spec(MediaContentImage::class.java, "image"), spec(MediaContentVideo::class.java, "video")),
    listOf(spec(VideoVariant::class.java, "variant")),
)

class HostMediaSelectionTest {

    @Test
    fun picksHighestMp4AndOriginalPhoto() {
        val video = MediaContentVideo("v_1", listOf(
            VideoVariant("https://video.twimg.com/pl/a.m3u8", null, "application/x-mpegURL"),
            VideoVariant("https://video.twimg.com/vid/640/a.mp4", 832000, "video/mp4"),
            VideoVariant("https://video.twimg.com/vid/1280/a.mp4", 2176000, "video/mp4"),
            VideoVariant("https://example.com/vid/a.mp4", 9000000, "video/mp4"),
        ), 1234567890L)
        // The playlist has no bit rate and the 9000000 variant sits on another host, so 2176000
        // wins. The last field comes from sourcePostIdentifier.
        assertEquals(HostMediaSelection.Media("https://video.twimg.com/vid/1280/a.mp4", "v_1", "video", "1234567890"),
            HostMediaSelection.fromModel(video, mediaSchema))
        val photo = MediaContentImage("p_2", "https://pbs.twimg.com/media/AbC.jpg?name=small")
        // name=small becomes name=orig and the extension moves into format=jpg. With no post id,
        // the media id p_2 fills the last field.
        assertEquals(HostMediaSelection.Media("https://pbs.twimg.com/media/AbC?format=jpg&name=orig", "p_2", "image", "p_2"),
            HostMediaSelection.fromModel(photo, mediaSchema))
    }
}
