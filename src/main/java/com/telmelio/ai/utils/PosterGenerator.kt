package com.telmelio.ai.utils

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.toColorInt
import androidx.core.net.toUri
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.telmelio.ai.R
import com.telmelio.ai.viewmodel.PosterResource
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Poster image generator
 * Dynamically generates poster bitmap with invitation code
 */
object PosterGenerator {

    private const val TAG = "PosterGenerator"

    /**
     * Generate poster bitmap with invitation code
     * @param context Android context
     * @param backgroundResId Background image resource ID
     * @param invitationCode User's invitation code
     * @return Poster bitmap with invitation code drawn
     */
    fun generatePosterBitmap(
        context: Context,
        backgroundResId: Int,
        invitationCode: String
    ): Bitmap {
        // 1. Load background bitmap
        val options = BitmapFactory.Options().apply {
            // This asks for a mutable decode so the Canvas can draw on it directly. The copy below
            // covers a decode that still comes back immutable.
            inMutable = true
        }
        val bitmap = BitmapFactory.decodeResource(context.resources, backgroundResId, options)

        // Ensure bitmap is mutable
        val mutableBitmap = if (bitmap.isMutable) {
            bitmap
        } else {
            bitmap.copy(Bitmap.Config.ARGB_8888, true)
        }

        // 2. Create Canvas
        val canvas = Canvas(mutableBitmap)

        // 3. Configure paint
        val paint = Paint().apply {
            color = Color.parseColor("#E356C5") // Magenta color
            textSize = 48f // Adjust size to fit poster
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }

        // 4. Calculate text position (bottom center)
        val text = "Invitation Code: $invitationCode"
        val textWidth = paint.measureText(text)
        // x goes negative when the text is wider than the bitmap, and the text is then clipped at
        // both sides.
        val x = (mutableBitmap.width - textWidth) / 2
        // This is the baseline position, so descenders hang below the 200px mark.
        val y = mutableBitmap.height - 200f // 200px from bottom

        // 5. Draw text
        canvas.drawText(text, x, y, paint)

        return mutableBitmap
    }

    /**
     * Generate Voice Input poster with specific layout
     * @param context Android context
     * @param invitationCode User's invitation code
     * @param userMessage Optional custom message to display in poster
     * @return Generated poster bitmap with invitation code
     */
    fun generateVoiceInputPoster(
        context: Context,
        invitationCode: String,
        backgroundRes: Int = R.drawable.share_background_voice,
        userMessage: String = "Real-time transcription refines your words with personalized polish."
    ): Bitmap {
        // Canvas size: 1080 x 1640
        val width = 1080
        val height = 1640
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 1. Draw background
        drawBackground(canvas, context, width, height, backgroundRes)

        // 2. Draw logo (top center)
        drawLogo(canvas, context, width, height)

        // 3. Draw pig_mic (upper middle)
        drawPigMic(canvas, context, width, height)

        // 4. Draw "Voice Input" title (below pig_mic)
        drawVoiceInputTitle(canvas, width, height)

        // 5. Draw user message text
        drawDescriptionText(canvas, width, height, userMessage)

        // 6. Draw invitation code (with gradient)
        drawInvitationCode(canvas, width, height, invitationCode)

        // 7. Draw QR code area
        drawQRCodeArea(canvas, context, width, height)

        // 8. Draw App Store button
        drawAppStoreButton(canvas, context, width, height)

        // 9. Draw Google Play button
        drawGooglePlayButton(canvas, context, width, height)

        return bitmap
    }

