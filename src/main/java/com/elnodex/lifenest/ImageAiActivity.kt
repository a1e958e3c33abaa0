/*
 * Lets the user type a prompt, sends it as a multipart form to a remote text-to-image endpoint,
 * shows the returned image and can save it to the device's Pictures collection. Three sibling
 * views act as screen states (form, loading and result), and the request code toggles their
 * visibility to move between them. The request runs on OkHttp's background thread, so every view
 * change in its callbacks goes through runOnUiThread. The decoded bitmap is kept in
 * generatedBitmap, which the download button reads, so until a request succeeds that button does
 * nothing.
 */
package com.elnodex.lifenest

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ImageAiActivity : BaseActivity() {

    /**
     * Built once in onCreate; the 60-second connect, read and write timeouts apply to every
     * request this screen makes.
     */
    private lateinit var client: OkHttpClient

    private val TAG = "ImageAiActivity"

    private lateinit var formView: View
    private lateinit var resultView: View
    private lateinit var loadingView: FrameLayout

    private lateinit var promptInput: EditText
    private lateinit var generateImageButton: Button
    private lateinit var resultImageView: ImageView
    private lateinit var downloadButton: Button

    /**
     * Written from the background callback and read by the download listener on the main thread;
     * it stays null until a response is decoded and is replaced by each later success.
     */
    private var generatedBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_ai)

        client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViews()
        setupListeners()
        setupBottomNavigation(R.id.bottom_navigation, R.id.nav_image_ai)
    }

    private fun findViews() {
        formView = findViewById(R.id.form_view)
        resultView = findViewById(R.id.result_view)
        loadingView = findViewById(R.id.loading_view)

        promptInput = findViewById(R.id.prompt_input)
        generateImageButton = findViewById(R.id.generate_image_button)

        resultImageView = findViewById(R.id.result_image_view)
        downloadButton = findViewById(R.id.download_button)
    }

    private fun setupListeners() {
        generateImageButton.setOnClickListener {
            // Trimmed so that a prompt of only spaces counts as empty and shows the error toast
            // instead of sending a request.
            val prompt = promptInput.text.toString().trim()
            if (prompt.isEmpty()) {
                Toast.makeText(this, getString(R.string.prompt_empty_error), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            generateImageFromApi(prompt)
        }

        // Does nothing while no image has been generated.
        downloadButton.setOnClickListener {
            generatedBitmap?.let {
                saveImageToGallery(it)
            }
        }
    }

    /**
     * The toolbar's up arrow is handled like the system back action, closing this screen through
     * the back dispatcher.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Switches to the loading state before the call, then posts the prompt as a form field with
     * the key in an x-api-key header; the callbacks restore the form on failure or show the result
     * view on success.
     */
    private fun generateImageFromApi(prompt: String) {
        loadingView.visibility = View.VISIBLE
        formView.visibility = View.GONE
        resultView.visibility = View.GONE

        //Create request url and authorization
        val url = "https://clipdrop-api.co/text-to-image/v1"
        val apiKey = "YOUR_CLIPDROP_API_KEY" // <-- আপনার API Key এখানে পেস্ট করুন

        //  make request body of request
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("prompt", prompt)
            .build()

        //  make request
        val request = Request.Builder()
            .url(url)
            .addHeader("x-api-key", apiKey)
            .post(requestBody)
            .build()


        // enqueue returns at once; the callbacks below run on an OkHttp worker thread, not the
        // main thread.
        client.newCall(request).enqueue(object : Callback {
            // Called for transport-level failures such as timeouts or no connection; the form
            // comes back with the typed prompt still in place so the user can retry.
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                //API call problem occur
                Log.e(TAG, "API call failed", e)
                runOnUiThread {
                    loadingView.visibility = View.GONE
                    formView.visibility = View.VISIBLE
                    Toast.makeText(this@ImageAiActivity, "Network Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                // isSuccessful means a 2xx status code, and the body is then taken as raw image
                // bytes.
                if (response.isSuccessful) {
                    // picture is successfully
                    response.body?.bytes()?.let { imageBytes ->
                        generatedBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                        // Interface Control
                        runOnUiThread {
                            resultImageView.setImageBitmap(generatedBitmap)
                            loadingView.visibility = View.GONE
                            resultView.visibility = View.VISIBLE
                        }
                    }
                } else {
                    // For a non-2xx reply the error body is read into the log, and only the status
                    // code reaches the user, as in "API Error: 401".
                    Log.e(TAG, "API Error: ${response.code} - ${response.body?.string()}")
                    runOnUiThread {
                        loadingView.visibility = View.GONE
                        formView.visibility = View.VISIBLE
                        Toast.makeText(this@ImageAiActivity, "API Error: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Called on the main thread from the download button; the millisecond timestamp in the name,
     * as in Lifenest_Image_<millis>.jpg, makes each save a new file.
     */
    private fun saveImageToGallery(bitmap: Bitmap) {
        val filename = "Lifenest_Image_${System.currentTimeMillis()}.jpg"
        var fos: java.io.OutputStream? = null
        var image: File? = null

        // From API 29 the image is inserted through MediaStore under Pictures via RELATIVE_PATH.
        // Older releases write a File straight into the public Pictures directory, which fails
        // without the storage permission; fos then stays null and the failure toast is shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val resolver = contentResolver
            val contentValues = android.content.ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            // insert returns null if the row cannot be created, leaving fos null so the failure
            // toast is shown.
            val imageUri: Uri? = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            fos = imageUri?.let { resolver.openOutputStream(it) }
        } else {
            val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            image = File(imagesDir, filename)
            fos = try { FileOutputStream(image) } catch (e: IOException) { null }
        }

        // use closes the stream after writing, and quality 100 is the highest JPEG setting; when
        // fos is null the elvis branch shows the failure toast instead.
        fos?.use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            runOnUiThread {
                Toast.makeText(this, getString(R.string.image_saved_success), Toast.LENGTH_SHORT).show()
            }
        } ?: run {
            runOnUiThread {
                Toast.makeText(this, getString(R.string.image_saved_fail), Toast.LENGTH_SHORT).show()
            }
        }
        // A file written straight into Pictures shows in the gallery once the media scanner has
        // indexed it.
        if (image != null && fos != null) {
            // image is only set on the pre-API-29 branch, so images saved through MediaStore skip
            // this scan.
            MediaScannerConnection.scanFile(this, arrayOf(image.path), arrayOf("image/jpeg"), null)
        }
    }
}
