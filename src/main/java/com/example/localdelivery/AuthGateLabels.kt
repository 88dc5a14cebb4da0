/*
 * Builds each caption once, as a lambda kept in a private field of this singleton, and hands it
 * out through an internal getter, so every call for a given label returns the very same lambda
 * object. Captions with a RowScope receiver fit slots that lay out their content in a row, such as
 * Material 3 button content. The receiver-less ones fit slots such as a text field's label
 * parameter.
 */
package com.example.localdelivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable label lambdas for the buttons and text fields of the auth gate.
internal object AuthGateLabels {
  /**
   * Created on the object's first access, not on each composition, so a change to a caption here
   * shows wherever its getter is used.
   */
  private val retryConnectionLabel: (@Composable RowScope.() -> Unit) =
    { Text(text = "إعادة الاتصال") }
  private val errorSignOutLabel: (@Composable RowScope.() -> Unit) =
    { Text(text = "تسجيل الخروج") }
  private val refreshStatusLabel: (@Composable RowScope.() -> Unit) =
    { Text(text = "تحديث حالة الطلب") }
  /**
   * Same text as errorSignOutLabel and applicationSignOutLabel but a separate instance, so editing
   * one label leaves the other two unchanged.
   */
  private val pendingSignOutLabel: (@Composable RowScope.() -> Unit) =
    { Text(text = "تسجيل الخروج") }
  /**
   * No receiver: this is the shape a text-field label slot takes. The type checker keeps it from
   * being passed where RowScope content is expected, and the other way round.
   */
  private val emailLabel: (@Composable () -> Unit) =
    { Text(text = "البريد الإلكتروني") }
  private val transferCodeLabel: (@Composable () -> Unit) =
    { Text(text = "رمز الانتقال") }
  private val phoneLabel: (@Composable () -> Unit) =
    { Text(text = "رقم الهاتف") }
  private val termsLinkLabel: (@Composable RowScope.() -> Unit) =
    { Text(text = "موقع HGO والشروط") }
  private val backToLoginLabel: (@Composable RowScope.() -> Unit) =
    { Text(text = "العودة لتسجيل الدخول") }
  private val registerLabel: (@Composable RowScope.() -> Unit) =
    { Text(text = "إنشاء حساب جديد") }
  private val transferCodeModeLabel: (@Composable RowScope.() -> Unit) =
    { Text(text = "لدي رمز انتقال للحساب") }
  private val fullNameLabel: (@Composable () -> Unit) =
    { Text(text = "الاسم الثلاثي") }
  /**
   * The digit count is only caption text; nothing in this object checks the number the user types.
   */
  private val nationalIdLabel: (@Composable () -> Unit) =
    { Text(text = "الرقم الوطني: 10 أرقام") }
  private val ageLabel: (@Composable () -> Unit) =
    { Text(text = "العمر") }
  private val areaLabel: (@Composable () -> Unit) =
    { Text(text = "المنطقة") }
  private val vehicleLabel: (@Composable () -> Unit) =
    { Text(text = "وسيلة النقل") }
  private val submitApplicationLabel: (@Composable RowScope.() -> Unit) =
    { Text(text = "إرسال للمراجعة") }
  private val applicationSignOutLabel: (@Composable RowScope.() -> Unit) =
    { Text(text = "تسجيل الخروج") }

  /**
   * Returns the stored field, never a new lambda. Each getter below works the same way, so callers
   * get a stable instance across recompositions.
   */
  internal fun getRetryConnectionLabel(): @Composable RowScope.() -> Unit = retryConnectionLabel

  internal fun getErrorSignOutLabel(): @Composable RowScope.() -> Unit = errorSignOutLabel

  internal fun getRefreshStatusLabel(): @Composable RowScope.() -> Unit = refreshStatusLabel

  internal fun getPendingSignOutLabel(): @Composable RowScope.() -> Unit = pendingSignOutLabel

  internal fun getEmailLabel(): @Composable () -> Unit = emailLabel

  internal fun getTransferCodeLabel(): @Composable () -> Unit = transferCodeLabel

  internal fun getPhoneLabel(): @Composable () -> Unit = phoneLabel

  internal fun getTermsLinkLabel(): @Composable RowScope.() -> Unit = termsLinkLabel

  internal fun getBackToLoginLabel(): @Composable RowScope.() -> Unit = backToLoginLabel

  internal fun getRegisterLabel(): @Composable RowScope.() -> Unit = registerLabel

  internal fun getTransferCodeModeLabel(): @Composable RowScope.() -> Unit = transferCodeModeLabel

  internal fun getFullNameLabel(): @Composable () -> Unit = fullNameLabel

  internal fun getNationalIdLabel(): @Composable () -> Unit = nationalIdLabel

  internal fun getAgeLabel(): @Composable () -> Unit = ageLabel

  internal fun getAreaLabel(): @Composable () -> Unit = areaLabel

  internal fun getVehicleLabel(): @Composable () -> Unit = vehicleLabel

  internal fun getSubmitApplicationLabel(): @Composable RowScope.() -> Unit = submitApplicationLabel

  internal fun getApplicationSignOutLabel(): @Composable RowScope.() -> Unit = applicationSignOutLabel
}
