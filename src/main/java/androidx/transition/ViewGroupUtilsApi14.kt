package androidx.transition

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.TextView
import com.android.volley.Cache
import com.android.volley.NetworkResponse
import com.android.volley.toolbox.HttpHeaderParser
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.soltavia.csg4.ProfilePictureRequestListener
import com.soltavia.csg4.modules.base.stepper.CsgOnCompleteStepperListener
import com.soltavia.csg4.services.glide.CsgEncryptedImage
import com.soltavia.csg4.services.messaging.dto.CsgConversationItem
import com.soltavia.csg4.setSafeClickListener
import com.soltavia.csg4.typed_query.SqlProperty
import com.stepstone.stepper.StepperLayout
import com.soltavia.csg4.services.CsgProvider
import com.prireto.sc3.commons.Consumer
import java.io.File

/**
 * The app's own helpers, kept under this name by its build; the library's package-private class of
 * the same name is left off the class path.
 */
object ViewGroupUtilsApi14 {

    // Logging: the tag is the caller's class.
    @JvmStatic
    fun logDebug(caller: Any, message: String?) {
        Log.d(caller.javaClass.simpleName, message.toString())
    }

    @JvmStatic
    fun a(caller: Any, message: String, exception: Exception) {
        Log.e(caller.javaClass.simpleName, message, exception)
    }

    @JvmStatic
    fun a(exception: Exception) {
        Log.w("Exception", exception)
    }

    // Visibility from a flag: c hides with GONE, d keeps the space with INVISIBLE.
    @JvmStatic
    fun c(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    @JvmStatic
    fun d(visible: Boolean): Int = if (visible) View.VISIBLE else View.INVISIBLE

    @JvmStatic
    fun e(text: String?): Boolean = text.isNullOrEmpty()

    @JvmStatic
    fun g(text: String?): Boolean = !text.isNullOrEmpty()

    // Cursor columns by name (or a typed property's alias); null where the value is null.
    @JvmStatic
    fun a(cursor: Cursor, column: String): ByteArray? =
        cursor.getColumnIndexOrThrow(column).let { if (cursor.isNull(it)) null else cursor.getBlob(it) }

    @JvmStatic
    fun b(cursor: Cursor, column: String): Int? =
        cursor.getColumnIndexOrThrow(column).let { if (cursor.isNull(it)) null else cursor.getInt(it) }

    @JvmStatic
    fun c(cursor: Cursor, column: String): Long? =
        cursor.getColumnIndexOrThrow(column).let { if (cursor.isNull(it)) null else cursor.getLong(it) }

    @JvmStatic
    fun d(cursor: Cursor, column: String): String? =
        cursor.getColumnIndexOrThrow(column).let { if (cursor.isNull(it)) null else cursor.getString(it) }

    @JvmStatic
    fun a(cursor: Cursor, property: SqlProperty): ByteArray? = a(cursor, property.aliasName)

    @JvmStatic
    fun b(cursor: Cursor, property: SqlProperty): Int? = b(cursor, property.aliasName)

    @JvmStatic
    fun c(cursor: Cursor, property: SqlProperty): Long? = c(cursor, property.aliasName)

    @JvmStatic
    fun d(cursor: Cursor, property: SqlProperty): String? = d(cursor, property.aliasName)

    // Views
    @JvmStatic
    fun a(view: View, onClick: () -> Any?) {
        view.setSafeClickListener { onClick() }
    }

    @JvmStatic
    fun a(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        view.alpha = if (enabled) 1f else 0.4f
    }

    /** Runs onComplete when the stepper's last step completes. */
    @JvmStatic
    fun a(stepperLayout: StepperLayout, onComplete: () -> Unit) {
        stepperLayout.setListener(CsgOnCompleteStepperListener(onComplete))
    }

    /** The view's top-left corner on the screen. */
    @JvmStatic
    fun a(view: View): Point {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Point(location[0], location[1])
    }

    // Images: an avatar or picture stored encrypted, with the initials view shown until it loads.
    @JvmStatic
    fun a(manager: RequestManager, uri: String?, keyMaterial: ByteArray?): RequestBuilder<Drawable> =
        a(manager.load(uri?.let { CsgEncryptedImage(it, keyMaterial) }))

    @JvmStatic
    fun a(builder: RequestBuilder<Drawable>, initials: TextView?): RequestBuilder<Drawable> {
        if (initials == null) return builder
        @Suppress("UNCHECKED_CAST")
        return builder.listener(ProfilePictureRequestListener(initials) as com.bumptech.glide.request.RequestListener<Drawable>)
    }

    /** Decrypted pictures are kept in memory only, never in Glide's disk cache. */
    @JvmStatic
    fun <T> a(builder: RequestBuilder<T>): RequestBuilder<T> = builder.diskCacheStrategy(DiskCacheStrategy.NONE)

    // Messages
    @JvmStatic
    fun b(item: CsgConversationItem): Long = item.timestampCreated.time

    /** Whether the message carries its group member's data. */
    @JvmStatic
    fun a(message: com.soltavia.csg4.services.messaging.dto.CsgMessage): Boolean = message.groupMemberData != null

    // Volley
    @JvmStatic
    fun a(headers: Map<String, String>?): String = HttpHeaderParser.parseCharset(headers)

    @JvmStatic
    fun a(response: NetworkResponse): Cache.Entry? = HttpHeaderParser.parseCacheHeaders(response)

    /** Asks for one permission from the activity in front and tells whether it was granted. */
    @JvmStatic
    fun a(activity: Activity?, permission: String, onResult: (Boolean) -> Unit) =
        CsgProvider.permissionsService.requestPermissions(Consumer { onResult(it) }, permission)

    /**
     * Loads the named native library; where it is already bound to another class loader of the
     * process, from a copy in the app's own files.
     */
    @JvmStatic
    fun a(context: Context, library: String) {
        try {
            System.loadLibrary(library)
        } catch (e: UnsatisfiedLinkError) {
            val name = System.mapLibraryName(library)
            val found = (listOfNotNull(context.applicationInfo.nativeLibraryDir) + System.getProperty("java.library.path").split(File.pathSeparator)).map { File(it, name) }.first { it.isFile }
            System.load(found.copyTo(File(context.getDir("lib", Context.MODE_PRIVATE), name), true).absolutePath)
        }
    }
}
