package com.example.localdelivery

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.localdelivery.data.CloudflareRepository
import com.example.localdelivery.domain.ApplicationType
import com.example.localdelivery.domain.PartnerApplication
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * CancellationException is rethrown so cancelling the caller still stops the coroutine. Any other
 * failure, including a failed check, shows its message in error, and busy is always reset.
 */
internal suspend fun submitCourierApplication(context: Context, phone: String, onSubmitted: () -> Unit, national: MutableState<String>, age: MutableState<String>, name: MutableState<String>, area: MutableState<String>, vehicle: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>) = try {
    // الأرقام العربية الهندية والفارسية تُحوَّل إلى أرقام لاتينية قبل التحقق من الرقم الوطني
    val parsedAge = age.value.toIntOrNull() ?: throw IllegalArgumentException("أدخل العمر بالأرقام"); val normalizedNational = national.value.map { ch -> when { ch in '\u0660'..'\u0669' -> ('0' + (ch - '\u0660')); ch in '\u06F0'..'\u06F9' -> ('0' + (ch - '\u06F0')); else -> ch } }.joinToString("")
    // A failed require is caught below and shown to the user. The name needs at least three words,
    // and the id must be exactly ten digits after conversion.
    require(parsedAge >= 18 && normalizedNational.matches(Regex("[0-9]{10}")) && name.value.trim().split(Regex("\\s+")).size >= 3) { "راجع الاسم الثلاثي والرقم الوطني والعمر (18 عاماً على الأقل)" }
    // A new random id on every call, so each retry is sent as a separate application.
    CloudflareRepository(context).submitPartnerApplication(PartnerApplication(UUID.randomUUID().toString(), ApplicationType.COURIER, name.value.trim(), phone, area.value.trim(), vehicle = vehicle.value.trim(), createdAt = System.currentTimeMillis(), nationalId = normalizedNational, eligibilityConfirmed = true, age = parsedAge, schemaVersion = "courier-join-v2"))
    // Runs only if the submission returned without throwing.
    onSubmitted()
} catch (cause: CancellationException) { throw cause } catch (cause: Exception) { error.value = cause.message ?: "تعذر إرسال الطلب" } finally { busy.value = false }
