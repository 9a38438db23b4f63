/*
 * Tests the choice cards: selection chips, the dropdown dialog, the sliders, star rating and
 * phrases. Each test binds messages built with card() and checks what the card sends through
 * RecordingListener's onWidgetAction. A recorded action is a list of display text, message type,
 * value and extra, and the extra is null in every exact match below. Several tests rebind a holder
 * to check that state from an earlier message does not carry over.
 */
package chat.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.slider.Slider
import com.google.gson.JsonParser
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.Meta
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChoiceCardsTest {
    private val listener = RecordingListener()

    /**
     * last sets isLastMessage; every card here uses id m1.
     */
    private fun card(inputCard: Meta.InputCard? = null, displayCard: Meta.DisplayCard? = null, last: Boolean = true) =
        Message(id = "m1", content = "Pick one", isLastMessage = last, meta = Meta(displayCard, inputCard))

    /**
     * Parsed values are compared as JSON trees, so key order and spacing don't affect the
     * assertions.
     */
    private fun options(json: String) = JsonParser.parseString(json)

    // The tappable part of the i-th option chip: container > card > option
    private fun FlexboxLayout.chip(i: Int) = ((getChildAt(i) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0)

    private fun selection(type: MessageType): Pair<SelectionCardHolder, View> {
        val (row, layout) = inflateRow(R.layout.card_selection)
        return SelectionCardHolder(row, layout, listener, type, listener) to row
    }

    @Test
    fun selectionCardSendsTheTappedOptionOrTheChosenOnes() {
        val (single, singleRow) = selection(MessageType.WidgetSingleSelection)
        single.bind(chat(2), card(Meta.InputCard(options = options("""["Yes","No"]"""))))
        // Single selection sends as soon as chip 1 is tapped, with no separate submit.
        singleRow.findViewById<FlexboxLayout>(R.id.O2).chip(1).performClick()

        val (multi, row) = selection(MessageType.WidgetMultiSelect)
        multi.bind(chat(2), card(Meta.InputCard(options = options("""[{"id":"1","text":"Red"},{"id":"2","text":"Blue"}]"""), minimumSelection = 1)))
        row.findViewById<FlexboxLayout>(R.id.O2).chip(1).performClick()
        // Multi-select sends only when B1 is clicked, once the minimum of 1 is met.
        row.findViewById<View>(R.id.B1).performClick()

        assertEquals(listOf("No", MessageType.WidgetSingleSelection, "No", null), listener.widgetActions[0])
        assertEquals(listOf("Blue", MessageType.WidgetMultiSelect), listener.widgetActions[1].take(2))
        // The value is a JSON array of the chosen option objects only, here Blue's.
        assertEquals(options("""[{"id":"2","text":"Blue"}]"""), options(listener.widgetActions[1][2] as String))
    }

    @Test
    fun selectionCardKeepsToItsMinimumAndMaximumAcrossRebinds() {
        val (holder, row) = selection(MessageType.WidgetMultiSelect)
        val chips = row.findViewById<FlexboxLayout>(R.id.O2)
        holder.bind(chat(2), card(Meta.InputCard(options = options("""[{"id":"1","text":"Red"},{"id":"2","text":"Blue"}]"""), maximumSelection = 1)))
        chips.chip(0).performClick()
        chips.chip(1).performClick()
        // With a maximum of 1, the second tap is refused and the n2 toast is shown.
        assertEquals(row.context.getString(R.string.n2), ShadowToast.getTextOfLatestToast())

        // The reused holder now shows plain options, which it sends as plain texts.
        holder.bind(chat(2), card(Meta.InputCard(options = options("""["A","B"]"""), minimumSelection = 2)))
        // Clicking B1 with nothing chosen on the new card fails the minimum of 2.
        row.findViewById<View>(R.id.B1).performClick()
        assertEquals(row.context.getString(R.string.min_selection_message, 2), ShadowToast.getTextOfLatestToast())
        chips.chip(0).performClick()
        chips.chip(1).performClick()
        row.findViewById<View>(R.id.B1).performClick()
        // Only one action was recorded, so the refused tap and the failed submit sent nothing.
        // Plain options send a JSON array of their texts and join them with a comma for display.
        assertEquals(listOf(listOf("A, B", MessageType.WidgetMultiSelect, """["A","B"]""", null)), listener.widgetActions)
    }

    /**
     * Three options, with Blue preselected by its selected flag.
     */
    private val colours = """[{"value":"r","label":"Red"},{"value":"b","label":"Blue","selected":true},{"value":"g","label":"Green"}]"""

    /**
     * Set by openDropdown and rebound by reopen, so a test can reuse one holder across input
     * cards.
     */
    private lateinit var dropdown: MultiSelectCardHolder

    private fun openDropdown(max: Int): Pair<View, android.app.Dialog> {
        // The row is inflated with an activity as its context, so the dialog it opens has an
        // activity window to attach to.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.Theme_LiveChat) }.setup().get()
        val (row, layout) = inflateRow(R.layout.card_multi_select, activity)
        dropdown = MultiSelectCardHolder(row, layout, listener, listener)
        return row to reopen(row, Meta.InputCard(options = options(colours), isMultiple = true, maximumSelection = max, minimumSelection = 1))
    }

    private fun reopen(row: View, inputCard: Meta.InputCard): android.app.Dialog {
        dropdown.bind(chat(2), card(inputCard))
        row.findViewById<View>(R.id.dropdown_container).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog shows after the click once the looper idles, and the latest dialog shown is
        // returned.
        return ShadowDialog.getLatestDialog()
    }

    private fun android.app.Dialog.option(i: Int): View {
        val list = findViewById<RecyclerView>(R.id.options_list)
        // Measuring with zero specs (UNSPECIFIED) and laying out at 800 by 1600 makes the
        // RecyclerView create its rows, so getChildAt finds them.
        list.measure(0, 0)
        list.layout(0, 0, 800, 1600)
        return list.getChildAt(i).findViewById(R.id.option_container)
    }

    /**
     * Counts the children of selected_values_layout, one chip per chosen value.
     */
    private fun android.app.Dialog.chips() = findViewById<ViewGroup>(R.id.selected_values_layout).childCount

    @Test
    fun dropdownCardSearchesItsOptionsAndSendsTheChosenValues() {
        val (_, dialog) = openDropdown(max = 0)
        // Called only for its layout side effect; the preselected Blue already shows as one chip.
        dialog.option(1)
        assertEquals(1, dialog.chips())
        dialog.findViewById<EditText>(R.id.search_edit_text).setText("gre")
        // The query "gre" leaves only Green, so position 0 now means Green.
        assertEquals(1, dialog.findViewById<RecyclerView>(R.id.options_list).adapter!!.itemCount)
        dialog.option(0).performClick()
        dialog.findViewById<View>(R.id.submit_button).performClick()

        assertEquals(listOf("Blue, Green", MessageType.WidgetInputDropdown), listener.widgetActions[0].take(2))
        // The sent objects keep value and label but not the selected flag, and the preselected
        // value comes first.
        assertEquals(options("""[{"value":"b","label":"Blue"},{"value":"g","label":"Green"}]"""), options(listener.widgetActions[0][2] as String))
    }

    @Test
    fun dropdownCardStopsAtItsMaximumAndKeepsOneChipAValue() {
        val (row, dialog) = openDropdown(max = 2)
        // Green joins the preselected Blue and reaches the maximum of 2, so Red is refused with
        // the toast.
        dialog.option(2).performClick()
        dialog.option(0).performClick()
        assertEquals(row.context.getString(R.string.max_selection_reached), ShadowToast.getTextOfLatestToast())
        // Removing the preselected value's chip removes it; each value keeps a single chip.
        dialog.findViewById<ViewGroup>(R.id.selected_values_layout).getChildAt(0).findViewById<View>(R.id.chip_remove).performClick()
        // Removing Blue's chip leaves Green's as the only one.
        assertEquals(1, dialog.chips())
        // In single mode, checking another option's box drops the preselected one too.
        val single = reopen(row, Meta.InputCard(options = options(colours)))
        // Checking Red in single mode replaces Blue, leaving one chip.
        single.option(0).findViewById<View>(R.id.option_checkbox).performClick()
        assertEquals(1, single.chips())
        // No submit was pressed in this test, so nothing was sent.
        assertTrue(listener.widgetActions.isEmpty())
    }

    @Test
    fun dropdownCardReboundTakesNoOldPreselectionAndSearchesWithoutOptions() {
        val (row, _) = openDropdown(max = 0)
        // The rebound card offers only Apple and has no preselection.
        val dialog = reopen(row, Meta.InputCard(options = options("""[{"value":"a","label":"Apple"}]"""), isMultiple = true))
        dialog.option(0).performClick()
        dialog.findViewById<View>(R.id.submit_button).performClick()
        // The display text is Apple alone, so Blue from the first bind was not carried over.
        assertEquals("Apple", listener.widgetActions[0][0])

        val empty = reopen(row, Meta.InputCard(isMultiple = true))
        empty.findViewById<EditText>(R.id.search_edit_text).setText("a")
        // A card with no options still searches, and the query shows no_match_text.
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.no_match_text).visibility)
    }

    /**
     * default becomes the input card's defaultValue, which is looked up among values.
     */
    private fun slider(type: MessageType, values: List<String>, default: String? = null): Pair<View, SliderHolder> {
        val (row, layout) = inflateRow(R.layout.card_slider)
        val holder = SliderHolder(row, layout, listener, type, listener)
        holder.bind(chat(2), card(Meta.InputCard(values = values, defaultValue = default)))
        return row to holder
    }

    @Test
    fun sliderCardsSendTheChosenValueOrRange() {
        val (single, _) = slider(MessageType.WidgetSlider, listOf("1", "2", "3", "4"), default = "3")
        assertEquals("3", single.findViewById<TextView>(R.id.sliderValueText).text.toString())
        // The max label shows the last value, 4.
        assertEquals("4", single.findViewById<TextView>(R.id.sliderMaxText).text.toString())
        single.findViewById<View>(R.id.sendButton).performClick()

        val (range, _) = slider(MessageType.WidgetRangeSlider, listOf("1000", "2000", "3000"))
        range.findViewById<View>(R.id.sendButton).performClick()

        // The single slider sends its value text. The range slider, with no default, covers the
        // first two stops: it sends their indexes 0 and 1 and shows their values with thousands
        // grouping.
        assertEquals(listOf(listOf("3", MessageType.WidgetSlider, "3", null),
                listOf("1,000 - 2,000", MessageType.WidgetRangeSlider, """["0","1"]""", null)), listener.widgetActions)
    }

    @Test
    fun rangeSliderReboundOnTheSameStopsShowsTheNewRange() {
        val (row, holder) = slider(MessageType.WidgetRangeSlider, listOf("10", "20", "30"))
        holder.bind(chat(2), card(Meta.InputCard(values = listOf("100", "200", "300"))))
        // Rebinding with the same number of stops must still refresh the label to the new values.
        assertEquals("100 - 200", row.findViewById<TextView>(R.id.sliderValueText).text.toString())
    }

    @Test
    fun sliderStartsOnTheFirstValueWithoutAKnownDefaultAndFollowsTheThumb() {
        val (row, _) = slider(MessageType.WidgetSlider, listOf("1", "2", "3"), default = "9")
        val label = row.findViewById<TextView>(R.id.sliderValueText)
        // 9 is not among the values, so the slider starts on the first one, 1.
        assertEquals("1", label.text.toString())
        row.findViewById<Slider>(R.id.singleSlider).value = 2f
        // The slider's value is an index into values, so 2f shows the third value, 3.
        assertEquals("3", label.text.toString())
    }

    private fun stars(chatStatus: Int, level: Int): View {
        val (row, layout) = inflateRow(R.layout.card_star_rating)
        // level goes into the input card, and the chat status is passed through chat().
        StarRatingViewHolder(row, layout, listener, listener).bind(chat(chatStatus), card(Meta.InputCard(level = level)))
        return row
    }

    @Test
    fun ratingCardSendsTheTappedStarAfterAMoment() {
        val row = stars(2, 5)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.G7).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.I7).visibility)
        row.findViewById<View>(R.id.E7).performClick()
        // The tap on E7 sends nothing at once.
        assertTrue(listener.widgetActions.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // After 100 ms the delayed send has run, and rating 4 is recorded.
        assertEquals(listOf(listOf("4", MessageType.WidgetStarRating, "4", null)), listener.widgetActions)
    }

    @Test
    fun ratingCardShowsAllTenStarsOrNoneOnceTheChatIsClosed() {
        // With level 10, x7 shows at status 2, while status 4 hides S2.
        assertEquals(View.VISIBLE, stars(2, 10).findViewById<View>(R.id.x7).visibility)
        assertEquals(View.GONE, stars(4, 10).findViewById<View>(R.id.S2).visibility)
    }

    private fun phrases(chatStatus: Int): FlexboxLayout {
        val (row, layout) = inflateRow(R.layout.card_phrase)
        // The empty middle phrase gets no chip, so only Hi and Bye appear.
        PhraseCardHolder(row, layout, listener, listener).bind(chat(chatStatus),
            card(displayCard = Meta.DisplayCard(phrases = listOf(Meta.DisplayCard.Phrase("Hi"), Meta.DisplayCard.Phrase(""), Meta.DisplayCard.Phrase("Bye")))))
        return row.findViewById(R.id.v6)
    }

    @Test
    fun phraseCardSendsTheTappedPhrase() {
        val chips = phrases(2)
        assertEquals(2, chips.childCount)
        assertEquals("Bye", chips.getChildAt(1).findViewById<TextView>(R.id.X7).text.toString())
        chips.getChildAt(1).findViewById<View>(R.id.Y7).performClick()
        // Phrase taps are sent with type WidgetInputDropdown, using the phrase as both display and
        // value.
        assertEquals(listOf(listOf("Bye", MessageType.WidgetInputDropdown, "Bye", null)), listener.widgetActions)
    }

    @Test
    fun phraseCardOffersNoPhrasesOnceTheChatIsClosed() {
        // At status 4 the whole v6 layout is hidden.
        assertEquals(View.GONE, phrases(4).visibility)
    }
}