    /**
     * Generate Voice Input poster using a PosterResource (local/remote/cached)
     * If the resource is remote, it will be downloaded into a bitmap.
     * If download fails, it falls back to the local default poster background.
     */
    suspend fun generateVoiceInputPosterWithResource(
        context: Context,
        invitationCode: String,
        posterResource: PosterResource,
        recognizedText: String = "Real-time transcription refines your words with personalized polish.",
        title: String = "Voice Input",
        titleColor: String = "#FFFFFF",
        showLogo: Boolean = true
    ): Bitmap = withContext(Dispatchers.Default) {
        // Every position and size below is derived from this fixed 1080 x 1640 canvas. Changing it
        // rescales the fractional offsets but not the pixel constants such as qrSize or
        // buttonWidth.
        val width = 1080
        val height = 1640
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 1. Load background from resource
        val bgBitmap = when (posterResource) {
            is PosterResource.Remote -> {
                Log.d(TAG, "Loading remote poster background: ${posterResource.url}")
                // Both remote and cached sources fall back to the bundled share_background_voice
                // when they yield no bitmap. The Local branch has no such fallback.
                downloadImageToBitmap(context, posterResource.url) ?: run {
                    BitmapFactory.decodeResource(context.resources, R.drawable.share_background_voice)
                }
            }
            is PosterResource.Cached -> {
                Log.d(TAG, "Loading cached poster background: ${posterResource.filePath}")
                BitmapFactory.decodeFile(posterResource.filePath)
                    ?: BitmapFactory.decodeResource(context.resources, R.drawable.share_background_voice)
            }
            is PosterResource.Local -> {
                Log.d(TAG, "Loading local poster background: ${posterResource.resId}")
                BitmapFactory.decodeResource(context.resources, posterResource.resId)
            }
        }

        // Scaling to exactly 1080 x 1640 ignores the source aspect ratio, so backgrounds of any
        // other ratio are stretched.
        val scaledBg = Bitmap.createScaledBitmap(bgBitmap, width, height, true)
        canvas.drawBitmap(scaledBg, 0f, 0f, null)
        scaledBg.recycle()
        // createScaledBitmap can hand back the source object itself when it already has the target
        // size. Recycling it a second time is avoided by comparing references here.
        if (bgBitmap != scaledBg) {
            bgBitmap.recycle()
        }

        // 2. Draw logo (top center)
        drawLogo(canvas, context, width, height)

        // 3. Draw pig_mic (upper middle)
        if (showLogo) {
            drawPigMic(canvas, context, width, height)
        }

        // 4. Draw poster title
        drawVoiceInputTitle(canvas, width, height, title, titleColor)

        // 5. User message text
        drawDescriptionText(canvas, width, height, recognizedText)

        // 6. invitation code
        drawInvitationCode(canvas, width, height, invitationCode)

        // 7. QR code area
        drawQRCodeArea(canvas, context, width, height)

        // 8. App Store button
        drawAppStoreButton(canvas, context, width, height)

        // 9. Google Play button
        drawGooglePlayButton(canvas, context, width, height)

        bitmap
    }

    /**
     * Download a remote image into a bitmap, giving up after 3 seconds
     */
    private suspend fun downloadImageToBitmap(context: Context, url: String): Bitmap? = withContext(
        Dispatchers.IO) {
        try {
            // A timeout yields null rather than throwing, so a slow download falls back to the
            // bundled background after 3000 ms. Coil failures also become null through the
            // non-SuccessResult branch.
            withTimeoutOrNull(3000) {
                val request = ImageRequest.Builder(context)
                    .data(url)
                    .allowHardware(false)
                    .build()
                val imageLoader = Coil.imageLoader(context)
                val result = imageLoader.execute(request)
                if (result is SuccessResult) {
                    result.drawable.toBitmap()
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to download image for poster: $url", e)
            null
        }
    }

    // Draw background image
    private fun drawBackground(
        canvas: Canvas,
        context: Context,
        width: Int,
        height: Int,
        backgroundRes: Int,
    ) {
        val bgBitmap = BitmapFactory.decodeResource(context.resources, backgroundRes)
        val scaledBg = Bitmap.createScaledBitmap(bgBitmap, width, height, true)
        canvas.drawBitmap(scaledBg, 0f, 0f, null)
        scaledBg.recycle()
        bgBitmap.recycle()
    }

    // Draw logo (top center)
    internal fun drawLogo(canvas: Canvas, context: Context, width: Int, height: Int) {
        val logoBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.share_logo)
        val logoWidth = (width * 0.42f).toInt()
        // The height follows the resource's aspect ratio. For example, at 453px wide (1080 * 0.42,
        // truncated), a 2:1 logo becomes 226px tall.
        val logoHeight = (logoWidth * logoBitmap.height.toFloat() / logoBitmap.width).toInt()
        val scaledLogo = Bitmap.createScaledBitmap(logoBitmap, logoWidth, logoHeight, true)
        val logoX = (width - logoWidth) / 2f
        // Place logo near top edge
        val logoY = height * 0.005f
        canvas.drawBitmap(scaledLogo, logoX, logoY, null)
        scaledLogo.recycle()
        logoBitmap.recycle()
    }

    // Draw pig_mic (upper middle)
    internal fun drawPigMic(canvas: Canvas, context: Context, width: Int, height: Int) {
        val pigMicBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.pig_mic)
        val pigWidth = (width * 0.35f).toInt()
        val pigHeight = pigWidth // Keep square
        val scaledPig = Bitmap.createScaledBitmap(pigMicBitmap, pigWidth, pigHeight, true)
        val pigX = (width - pigWidth) / 2f
        // The square icon is 378px wide (1080 * 0.35) and spans y 262.4..640.4. This stays clear
        // of the title, which starts at 738.
        val pigY = height * 0.16f
        canvas.drawBitmap(scaledPig, pigX, pigY, null)
        scaledPig.recycle()
        pigMicBitmap.recycle()
    }

