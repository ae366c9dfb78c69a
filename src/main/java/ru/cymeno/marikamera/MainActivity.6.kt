package ru.cymeno.marikamera

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.core.graphics.createBitmap
import androidx.core.graphics.scale
import java.io.File
import java.io.FileOutputStream

fun annotate(src: Bitmap, found: List<Found>): Bitmap {
    // k scales every size to the longer side of the frame: a 2000 px side gives k = 2, so a
    // summary row (cs) is 68 px.
    val k = maxOf(src.width, src.height) / 1000f
    val cs = 34f * k               // размер ячейки сводки
    val cols = if (found.size > 4) 2 else 1
    val panelH = if (found.isEmpty()) 40f * k
                 else 70f * k + ((found.size + cols - 1) / cols) * cs
    val out = createBitmap(src.width, src.height + panelH.toInt())
    val c = Canvas(out)
    c.drawBitmap(src, 0f, 0f, null)

    val r = 13f * k
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f * k; color = 0xFFFAF8F5.toInt()
    }
    val bubbleTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFAF8F5.toInt(); textSize = 15f * k; typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF1A1414.toInt(); textSize = 17f * k; typeface = Typeface.DEFAULT_BOLD
    }

    // Пузыри перевода прыгают вокруг цели: право → лево → снизу → сверху.
    val placed = placeImage(found, src.width.toFloat(), src.height.toFloat(), r * 1.15f)

    // Пузыри — но только те, чьи прямоугольники не налезли на цели и на друг друга,
    // чтоб перевод читался, а не прилип к объекту.
    val bubbles = ArrayList<RectF>()
    // Every marker circle is registered before any label, so a label avoids all markers, not just
    // the ones placed before it.
    for ((_, tx, ty) in placed) {
        bubbles += RectF(tx - r, ty - r, tx + r, ty + r)
    }
    for ((idx, tx, ty) in placed) {
        val f = found[idx]
        val label = f.entry.title
        val tw = iconPaint.measureText(label) + 14f * k
        val h = 24f * k
        val gap = 3f * k
        val cand = listOf(
            RectF(tx + r + gap, ty - h / 2, tx + r + gap + tw, ty + h / 2),         // вправо
            RectF(tx - r - gap - tw, ty - h / 2, tx - r - gap, ty + h / 2),          // влево
            RectF(tx - tw / 2, ty + r + gap, tx + tw / 2, ty + r + gap + h),         // вниз
            RectF(tx - tw / 2, ty - r - gap - h, tx + tw / 2, ty - r - gap),         // вверх
        )
        // The first candidate that lies fully inside the photo (not the panel) and overlaps
        // nothing wins. If none fits, that target gets no label.
        for (rc in cand) {
            val ok = rc.left >= 0 && rc.right <= src.width &&
                     rc.top >= 0 && rc.bottom <= src.height &&
                     bubbles.none { RectF.intersects(it, rc) }                       // коллизия: либо целиком, либо пузыря нет
            if (ok) {
                bubbles += rc
                fill.color = 0xEEFAF8F5.toInt()
                c.drawRoundRect(rc, h / 2, h / 2, fill)
                c.drawText(label, rc.left + 7f * k, rc.centerY() + 6f * k, iconPaint)
                break
            }
        }
    }

    // Circles are drawn after the labels so they always sit on top.
    for ((idx, tx, ty) in placed) {
        fill.color = 0xFF9D0F10.toInt()
        c.drawCircle(tx, ty, r, fill)
        c.drawCircle(tx, ty, r, ring)
        c.drawText("${idx + 1}", tx, ty + 5.5f * k, bubbleTxt)
    }

    // сводка под кадром (граница + нумерованные кружки + подписи)
    val topY = src.height.toFloat()
    fill.color = 0xFFFAF8F5.toInt()
    c.drawRect(0f, topY, out.width.toFloat(), out.height.toFloat(), fill)
    fill.color = 0xFF9D0F10.toInt()
    c.drawRect(0f, topY, out.width.toFloat(), topY + 3f * k, fill)

    val titleTxt = Paint(iconPaint).apply { textSize = 20f * k }
    val listTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF9D0F10.toInt(); textSize = 17f * k }
    val colW = out.width.toFloat() / cols
    found.forEachIndexed { i, f ->
        val col = (i % cols).toFloat()
        val row = (i / cols).toFloat()
        val x = colW * col + 20f * k
        val y = topY + 40f * k + row * cs
        fill.color = 0xFF9D0F10.toInt()
        c.drawCircle(x + 11f * k, y, 11f * k, fill)
        c.drawText("${i + 1}", x + 11f * k, y + 5f * k, Paint(bubbleTxt).apply { textSize = r })
        c.drawText(f.entry.title, x + 30f * k, y + 7f * k, titleTxt)
        val tw = titleTxt.measureText(f.entry.title)
        val ruTxt = if (f.entry.noMhr) "нет перевода" else f.entry.ru
        c.drawText("— $ruTxt", x + 36f * k + tw, y + 7f * k, listTxt)
    }

    // Подпись в правом нижнем углу
    val credit = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFDC5A6D.toInt(); textSize = 14f * k; textAlign = Paint.Align.RIGHT }
    c.drawText("Мо тиде? · lab.example", out.width - 14f * k, out.height - 12f * k, credit)
    return out
}

