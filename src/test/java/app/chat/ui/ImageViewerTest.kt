/*
 * Tests the full-screen image viewer opened from image rows in a chat. `picture` uploads a square
 * JPEG to the server's operator file endpoint, then posts an image message that carries the
 * returned size and url. `tapImage` clicks a row's image, and `openViewer` downloads both images
 * before it opens the viewer on the first one. The tests cover the title and subtitle of each
 * page, going back, sharing, downloading to Downloads, bar toggling by local broadcast across
 * pause/resume and stop/start, the download path at API level 28, and a share made before the
 * viewer's images have loaded.
 */
package app.chat.ui

import android.content.Intent
import android.graphics.Bitmap
import android.Manifest
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import chatserver.ChatStore
import com.zoho.livechat.android.R
import database.ChatDatabase
import helpers.FileSizeFormatter
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

class ImageViewerTest : ChatScreenTest() {
    /**
     * This is null once the viewer fragment is removed, which is what the back test asserts.
     */
    private val viewer get() = screen.get().supportFragmentManager.fragments.filterIsInstance<ImageViewerFragment>().firstOrNull()
    private val toolbar get() = viewer!!.requireView().findViewById<Toolbar>(R.id.toolbar)
    private val pager get() = viewer!!.requireView().findViewById<ViewPager>(R.id.imagePager)

    /** The operator sends a JPEG that wide (uploaded to the stand-in); gives its size in bytes. */
    private fun picture(conversation: ChatStore.Conversation, name: String, width: Int, sender: String): Long {
        // The byte count depends on the width and the compression, so the size is read from the
        // server's reply rather than computed.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val file = call(Request.Builder().url("${server.baseUrl}/operator/files?file_name=$name").post(jpeg.toByteArray().toRequestBody())).getAsJsonObject("data")
        operator(conversation, "messages", mapOf("type" to "image", "sender_name" to sender,
            "attachment" to mapOf("fileName" to name, "fileSize" to file["file_size"].asLong, "url" to file["url"].asString)))
        // The tests format this size into the expected subtitle.
        return file["file_size"].asLong
    }

    /** Taps row N's image (1 the oldest); a first tap downloads it, which is awaited. */
    private fun tapImage(row: Int, download: Boolean = false) {
        // Rows count from the oldest item, positions from the newest. With 3 items, row 2 is
        // position 1 and row 3 is position 0.
        val position = fragment.messagesAdapter.itemCount - row
        views.messagesList.scrollToPosition(position)
        // Idling lets the scrolled list lay out so that findViewHolderForAdapterPosition finds the
        // holder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        views.messagesList.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.M4).performClick()
        // The download is done once the message at this position has a localPath in its extras.
        if (download) until { fragment.messagesAdapter.getMessages()[position].extras?.localPath != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun bars() {
        // Sends the local broadcast that the viewer answers by toggling its bars, then idles so
        // the receiver runs before any assertion.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("201"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Two images in the chat; the first opened from its row. */
    private fun openViewer(): List<Long> {
        val conversation = open()
        // Row 1 is the opening question, so the two pictures become rows 2 and 3 and the adapter
        // holds 3 items.
        val sizes = listOf(picture(conversation, "sunset.jpg", 100, "Ravi"), picture(conversation, "beach.jpg", 400, "Mia"))
        until { fragment.messagesAdapter.itemCount == 3 }
        tapImage(2, download = true)
        tapImage(3, download = true)
        // The first two taps downloaded the images. This tap on the already-downloaded first image
        // opens the viewer on it, which is why page 0 is expected.
        tapImage(2)
        // Both images are downloaded, so the pager holds two pages.
        until { pager.adapter?.count == 2 }
        return sizes
    }

    @Test
    fun opensOnTheTappedImageSwipesToTheOtherWithItsTitleAndDateAndGoesBack() {
        val sizes = openViewer()
        assertEquals(0, pager.currentItem)
        assertEquals("Ravi", toolbar.title.toString())
        assertEquals("Today, " + FileSizeFormatter.format(sizes[0]), toolbar.subtitle.toString())
        // The chat's own toolbar stays hidden while the viewer is shown and becomes visible again
        // after going back.
        assertEquals(View.GONE, screen.get().toolbar.visibility)

        pager.currentItem = 1
        assertEquals("Mia", toolbar.title.toString())
        assertEquals("Today, " + FileSizeFormatter.format(sizes[1]), toolbar.subtitle.toString())

        // The navigation button is the toolbar's only ImageButton.
        toolbar.children.filterIsInstance<ImageButton>().single().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(viewer)
        assertEquals(View.VISIBLE, screen.get().toolbar.visibility)
    }

    @Test
    fun sharesAndDownloadsTheShownImageAndTheBroadcastTogglesTheBars() {
        openViewer()
        pager.currentItem = 1
        toolbar.menu.performIdentifierAction(R.id.share, 0)
        // Sharing starts a chooser; the ACTION_SEND intent is wrapped inside it as EXTRA_INTENT.
        val shared = shadowOf(screen.get()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/jpeg", shared.action to shared.type)
        val bytes = app.contentResolver.openInputStream(shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)!!.use { it.readBytes() }

        toolbar.menu.performIdentifierAction(R.id.download, 0)
        // The downloaded file is named after the image and matches the shared bytes exactly.
        assertEquals(bytes.toList(), File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "beach.jpg").readBytes().toList())

        // Back from the share sheet (a pause only): one toggle per broadcast
        screen.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        bars()
        // The first broadcast hides the bars and the second shows them again, so one resume did
        // not leave two receivers.
        assertEquals(View.INVISIBLE, toolbar.visibility)
        bars()
        assertEquals(View.VISIBLE, toolbar.visibility)
    }

    @Test
    fun eachResumeLeavesOneToggleAStoppedOneToo() {
        openViewer()
        screen.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        bars()
        assertEquals(View.INVISIBLE, toolbar.visibility)

        // The share sheet's app stops the chat before it comes back
        toolbar.menu.performIdentifierAction(R.id.share, 0)
        // After a full stop/start cycle, one broadcast moves the toolbar from INVISIBLE back to
        // VISIBLE, so there is still just one toggle per broadcast.
        screen.pause().stop().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        bars()
        assertEquals(View.VISIBLE, toolbar.visibility)
    }

    @Test
    fun aDownloadWithTheGrantOnApi28StillBringsTheAppBarBack() {
        val sdk = Build.VERSION.SDK_INT
        // API level 28 takes the download path that uses the WRITE_EXTERNAL_STORAGE grant. The
        // finally block restores the real level so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            openViewer()
            toolbar.menu.performIdentifierAction(R.id.download, 0)
            toolbar.children.filterIsInstance<ImageButton>().single().performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(View.VISIBLE, screen.get().toolbar.visibility)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun aShareBeforeTheImagesLoadedDoesNothing() {
        picture(open(), "sunset.jpg", 100, "Ravi")
        until { fragment.messagesAdapter.itemCount == 2 }
        tapImage(2, download = true)
        // The store is busy while the viewer opens, so its image list comes after the tap
        val database = ChatDatabase.getInstance(app).writableDatabase
        // An open write transaction holds the database while the viewer opens, so the viewer's
        // image list cannot load before the share is tried.
        database.beginTransaction()
        try {
            tapImage(2)
            toolbar.menu.performIdentifierAction(R.id.share, 0)
        } finally {
            // The transaction ends without setTransactionSuccessful, so anything written inside it
            // is rolled back.
            database.endTransaction()
        }
        // No activity was started, so a share made before the images load does nothing.
        assertNull(shadowOf(screen.get()).nextStartedActivity)
    }
}