    // Draw "Voice Input" title
    internal fun drawVoiceInputTitle(
        canvas: Canvas,
        width: Int,
        height: Int,
        title: String = "Voice Input",
        titleColor: String = "#FFFFFF"
    ) {
        val titlePaint = TextPaint().apply {
            color = try {
                // parseColor throws IllegalArgumentException for strings it cannot read, such as a
                // missing '#' or a wrong digit count. This catch turns those into white.
                Color.parseColor(titleColor)
            } catch (e: Exception) {
                Color.WHITE // Fallback to white if parsing fails
            }
            textSize = 84f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            // Optimized bold and stroke
            isFakeBoldText = true
            strokeWidth = 2f
            // FILL_AND_STROKE with fake bold widens each glyph by the stroke width on top of the
            // bold typeface. Raising strokeWidth thickens the text further.
            style = Paint.Style.FILL_AND_STROKE
            // Soft, subtle shadow
            setShadowLayer(8f, 0f, 4f, Color.argb(64, 0, 0, 0))
        }

        val titleText = title
        val titleX = width / 2f
        // fontMetrics.ascent is negative, so subtracting it moves the baseline down. This puts the
        // top of the text box at 45% of the height, 738px on a 1640px canvas.
        val titleY = height * 0.45f - titlePaint.fontMetrics.ascent
        canvas.drawText(titleText, titleX, titleY, titlePaint)
    }

    // Draw description text (multi-line with word wrap)
    internal fun drawDescriptionText(canvas: Canvas, width: Int, height: Int, userMessage: String) {
        val descPaint = TextPaint().apply {
            color = Color.WHITE
            textSize = 48f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
            // Soft, subtle shadow
            setShadowLayer(8f, 0f, 4f, Color.argb(64, 0, 0, 0))
            // Optimized bold and stroke
            isFakeBoldText = true
            strokeWidth = 1.5f
            style = Paint.Style.FILL_AND_STROKE
        }

        // Only an empty string gets the default text. A message of spaces is drawn as it is.
        val descText = userMessage.ifEmpty {
            "Real-time transcription refines your words with personalized polish."
        }
        // 1080 * 0.8 = 864px wrap width, centered with a 108px margin on each side. Top-left of
        // the block is (108, 885.6).
        val descWidth = (width * 0.8f).toInt()

        val staticLayout = StaticLayout.Builder.obtain(
            descText,
            0,
            descText.length,
            descPaint,
            descWidth
        )
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(6f, 1.0f)
            .setMaxLines(3)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()

        val descX = (width - descWidth) / 2f
        val descY = height * 0.54f
        canvas.save()
        canvas.translate(descX, descY)
        staticLayout.draw(canvas)
        canvas.restore()
    }

