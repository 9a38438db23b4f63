package chat.ui

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import listeners.ChatActionListener
import listeners.WidgetActionListener
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Records what the card rows hand to the chat screen's listeners. */
class RecordingListener : ChatActionListener, WidgetActionListener {
    val events = mutableListOf<String>()
    val widgetActions = mutableListOf<List<Any?>>()

    override fun onCardImageClick(message: Message) { events += "image:" + message.id }
    override fun onActionClick() { events += "action" }
    override fun openFile(file: File) { events += "open:" + file.name }
    override fun onElementClick(message: Message, position: Int) { events += "element:$position" }
    override fun onHideInputSelected() { events += "hideInput" }
    override fun onWidgetAction(display: String?, type: Message.MessageType?, value: String?, extra: String?) {
        widgetActions += listOf(display, type, value, extra)
    }
}

/** Starts the library's init provider, as the host app's start does, so its preferences work. */
fun startLibrary() {
    org.robolectric.Robolectric.setupContentProvider(com.zoho.livechat.android.provider.MobilistenInitProvider::class.java)
}

fun themedContext(): Context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_LiveChat)

/** Inflates a card's row as the messages adapter does: the row, and its bubble layout. */
fun inflateRow(layout: Int, context: Context = themedContext()): Pair<View, ConstraintLayout> {
    val row = LayoutInflater.from(context).inflate(layout, FrameLayout(context), false)
    return row to row.findViewById(R.id.message_layout)
}

fun chat(status: Int) = SalesIQChat().apply {
    this.status = status
    convID = "conv-1"
    visitorid = "visitor-1"
}

/** Lays the row out at phone width, so its lists create their rows. */
fun layOut(row: View) {
    row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    row.layout(0, 0, row.measuredWidth, row.measuredHeight)
}
