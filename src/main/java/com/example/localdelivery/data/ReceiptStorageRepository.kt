/*
 * Uploads an order's receipt image and fetches it back as bytes through CloudflareRuntime.client,
 * reporting each outcome through a callback rather than a return value. Each call starts its own
 * coroutine on the main dispatcher, so callbacks run there, while reading, decoding and
 * re-encoding the image run on the IO dispatcher. An upload downsamples the picked image,
 * re-encodes it as JPEG and reports the path from the server's JSON reply. A download accepts only
 * orderReceipts/{orderId}/{name}.jpg paths and sends the full path as an encoded query key.
 */
package com.example.localdelivery.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import com.google.firebase.storage.FirebaseStorage

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * رفع وتنزيل صور فواتير الطلبات عبر عميل Cloudflare.
 * المسار: orderReceipts/{orderId}/{name}.jpg
 */
class ReceiptStorageRepository(
    injectedStorage: FirebaseStorage? = null
) {
    private val storage: FirebaseStorage by lazy { injectedStorage ?: FirebaseStorage.getInstance() }

    fun uploadReceipt(orderId: String, uri: Uri, onResult: (Result<String>) -> Unit) {
        cloudflareReceipt(orderId, uri, onResult)
    }

    /**
     * The default cap is 15 MiB, 15,728,640 bytes, and it is checked only after the whole body has
     * arrived.
     */
    fun downloadReceiptBytes(
        storagePath: String,
        maxBytes: Long = 15L * 1024 * 1024,
        onResult: (Result<ByteArray>) -> Unit
    ) {
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
            try {
                // Runs before any request, so a malformed path fails through the callback with
                // IllegalArgumentException and no network call is made.
                val orderId = receiptOrder(storagePath)
                val bytes = CloudflareRuntime.client.bytes(
                    "/mobile/orders/$orderId/receipt?key=${URLEncoder.encode(storagePath, "UTF-8")}"
                )
                require(bytes.size <= maxBytes) { "الصورة أكبر من الحد المسموح" }
                onResult(Result.success(bytes))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends instead of reporting it as a
                // failed download.
                throw e
            } catch (e: Exception) {
                onResult(Result.failure(e))
            }
        }
    }

    /**
     * صور الفواتير خاصة ولا يوجد لها رابط عام، لذا تُعيد هذه الدالة فشلاً دائماً.
     */
    fun getDownloadUrl(storagePath: String, onResult: (Result<Uri>) -> Unit) {
        onResult(Result.failure(IllegalStateException("صور الفواتير خاصة وتُعرض داخل الطلب")))
    }

    /**
     * Both segments may hold only letters, digits, underscore and hyphen, so the order id cannot
     * add slashes or query text to the request path.
     */
    private fun receiptOrder(path: String): String {
        require(path.matches(Regex("""orderReceipts/[A-Za-z0-9_-]+/[A-Za-z0-9_-]+\.jpg"""))) {
            "مسار الفاتورة غير صالح"
        }
        // The regex allows exactly two slashes, so index 1 is always the order id.
        return path.split('/')[1]
    }

    private fun cloudflareReceipt(orderId: String, uri: Uri, onResult: (Result<String>) -> Unit) {
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
            try {
                require(orderId.matches(Regex("""[A-Za-z0-9_-]+""")))

                val jpeg = withContext(Dispatchers.IO) {
                    // A null stream from the resolver becomes an IllegalStateException.
                    val raw = CloudflareRuntime.context.contentResolver.openInputStream(uri)?.use { input ->
                        ByteArrayOutputStream().also { buffer ->
                            val data = ByteArray(8192)
                            var count: Int
                            while (input.read(data).also { count = it } >= 0) {
                                // Checked before writing, so the buffer never grows past
                                // 15,000,000 bytes.
                                if (buffer.size() + count > 15_000_000) throw IllegalArgumentException("الصورة كبيرة جداً")
                                buffer.write(data, 0, count)
                            }
                        }.toByteArray()
                    } ?: error("تعذر قراءة الصورة")
                    // Bounds-only decoding reads the dimensions without allocating pixels, and a
                    // width or height that is not positive means the bytes are not a decodable
                    // image.
                    val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(raw, 0, raw.size, boundsOptions)
                    if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) throw IllegalArgumentException("صورة غير صالحة")
                    // أصغر قوة للعدد 2 تجعل الأبعاد لا تتجاوز 2048
                    var sampleSize = 1
                    // Doubles until both sides fit, for example 5000x3000 goes 1, 2, 4 and decodes
                    // at 1250x750, while 4097 wide stops at 2 because integer division gives 2048.
                    while (boundsOptions.outWidth / sampleSize > 2048 || boundsOptions.outHeight / sampleSize > 2048) {
                        sampleSize *= 2
                    }
                    val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                    val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size, decodeOptions)
                        ?: error("تعذر قراءة الصورة")
                    // The bitmap is recycled even when compression or the size check throws.
                    try {
                        ByteArrayOutputStream().also { output ->
                            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output))
                            if (output.size() > 2_000_000) throw IllegalArgumentException("أعد التقاط الفاتورة بحجم أصغر")
                        }.toByteArray()
                    } finally { bitmap.recycle() }
                }

                val response = CloudflareRuntime.client.bytes(
                    "/mobile/orders/$orderId/receipt",
                    jpeg
                )
                val result = JSONObject(String(response, Charsets.UTF_8))
                // A reply without a "path" field throws JSONException and reaches the failure
                // callback.
                onResult(Result.success(result.getString("path")))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                onResult(Result.failure(error))
            }
        }
    }
}
