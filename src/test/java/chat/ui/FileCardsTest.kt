/*
 * Tests the attachment and voice-note rows from upload to playback. A file is posted to a local
 * ChatServer, the message is saved in the repository, and a row is inflated and bound. Clicks then
 * drive a real download through FileDownloader. awaitDownload waits for that job to end and reads
 * the updated message back, so its extras carry the local path. Rows are then rebound with that
 * message to check the downloaded state. The init block points the library at the server before
 * any test runs, and @After stops the server.
 */
package chat.ui

import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import chatserver.ChatServer
import com.google.gson.JsonParser
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.FileNameUtils
import com.zoho.livechat.android.utils.AudioPlayer
import com.zoho.livechat.android.utils.FileDownloader
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import messagesdata.MessagesRepository
import network.ServerUrls
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FileCardsTest {
    private val server = ChatServer.start(0)
    private val listener = RecordingListener()
    /**
     * Lazy, so the singleton is first fetched inside a test, after the init block has already run
     * startLibrary.
     */
    private val repository by lazy { MessagesRepository.getInstance() }

    init {
        startLibrary()
        // This must run before any click, so the library's downloads go to this test's server.
        ServerUrls.setBaseUrl(server.baseUrl)
    }

    @After
    fun stop() = server.stop()

    // Posts a file to the stand-in server as an operator's attachment; its url and size come back.
    private fun attachment(name: String, bytes: ByteArray): Message.Attachment {
        // The server's address is always read from baseUrl and never built by hand.
        val connection = URL(server.baseUrl + "/operator/files?file_name=" + name).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(bytes) }
        // The reply is JSON with a data object. Only file_size and url are read, and that url is
        // what the later download fetches.
        val file = JsonParser.parseString(connection.inputStream.reader().readText()).asJsonObject["data"].asJsonObject
        return Message.Attachment(fileName = name, fileSize = file["file_size"].asLong, url = file["url"].asString)
    }

    private fun sent(id: String, type: Message.MessageType, attachment: Message.Attachment) =
        Message(chatId = "chat-1", id = id, messageType = type, status = Message.MessageStatus.Sent, attachment = attachment).also {
            // Saving the message lets awaitDownload read back the copy that the download updates.
            repository.syncMessage(it, true)
        }

    /**
     * Polls every 20 ms for at most 10 seconds. Each turn idles the main looper so callbacks
     * posted by the download can run. After the deadline it returns whatever the repository holds,
     * so a stalled download fails at the assertions instead of hanging.
     */
    private fun awaitDownload(id: String): Message {
        val until = System.currentTimeMillis() + 10_000
        while (FileDownloader.getInstance().isDownloading(id) && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // first takes the flow's first emission, and single throws if the chat holds zero or
        // several messages with this id.
        return runBlocking { repository.getMessageList(null, "chat-1").data!!.first().single { it.id == id } }
    }

    @Test
    fun attachmentDownloadsFromTheServerThenOpensTheLocalCopy() {
        // Bytes run 0, 1, 2, … and wrap every 256, so a truncated or shifted copy fails the array
        // comparison.
        val bytes = ByteArray(20_000) { it.toByte() }
        val message = sent("1700000000001", Message.MessageType.File, attachment("report.pdf", bytes))
        val (row, layout) = inflateRow(R.layout.card_attachment)
        val holder = AttachmentViewHolder(row, layout, listener)
        holder.bind(chat(2), message)
        assertEquals("report.pdf", row.findViewById<TextView>(R.id.A0).text.toString())
        // 20,000 / 1024 ≈ 19.53, shown with one decimal as 19.5 KB.
        assertEquals("19.5 KB", row.findViewById<TextView>(R.id.C0).text.toString())
        assertEquals("pdf", row.findViewById<TextView>(R.id.x0).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.z0).visibility)

        // Before the download, the click starts the transfer and reports nothing, so
        // listener.events stays empty until the second click.
        row.findViewById<View>(R.id.M4).performClick()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.B0).visibility)
        val downloaded = awaitDownload(message.id)
        val file = File(downloaded.extras!!.localPath!!)
        assertArrayEquals(bytes, file.readBytes())

        // Rebinding with the repository copy, which now has extras.localPath, puts the row in its
        // downloaded state.
        holder.bind(chat(2), downloaded)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.z0).visibility)
        row.findViewById<View>(R.id.M4).performClick()
        // There is exactly one event, because the first click reported none.
        assertEquals(listOf("open:" + file.name), listener.events)
    }

    @Test
    fun voiceNoteDownloadsThenPlaysOneClipAtATime() {
        val id = "1700000000002"
        // Metadata has to be registered for the exact path the downloaded note will have, because
        // the Robolectric shadows look media up by data source.
        val path = FileNameUtils.getFileFromDisk(FileNameUtils.getFileName("note.m4a", id.toLong())).path
        // These 5000 ms later become the 00:05 duration text and the seek bar's max.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(5000, 0))
        val message = sent(id, Message.MessageType.Audio, attachment("note.m4a", ByteArray(4096)))

        // The activity is only built, not created. It serves here as a themed context for
        // inflating the audio row.
        val activity = Robolectric.buildActivity(ChatActivity::class.java).get().apply { setTheme(R.style.Theme_LiveChat) }
        val touches = mutableListOf<Boolean>()
        val (row, layout) = inflateRow(R.layout.card_audio, activity)
        val holder = AudioMessageHolder(row, layout, listener) { touches += it }
        holder.bind(chat(2), message)
        // The first click on a note that has not been downloaded starts its download.
        row.findViewById<View>(R.id.O0).performClick()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.P0).visibility)
        val downloaded = awaitDownload(id)
        // 5000 ms is 5 s, which is 00:05 as minutes and seconds.
        assertEquals("00:05", downloaded.extras!!.mediaDurationText)

        holder.bind(chat(2), downloaded)
        val seekBar = row.findViewById<SeekBar>(R.id.V0)
        assertEquals(5000, seekBar.max)
        row.findViewById<View>(R.id.O0).performClick()
        // The playing url is expected to carry the attachment's file name as a query parameter.
        val url = AudioPlayer.getPlayingUrl()
        assertTrue(url!!.contains("file_name=note.m4a"))

        // Another clip starts: the first one stops where it was.
        val otherPath = FileNameUtils.getFileFromDisk("other.m4a").apply { writeBytes(ByteArray(10)) }.path
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(otherPath), ShadowMediaPlayer.MediaInfo(3000, 0))
        // Extras are filled from the start, so this row binds as already downloaded with no server
        // round trip.
        val other = Message(chatId = "chat-1", id = "1700000000003", messageType = Message.MessageType.Audio, status = Message.MessageStatus.Sent,
            attachment = Message.Attachment(fileName = "other.m4a", fileSize = 10, url = "other"),
            extras = Message.Extras(localPath = otherPath, fileSize = 10, mediaDuration = 3000, mediaDurationText = "00:03"))
        val (otherRow, otherLayout) = inflateRow(R.layout.card_audio, activity)
        AudioMessageHolder(otherRow, otherLayout, listener) { }.bind(chat(2), other)
        otherRow.findViewById<View>(R.id.O0).performClick()
        // Starting the second clip must stop the first, so its url no longer counts as playing.
        assertTrue(AudioPlayer.isNotPlaying(url))
        assertTrue(AudioPlayer.getPlayingUrl()!!.contains("file_name=other.m4a"))
    }
}