    // Draw invitation code (with gradient color)
    internal fun drawInvitationCode(canvas: Canvas, width: Int, height: Int, invitationCode: String) {
        // Create gradient shader for text
        val gradient = LinearGradient(
            0f, 0f, width.toFloat(), 0f,
            intArrayOf(
                "#70A8EB".toColorInt(),
                "#B38EFF".toColorInt(),
                "#E356C5".toColorInt(),
                "#E764B5".toColorInt(),
                "#F08492".toColorInt(),
                "#F9CE58".toColorInt()
            ),
            null,
            Shader.TileMode.CLAMP
        )

        val codePaint = TextPaint().apply {
            shader = gradient
            textSize = 45f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            // Optimized bold and stroke
            isFakeBoldText = true
            strokeWidth = 1.5f
            style = Paint.Style.FILL_AND_STROKE
        }

        val codeText = "Invitation Code: $invitationCode"
        val codeX = width / 2f
        // As with the title, the top of the text box sits at 69% of the height (1131.6px), and the
        // baseline lies below it.
        val codeY = height * 0.69f - codePaint.fontMetrics.ascent
        canvas.drawText(codeText, codeX, codeY, codePaint)
    }

    // Draw QR code area (with border, semi-transparent background)
    internal fun drawQRCodeArea(canvas: Canvas, context: Context, width: Int, height: Int) {
        val qrBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.share_qr_code)
        val qrSize = 312
        // The QR box is right-aligned to the same 80% column the description uses: (1080 - 864) /
        // 2 + 864 - 312 = 660, so it spans x 660..972. 972 is the column's right edge, 108 + 864.
        val qrX = (width - (width * 0.8f).toInt()) / 2f + (width * 0.8f).toInt() - qrSize
        val qrY = height * 0.76f
        val fullQr = Bitmap.createScaledBitmap(qrBitmap, qrSize, qrSize, true)

        // Draw semi-transparent background rectangle
        val bgPaint = Paint().apply {
            // With eight hex digits parseColor reads the first pair as alpha, which makes this
            // fill partly transparent.
            color = Color.parseColor("#676c774c") // Semi-transparent dark background
            style = Paint.Style.FILL
        }

        val rectF = RectF(qrX, qrY, qrX + qrSize, qrY + qrSize)
        canvas.drawRoundRect(rectF, 36f, 36f, bgPaint)