/**
 * Any failure, including a null stream or decode, yields null.
 */
fun loadBitmap(ctx: Context, uri: Uri): Bitmap? = runCatching {
    val bmp = if (Build.VERSION.SDK_INT >= 28) {
        val src = ImageDecoder.createSource(ctx.contentResolver, uri)
        ImageDecoder.decodeBitmap(src) { d, _, _ ->
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // Each side is halved before the 1600 px cap. Software allocation keeps the bitmap
            // usable on a software Canvas.
            d.setTargetSampleSize(2)
        }
    } else {
        // BitmapFactory ignores EXIF orientation, so the rotation is read from a second stream,
        // because this one is consumed.
        val raw = ctx.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        val rot = runCatching {
            val o = ctx.contentResolver.openInputStream(uri)!!.use { s ->
                ExifInterface(s).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
            // The standard EXIF codes 3, 6 and 8 map to rotations. Mirrored and unknown codes are
            // left unrotated.
            when (o) { 3 -> 180; 6 -> 90; 8 -> 270; else -> 0 }
        }.getOrDefault(0)
        if (rot != 0) {
            val m = Matrix().apply { postRotate(rot.toFloat()) }
            Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
        } else raw
    }
    val maxSide = 1600f
    // Only downscales: 3200×2400 gives s = 0.5 and becomes 1600×1200. Smaller images are returned
    // as they are.
    val s = maxSide / maxOf(bmp.width, bmp.height)
    if (s < 1f) bmp.scale((bmp.width * s).toInt(), (bmp.height * s).toInt()) else bmp
}.getOrNull()

fun saveToGallery(ctx: Context, bmp: Bitmap): Boolean = runCatching {
    val cv = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "mut-kamera-${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        if (Build.VERSION.SDK_INT >= 29) {
            // RELATIVE_PATH exists only from API 29.
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Мо тиде")
        }
    }
    // A null from insert or openOutputStream throws inside runCatching and turns into false.
    val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)!!
    ctx.contentResolver.openOutputStream(uri)!!.use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
    true
}.getOrDefault(false)

fun share(ctx: Context, bmp: Bitmap, text: String) {
    val dir = File(ctx.cacheDir, "shots").apply { mkdirs() }
    // The fixed name means each share overwrites the previous file.
    val file = File(dir, "mut-kamera.jpg")
    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
    // This authority must match the declared FileProvider, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(ctx, "ru.cymeno.marikamera.files", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "image/jpeg"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TEXT, text)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    ctx.startActivity(Intent.createChooser(send, "Поделиться"))
}
