/*
 * Covers the attachment flows of the chat screen in one test. A picked file is uploaded and
 * appears as a file message that carries its size. A larger file is refused with a dialog, and a
 * camera capture arrives as a JPEG image message. Each flow clicks a control on the screen, then
 * `answer` returns the result of the activity the screen started, and the test waits on the
 * server's conversation.
 */
package app.chat.ui

import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.io.RandomAccessFile

class ChatFilesTest : ChatScreenTest() {

    /**
     * Makes a file of exactly `bytes` bytes in the cache folder and returns it as a content URI in
     * the picker's result data, under the library's file provider authority.
     */
    private fun picked(name: String, bytes: Long): Intent {
        val file = File(app.cacheDir, name)
        // setLength sizes the file without writing any content, so the 51200000-byte file costs
        // almost nothing to make.
        RandomAccessFile(file, "rw").use { it.setLength(bytes) }
        return Intent().setData(FileProvider.getUriForFile(app, app.packageName + ".livechat.files", file))
    }

    // One test: the file provider keeps the app's folders of the first use
    @Test
    fun sharesAPickedFileRefusesOnePastTheLimitAndSendsACameraPhoto() {
        settings("file_sharing_enabled" to true)
        val conversation = open()
        views.attachmentLayout.performClick()
        answer(picked("notes.txt", 1200))
        val message = await { conversation.messages.find { it.type == "file" } }
        assertEquals(1200, message.message.getAsJsonObject("attachment").get("fileSize").asInt)

        views.attachmentLayout.performClick()
        answer(picked("movie.mp4", 51200000))
        assertEquals("The file is too large to share (50 MB at most).", await { dialog() }.let { dialogText() })
        // The count still being 1 shows that the oversized file was never sent, whether it would
        // have been typed as a file or as a video.
        assertEquals(1, conversation.messages.count { it.type == "file" || it.type == "video" })

        views.cameraLayout.performClick()
        // The test writes a real 40×30 JPEG to the EXTRA_OUTPUT URI the screen put in the camera
        // intent, and then reports success with an empty result.
        answer(Intent()) { camera ->
            app.contentResolver.openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
        }
        val photo = await { conversation.messages.find { it.type == "image" } }
        assertEquals("image/jpeg", photo.message.getAsJsonObject("attachment").get("fileMimeType").asString)
    }
}
