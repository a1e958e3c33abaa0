/*
 * Drives the cooking, travel, astrology, prompt and image screens through Robolectric, each opened
 * from its dashboard card. Each test first checks that bad input is refused, either by a toast or
 * by nothing happening while the form stays up. It then sends valid input and waits with awaitUi
 * for the result view. Expected texts follow one pattern per section, made of heading, number and
 * input, e.g. "Itinerary 1 for Paris". The last test runs every screen inside withNetworkDown and
 * expects each one to return to its form with a toast.
 */
package com.elnodex.lifenest

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import com.google.android.material.chip.Chip
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The cooking, travel, astrology, prompt and image screens against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AssistantsTest {
    @Before
    fun startStub() = ensureApiStub()

    /**
     * These small view helpers make each step read as type, click or shows; shows is true only for
     * VISIBLE, so INVISIBLE and GONE both read as hidden.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private val Activity.root: View get() = window.decorView
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun cookingGivesIngredientsInstructionsAndTips() {
        val screen = openFrom(dashboard(), R.id.cooking_card, CookingActivity::class.java).get().root
        // Whitespace-only input must not start a request: the chat view stays and no loading view
        // appears.
        screen.type(R.id.message_input, "   ")
        screen.click(R.id.send_button)
        assertTrue(screen.shows(R.id.chat_view) && !screen.shows(R.id.loading_view))

        screen.type(R.id.message_input, "Pho")
        screen.click(R.id.send_button)
        awaitUi { screen.shows(R.id.recipe_view) }
        // trim() lets the ingredients text carry surrounding whitespace; the instructions are
        // compared exactly and are numbered "1." to "3.".
        assertEquals("• Ingredients 1 for Pho\n• Ingredients 2 for Pho\n• Ingredients 3 for Pho", screen.text(R.id.ingredients_text).trim())
        assertEquals("1. Instructions 1 for Pho\n2. Instructions 2 for Pho\n3. Instructions 3 for Pho", screen.text(R.id.instructions_text))
        // Only the start is checked, so the tips may run past two lines.
        assertTrue(screen.text(R.id.tips_text).startsWith("• Chef's Tips 1 for Pho\n• Chef's Tips 2"))
        // Once the recipe shows, loading is hidden and send is enabled again.
        assertTrue(!screen.shows(R.id.loading_view) && screen.findViewById<View>(R.id.send_button).isEnabled)
    }

    @Test
    fun travelGivesTheFiveSections() {
        val screen = openFrom(dashboard(), R.id.travel_card, TravelActivity::class.java).get().root
        screen.type(R.id.message_input, "Paris")
        screen.click(R.id.send_button)
        awaitUi { screen.shows(R.id.travel_plan_view) }
        // Each section holds three lines of its heading, number and city, e.g. "Local Tips 2 for
        // Paris".
        mapOf(
            R.id.itinerary_text_content to "Itinerary", R.id.best_time_text_content to "Best Time to Visit",
            R.id.budget_text_content to "Estimated Budget (per person)", R.id.local_tips_text_content to "Local Tips",
            R.id.booking_text_content to "Booking Suggestions"
        ).forEach { (id, heading) ->
            assertEquals((1..3).joinToString("\n") { "$heading $it for Paris" }, screen.text(id))
        }
    }

    @Test
    fun astrologySendsThePickedDateAndGivesThreeSections() {
        val activity = openFrom(dashboard(), R.id.astrology_card, AstrologyActivity::class.java).get()
        val screen = activity.root
        // A name alone, without a birthplace, is refused.
        screen.type(R.id.name_input, "Ann")
        screen.click(R.id.generate_report_button)
        assertEquals(activity.getString(R.string.fill_all_details), toast())
        // A blank name with a birthplace is also refused, so a name of only spaces does not count.
        screen.type(R.id.name_input, " ")
        screen.type(R.id.birthplace_input, "Hanoi")
        screen.click(R.id.generate_report_button)
        assertEquals(activity.getString(R.string.fill_all_details), toast())
        assertTrue(screen.shows(R.id.details_form_view) && !screen.shows(R.id.loading_view))

        screen.type(R.id.name_input, "Ann")
        screen.findViewById<NumberPicker>(R.id.day_picker).value = 7
        // Month picker values start at 0: value 2 reads as March in the report.
        screen.findViewById<NumberPicker>(R.id.month_picker).value = 2
        screen.findViewById<NumberPicker>(R.id.year_picker).value = 1995
        screen.click(R.id.generate_report_button)
        awaitUi { screen.shows(R.id.report_view) }
        assertEquals("Personality Profile 1 for Ann, March 7, 1995, Hanoi", screen.text(R.id.personality_text).lines()[0])
        assertTrue(screen.text(R.id.career_text).startsWith("Career & Finance 1 for Ann"))
        assertTrue(screen.text(R.id.love_text).startsWith("Love & Relationships 1 for Ann"))
    }

    @Test
    fun promptGeneratorChecksTheFormGeneratesRegeneratesAndCopies() {
        val activity = openFrom(dashboard(), R.id.prompts_card, PromptGeneratorActivity::class.java).get()
        val screen = activity.root
        // Validation runs in the order idea, type, style, and each missing field gives its own
        // toast.
        screen.click(R.id.generate_prompt_button)
        assertEquals(activity.getString(R.string.error_idea_empty), toast())
        screen.type(R.id.idea_input, "a cat")
        screen.click(R.id.generate_prompt_button)
        assertEquals(activity.getString(R.string.error_type_empty), toast())
        // The style section appears only once the Image chip is checked.
        assertTrue(!screen.shows(R.id.style_section))
        screen.findViewById<Chip>(R.id.chip_image).isChecked = true
        assertTrue(screen.shows(R.id.style_section))
        screen.click(R.id.generate_prompt_button)
        assertEquals(activity.getString(R.string.error_style_empty), toast())
        assertTrue(screen.shows(R.id.form_view) && !screen.shows(R.id.loading_view))

        screen.findViewById<Chip>(R.id.chip_anime).isChecked = true
        screen.click(R.id.generate_prompt_button)
        awaitUi { screen.shows(R.id.result_view) }
        // The request sends one message built from idea, type and style joined by commas.
        assertEquals("deepseek-chat answers \"a cat, Image, Anime\" (1 message in the request).", screen.text(R.id.generated_prompt_text))

        screen.type(R.id.idea_input, "a dog")
        screen.findViewById<Chip>(R.id.chip_text).isChecked = true
        // Regenerate ignores the edited form and repeats the last request, so the result still
        // holds "a cat, Image, Anime".
        screen.click(R.id.regenerate_button)
        // The result view hides right after the click, before the new reply shows.
        assertTrue(!screen.shows(R.id.result_view))
        awaitUi { screen.shows(R.id.result_view) }
        assertTrue(screen.text(R.id.generated_prompt_text).contains("a cat, Image, Anime"))

        screen.click(R.id.copy_button)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(screen.text(R.id.generated_prompt_text), clipboard.primaryClip?.getItemAt(0)?.text.toString())
        assertEquals(activity.getString(R.string.prompt_copied), toast())

        // A fresh generate reads the form: with Text checked, the style section hides and the
        // style goes out as N/A.
        screen.click(R.id.generate_prompt_button)
        awaitUi { screen.shows(R.id.result_view) }
        assertTrue(!screen.shows(R.id.style_section))
        assertTrue(screen.text(R.id.generated_prompt_text).contains("\"a dog, Text, N/A\""))
    }

    @Test
    fun imageAiShowsTheImageAndSavesIt() {
        val activity = openFrom(dashboard(), R.id.image_ai_card, ImageAiActivity::class.java).get()
        val screen = activity.root
        screen.click(R.id.generate_image_button)
        assertEquals(activity.getString(R.string.prompt_empty_error), toast())
        // A 1001-character prompt is expected to come back as HTTP 400, and the screen returns to
        // its form.
        screen.type(R.id.prompt_input, "x".repeat(1001))
        screen.click(R.id.generate_image_button)
        awaitUi { screen.shows(R.id.form_view) && !screen.shows(R.id.loading_view) }
        assertEquals("API Error: 400", toast())

        screen.type(R.id.prompt_input, "a red fox")
        screen.click(R.id.generate_image_button)
        awaitUi { screen.shows(R.id.result_view) }
        val image = screen.findViewById<ImageView>(R.id.result_image_view).drawable as BitmapDrawable
        // A width of 128 shows that the returned image was decoded into the view.
        assertEquals(128, image.bitmap.width)
        screen.click(R.id.download_button)
        assertEquals(activity.getString(R.string.image_saved_success), toast())
        // From Android 10 on, the image goes in through MediaStore, seen here as the last insert.
        val saved = shadowOf(activity.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("image/jpeg", saved.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))

        // Before Android 10 the file goes straight into Pictures, and the gallery must be told.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            screen.click(R.id.download_button)
        } finally {
            // finally restores SDK_INT to 35 even if the click throws, so later tests do not run
            // as Android 9.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        assertEquals(activity.getString(R.string.image_saved_success), toast())
        // single() requires exactly one scanned path, the file just written.
        val file = File(ShadowMediaScannerConnection.getSavedPaths().single())
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file.parentFile)
        assertTrue(file.length() > 0)
    }

    /**
     * Per screen: the dashboard card, the activity, the text input, the submit button and the form
     * view that must return after a failure.
     */
    private class Form(val card: Int, val screen: Class<out Activity>, val input: Int, val submit: Int, val form: Int)

    private val forms = listOf(
        Form(R.id.cooking_card, CookingActivity::class.java, R.id.message_input, R.id.send_button, R.id.chat_view),
        Form(R.id.travel_card, TravelActivity::class.java, R.id.message_input, R.id.send_button, R.id.chat_view),
        Form(R.id.astrology_card, AstrologyActivity::class.java, R.id.name_input, R.id.generate_report_button, R.id.details_form_view),
        Form(R.id.prompts_card, PromptGeneratorActivity::class.java, R.id.idea_input, R.id.generate_prompt_button, R.id.form_view),
        Form(R.id.image_ai_card, ImageAiActivity::class.java, R.id.prompt_input, R.id.generate_image_button, R.id.form_view)
    )

    @Test
    fun networkFailureReturnsEachScreenToItsForm() = withNetworkDown {
        for (form in forms) {
            val activity = openFrom(dashboard(), form.card, form.screen).get()
            val screen = activity.root
            // Only some screens have these views; the safe calls skip them elsewhere, so every
            // form passes validation.
            screen.findViewById<EditText>(R.id.birthplace_input)?.setText("Hanoi")
            screen.findViewById<Chip>(R.id.chip_text)?.isChecked = true
            screen.type(form.input, "Pho")
            screen.click(form.submit)
            awaitUi { screen.shows(form.form) && !screen.shows(R.id.loading_view) }
            // The prompt generator shows the plain network_error string, while the other screens
            // prefix "Network Error: " to the message.
            if (activity is PromptGeneratorActivity) assertEquals(activity.getString(R.string.network_error), toast())
            else assertTrue(toast(), toast().startsWith("Network Error: "))
        }
    }
}