        // Draw border paint
        val borderPaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            // A vertical fade from opaque to fully transparent white means the border is visible
            // at the top and vanishes toward the bottom edge.
            shader = LinearGradient(
                qrX,
                qrY,
                qrX,
                qrY + qrSize,
                intArrayOf(
                    Color.argb(255, 255, 255, 255), // Solid white at top
                    Color.argb(0, 255, 255, 255)// Transparent white at bottom
                ),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
            )
            isAntiAlias = true
        }

        // Draw border on top
        canvas.drawRoundRect(rectF, 36f, 36f, borderPaint)

        // Center the QR code inside the box
        val centeredQrSize = (qrSize * 0.77f).toInt()
        val scaledQr = Bitmap.createScaledBitmap(qrBitmap, centeredQrSize, centeredQrSize, true)
        val qrOffset = (qrSize - centeredQrSize) / 2f
        canvas.drawBitmap(scaledQr, qrX + qrOffset, qrY + qrOffset, null)

        scaledQr.recycle()
        fullQr.recycle()
        qrBitmap.recycle()
    }

    // Draw App Store button (with semi-transparent background and border)
    internal fun drawAppStoreButton(canvas: Canvas, context: Context, width: Int, height: Int) {
        val buttonY = height * 0.76f
        val buttonX = (width - (width * 0.8f).toInt()) / 2f
        val buttonWidth = 450
        val buttonHeight = 129

        // Draw semi-transparent background rectangle
        val bgPaint = Paint().apply {
            color = Color.parseColor("#676c774c") // Semi-transparent dark background
            style = Paint.Style.FILL
        }

        val rectF = RectF(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight)
        canvas.drawRoundRect(rectF, 36f, 36f, bgPaint)

        // Draw border paint
        val borderPaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            shader = LinearGradient(
                buttonX,
                buttonY,
                buttonX,
                buttonY + buttonHeight,
                intArrayOf(
                    Color.argb(255, 255, 255, 255), // Solid white at top
                    Color.argb(0, 255, 255, 255)// Transparent white at bottom
                ),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
            )
            isAntiAlias = true
        }

        // Draw border on top
        canvas.drawRoundRect(rectF, 36f, 36f, borderPaint)

        // Draw icon
        val appStoreBitmap =
            BitmapFactory.decodeResource(context.resources, R.drawable.share_app_store_icon)
        val iconSize = 57
        val scaledIcon = Bitmap.createScaledBitmap(appStoreBitmap, iconSize, iconSize, true)
        val iconX = buttonX + 30f
        // With 129px buttons and 57px icons this is a 36px inset, which centers the icon
        // vertically.
        val iconY = buttonY + (buttonHeight - iconSize) / 2f
        canvas.drawBitmap(scaledIcon, iconX, iconY, null)

        // Draw text
        val textPaint = TextPaint().apply {
            color = Color.WHITE
            textSize = 48f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            isAntiAlias = true
        }

        val text = "App Store"
        // The label starts 30 + 57 + 24 = 111px right of the button's left edge.
        val textX = iconX + iconSize + 24f
        val textY =
            buttonY + buttonHeight / 2f - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f
        canvas.drawText(text, textX, textY, textPaint)

        scaledIcon.recycle()
        appStoreBitmap.recycle()
    }

    // Draw Google Play button (with semi-transparent background and border)
    internal fun drawGooglePlayButton(canvas: Canvas, context: Context, width: Int, height: Int) {
        val buttonX = (width - (width * 0.8f).toInt()) / 2f
        val buttonWidth = 450
        val buttonHeight = 129
        // This stacks the second button 54px under the first: 1246.4 + 129 + 54 = 1429.4. Its
        // bottom edge, 1558.4, lines up with the bottom of the 312px QR box at 1246.4 + 312.
        val buttonY = height * 0.76f + buttonHeight + 54f // Below App Store button

        // Draw semi-transparent background rectangle
        val bgPaint = Paint().apply {
            color = Color.parseColor("#676c774c") // Semi-transparent dark background
            style = Paint.Style.FILL
        }

        val rectF = RectF(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight)
        canvas.drawRoundRect(rectF, 36f, 36f, bgPaint)

        // Draw border paint
        val borderPaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            shader = LinearGradient(
                buttonX,
                buttonY,
                buttonX,
                buttonY + buttonHeight,
                intArrayOf(
                    Color.argb(255, 255, 255, 255), // Solid white at top
                    Color.argb(0, 255, 255, 255)// Transparent white at bottom
                ),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
            )
            isAntiAlias = true
        }

        // Draw border on top
        canvas.drawRoundRect(rectF, 36f, 36f, borderPaint)

        // Draw icon
        val googlePlayBitmap =
            BitmapFactory.decodeResource(context.resources, R.drawable.share_google_play_icon)
        val iconSize = 57
        val scaledIcon = Bitmap.createScaledBitmap(googlePlayBitmap, iconSize, iconSize, true)
        val iconX = buttonX + 30f
        val iconY = buttonY + (buttonHeight - iconSize) / 2f
        canvas.drawBitmap(scaledIcon, iconX, iconY, null)

        // Draw text
        val textPaint = TextPaint().apply {
            color = Color.WHITE
            textSize = 48f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            isAntiAlias = true
        }

        val text = "Google Play"
        val textX = iconX + iconSize + 24f
        val textY =
            buttonY + buttonHeight / 2f - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f
        canvas.drawText(text, textX, textY, textPaint)

        scaledIcon.recycle()
        googlePlayBitmap.recycle()
    }


    /**
     * Save generated poster bitmap to public gallery (MediaStore)
     * @param context Android context
     * @param bitmap Poster bitmap to save
     * @param fileName Optional file name (default: Sharely_Share_<timestamp>.png)
     * @return Uri of saved image if successful, null otherwise
     */
    suspend fun saveBitmapToGallery(
        context: Context,
        bitmap: Bitmap,
        fileName: String = "Sharely_Share_${System.currentTimeMillis()}.png"
    ): Uri? = withContext(Dispatchers.IO) {
        try {
            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // RELATIVE_PATH exists only from API 29. Older versions get just the name and
                    // MIME type, and the provider chooses the folder.
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Sharely")
                    // On API 29+ IS_PENDING=1 keeps the entry hidden from other apps while the PNG
                    // is written. It must be reset to 0 below, or the image stays invisible in the
                    // gallery.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }

            val contentResolver = context.contentResolver
            // A null insert ends the call with null before anything is written.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                ?: return@withContext null

            contentResolver.openOutputStream(uri)?.use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            }

            // This clears the pending flag set at insert time. ContentValues is cleared first so
            // only IS_PENDING is updated, not the name or path again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.clear()
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                contentResolver.update(uri, contentValues, null, null)
            }

            Log.d(TAG, "Image saved to gallery: $uri")
            uri
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save image to gallery", e)
            null
        }
    }

    /**
     * Share a Bitmap image via system share sheet
     * Saves the bitmap to the cache directory and shares via FileProvider
     *
     * @param context Android context
     * @param bitmap The bitmap image to share
     * @param shareText Text to include with the image
     * @param fileName Name for the temporary file (default: "Sharely_Share.png")
     */
    suspend fun shareBitmapImage(
        context: Context,
        bitmap: Bitmap,
        shareText: String = "Check out Sharely Voice Input!",
        fileName: String = "Sharely_Share.png"
    ) = withContext(Dispatchers.IO) {
        try {
            // 1. Save bitmap to internal storage
            val imagesFolder = File(context.cacheDir, "images")
            imagesFolder.mkdirs()

            // The fixed default name means each share overwrites the previous cache file.
            val imageFile = File(imagesFolder, fileName)
            FileOutputStream(imageFile).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            }

            // 2. Get URI via FileProvider
            val imageUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                imageFile
            )

            // 3. Share on main thread
            withContext(Dispatchers.Main) {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, imageUri)
                    putExtra(Intent.EXTRA_TEXT, shareText)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // NEW_TASK allows launching from a non-Activity context such as the
                    // application context. The chooser gets the same flag for the same reason.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                val chooser = Intent.createChooser(shareIntent, "Share Poster")
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)
            }

        } catch (e: Exception) {
            Log.e(TAG, "Failed to share image", e)
        }
    }

    /**
     * Share to Twitter/X - Try app first, fallback to web
     */
    fun shareToTwitter(context: Context, shareText: String) {
        shareToSocialApp(
            context = context,
            shareText = shareText,
            appPackages = listOf("com.twitter.android", "com.x.android"),
            webUrl = "https://twitter.com/intent/tweet?text=${Uri.encode(shareText)}",
            appName = "Twitter/X"
        )
    }

    /**
     * Share to Telegram - Try app first, fallback to web
     */
    fun shareToTelegram(context: Context, shareText: String) {
        shareToSocialApp(
            context = context,
            shareText = shareText,
            appPackages = listOf("org.telegram.messenger", "org.telegram.messenger.web"),
            webUrl = "https://t.me/share/url?url=${Uri.encode("https://sharely.example/product")}&text=${Uri.encode(shareText)}",
            appName = "Telegram"
        )
    }

    /**
     * Generic function to share to social apps with fallback
     * Tries multiple package names, falls back to web URL when app not found
     *
     * @param context Android context
     * @param shareText Text to share
     * @param appPackages List of possible package names to try (in order of priority)
     * @param webUrl URL to open if app is not installed
     * @param appName Display name of the app (for logging)
     */
    private fun shareToSocialApp(
        context: Context,
        shareText: String,
        appPackages: List<String>,
        webUrl: String,
        appName: String
    ) {
        try {
            val packageManager = context.packageManager

            // Try each package until we find one that's installed
            for (packageName in appPackages) {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, shareText)
                    setPackage(packageName)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                // Check if this package can handle the intent
                if (intent.resolveActivity(packageManager) != null) {
                    Log.d(TAG, "$appName app found, opening share dialog")
                    context.startActivity(intent)
                    return
                }
            }

            // No app found, open web
            Log.d(TAG, "$appName app not installed, opening web browser")
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = webUrl.toUri()
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)

        } catch (e: Exception) {
            // ActivityNotFoundException and similar failures are only logged, so the caller gets
            // no signal that nothing opened.
            Log.e(TAG, "Failed to share to $appName", e)
        }
    }
}
