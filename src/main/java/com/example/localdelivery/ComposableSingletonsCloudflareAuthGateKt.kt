package com.example.localdelivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable label lambdas for the buttons and text fields of the auth gate.
internal object ComposableSingletonsCloudflareAuthGateKt {
  /**
   * Each label lambda is built once and stored, so every recomposition gets the same instance and
   * Compose can skip slots whose content argument is unchanged.
   */
  private val lambda1: (@Composable RowScope.() -> Unit) =
    { Text(text = "إعادة الاتصال") }
  /**
   * The receiver type decides which slot accepts the lambda: the RowScope ones fit a Material3
   * Button's content, the plain ones a text field label.
   */
  private val lambda2: (@Composable RowScope.() -> Unit) =
    { Text(text = "تسجيل الخروج") }
  private val lambda3: (@Composable RowScope.() -> Unit) =
    { Text(text = "تحديث حالة الطلب") }
  /**
   * Same text as lambda2 and lambda18 but a separate instance, so editing one label leaves the
   * other two unchanged.
   */
  private val lambda4: (@Composable RowScope.() -> Unit) =
    { Text(text = "تسجيل الخروج") }
  private val lambda5: (@Composable () -> Unit) =
    { Text(text = "البريد الإلكتروني") }
  private val lambda6: (@Composable () -> Unit) =
    { Text(text = "رمز الانتقال") }
  private val lambda7: (@Composable () -> Unit) =
    { Text(text = "رقم الهاتف") }
  private val lambda8: (@Composable RowScope.() -> Unit) =
    { Text(text = "موقع HGO والشروط") }
  private val lambda9: (@Composable RowScope.() -> Unit) =
    { Text(text = "العودة لتسجيل الدخول") }
  private val lambda10: (@Composable RowScope.() -> Unit) =
    { Text(text = "إنشاء حساب جديد") }
  private val lambda11: (@Composable RowScope.() -> Unit) =
    { Text(text = "لدي رمز انتقال للحساب") }
  private val lambda12: (@Composable () -> Unit) =
    { Text(text = "الاسم الثلاثي") }
  /**
   * The label states a 10-digit count, but nothing here enforces that length.
   */
  private val lambda13: (@Composable () -> Unit) =
    { Text(text = "الرقم الوطني: 10 أرقام") }
  private val lambda14: (@Composable () -> Unit) =
    { Text(text = "العمر") }
  private val lambda15: (@Composable () -> Unit) =
    { Text(text = "المنطقة") }
  private val lambda16: (@Composable () -> Unit) =
    { Text(text = "وسيلة النقل") }
  private val lambda17: (@Composable RowScope.() -> Unit) =
    { Text(text = "إرسال للمراجعة") }
  private val lambda18: (@Composable RowScope.() -> Unit) =
    { Text(text = "تسجيل الخروج") }

  /**
   * Returns the stored instance, never a new lambda.
   */
  internal fun getLambda1(): @Composable RowScope.() -> Unit = lambda1

  internal fun getLambda2(): @Composable RowScope.() -> Unit = lambda2

  internal fun getLambda3(): @Composable RowScope.() -> Unit = lambda3

  internal fun getLambda4(): @Composable RowScope.() -> Unit = lambda4

  internal fun getLambda5(): @Composable () -> Unit = lambda5

  internal fun getLambda6(): @Composable () -> Unit = lambda6

  internal fun getLambda7(): @Composable () -> Unit = lambda7

  internal fun getLambda8(): @Composable RowScope.() -> Unit = lambda8

  internal fun getLambda9(): @Composable RowScope.() -> Unit = lambda9

  internal fun getLambda10(): @Composable RowScope.() -> Unit = lambda10

  internal fun getLambda11(): @Composable RowScope.() -> Unit = lambda11

  internal fun getLambda12(): @Composable () -> Unit = lambda12

  internal fun getLambda13(): @Composable () -> Unit = lambda13

  internal fun getLambda14(): @Composable () -> Unit = lambda14

  internal fun getLambda15(): @Composable () -> Unit = lambda15

  internal fun getLambda16(): @Composable () -> Unit = lambda16

  internal fun getLambda17(): @Composable RowScope.() -> Unit = lambda17

  internal fun getLambda18(): @Composable RowScope.() -> Unit = lambda18
}
