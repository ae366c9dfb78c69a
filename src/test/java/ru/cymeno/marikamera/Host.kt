/*
 * Plays the device's part for the tests and the Launch runner under Robolectric. grant must run
 * before an activity launches: it sets permissions, registers the Gallery provider for MediaStore
 * and empties the FileProvider's cache of roots. While the activity runs, answerPermissions and
 * answerPicker reply to pending result requests as the system would. screenshot combines the
 * window and any windows over it into one bitmap, and texts reads every compose root. The gallery
 * folder is shared mutable state, and Gallery writes into whatever folder it names at the time of
 * each insert.
 */
package ru.cymeno.marikamera

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.PixelCopy
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.isRoot
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.io.File

/** The host's part under Robolectric: permissions, the photo picker, the gallery, screenshots, texts. */
object Host {
    /**
     * The permissions granted at start. With the camera denied, the other two are still granted.
     */
    private val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * The last request handled. It lets a request polled many times, as Launch does, be answered
     * only once.
     */
    private var answered: ShadowActivity.PermissionsRequest? = null
    var gallery = File(System.getProperty("java.io.tmpdir"), "gallery")

    /** Grants the app's permissions before the start; [denyCamera] leaves the camera out. */
    fun grant(denyCamera: Boolean) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.grantPermissions(*perms.filter { !denyCamera || it != Manifest.permission.CAMERA }.toTypedArray())
        if (denyCamera) app.denyPermissions(Manifest.permission.CAMERA)
        // Registers Gallery under the MediaStore authority, so pictures the app inserts end up as
        // files.
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        // FileProvider keeps its roots across tests, and each test has its own data folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Answers a new permission request as the system's dialog would: granted, or the camera denied. */
    fun answerPermissions(a: Activity, denyCamera: Boolean) {
        // Nothing is answered when there is no request or the latest one was handled already. When
        // no dialog activity is pending, the request is still marked as handled.
        val req = shadowOf(a).lastRequestedPermission ?: return
        if (req === answered) return
        answered = req
        val dialog = shadowOf(a).nextStartedActivityForResult ?: return
        // Each granted permission is also granted on the application, so later permission checks
        // see it. Only the camera can come back denied.
        val results = req.requestedPermissions.map { p ->
            if (denyCamera && p == Manifest.permission.CAMERA) PackageManager.PERMISSION_DENIED
            else PackageManager.PERMISSION_GRANTED.also { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p) }
        }.toIntArray()
        // The reply carries the extras the platform's permission result is read from: the
        // requested names and one result for each.
        shadowOf(a).receiveResult(dialog.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
    }

    /** Answers a pending photo picker with [picture], or cancels it when null. */
    fun answerPicker(a: Activity, picture: File?) {
        val req = shadowOf(a).nextStartedActivityForResult ?: return
        // A cancel replies with RESULT_CANCELED and no data.
        if (picture == null) return shadowOf(a).receiveResult(req.intent, Activity.RESULT_CANCELED, null)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(contentUri(a, picture)))
    }

    /** A content URI for a copy of [picture], as a picker hands it over. */
    fun contentUri(ctx: Context, picture: File): Uri {
        // The picture is copied into cache/shots, replacing any file of the same name. It is then
        // served under the app's file provider authority, so the app receives a content URI as it
        // would from a picker.
        val copy = File(ctx.cacheDir, "shots/${picture.name}").also { it.parentFile!!.mkdirs(); picture.copyTo(it, true) }
        return FileProvider.getUriForFile(ctx, "ru.cymeno.marikamera.files", copy)
    }

    /** The screen: the activity's window, with dialogs and sheets drawn over it, centred. */
    fun screenshot(a: Activity): Bitmap {
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        // The main window is copied first. Every other attached window of non-zero size, such as a
        // dialog or a sheet, is then copied and drawn centred on top.
        PixelCopy.request(a.window, bmp, {}, Handler(Looper.getMainLooper()))
        // WindowManagerGlobal keeps every window's root view in its private mViews list. Reading
        // it by reflection reaches dialog windows, which are not inside the activity's decor view.
        val views = Class.forName("android.view.WindowManagerGlobal").let { c ->
            c.getDeclaredField("mViews").apply { isAccessible = true }.get(c.getMethod("getInstance").invoke(null)) as List<*>
        }
        for (w in views.filterIsInstance<View>().filter { it !== v && it.isAttachedToWindow && it.width > 0 && it.height > 0 }) {
            val top = Bitmap.createBitmap(w.width, w.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(PixelCopy.Request.Builder.ofWindow(w).setSourceRect(Rect(0, 0, w.width, w.height)).setDestinationBitmap(top).build(), { it.run() }) {}
            Canvas(bmp).drawBitmap(top, (bmp.width - top.width) / 2f, (bmp.height - top.height) / 2f, null)
        }
        // Idling the main looper lets callbacks still queued there run before the bitmap is
        // returned.
        shadowOf(Looper.getMainLooper()).idle()
        return bmp
    }

    /** Texts and content descriptions of every root on screen (dialogs and sheets included). */
    fun texts(rule: SemanticsNodeInteractionsProvider): List<String> {
        val out = ArrayList<String>()
        // Walks depth-first, with each node adding its texts and then its descriptions. The list
        // follows tree order and can hold the same string more than once.
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += it }
            n.children.forEach(::walk)
        }
        // All roots are read, not just the activity's, so sheets and dialogs in their own windows
        // count. false allows zero roots, which gives an empty list instead of a failure.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach(::walk)
        return out
    }

    /** The device's gallery: each inserted picture is a file in [gallery]. */
    class Gallery : ContentProvider() {
        /**
         * Inserted files in order. The id in each returned URI is the file's index in this list,
         * and openFile reads that index back.
         */
        private val files = ArrayList<File>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // The insert's relative path, such as Pictures/Мо тиде, becomes a folder under
            // gallery. Without one, the file goes straight into gallery.
            val dir = File(gallery, values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "").apply { mkdirs() }
            // The file is only named here. It comes into being when the app opens its URI for
            // writing.
            files += File(dir, values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "image${files.size}")
            return ContentUris.withAppendedId(uri, files.size - 1L)
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt()], ParcelFileDescriptor.parseMode(mode))
        /**
         * Only insert and openFile do real work; queries return no cursor, and delete and update
         * change nothing.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = "image/jpeg"
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
