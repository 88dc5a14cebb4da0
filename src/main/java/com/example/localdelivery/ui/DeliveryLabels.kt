/*
 * Holds composable lambdas that the screens pass as button content, dialog titles and texts, text
 * field labels, or call directly. Each lambda is created once when the object is first used, so
 * every recomposition receives the same instance. The receiver type decides where a lambda fits:
 * RowScope for Button and TextButton content, ColumnScope for content placed in a column, and no
 * receiver for AlertDialog titles and texts or text field labels. The texts are stored as Unicode
 * escapes, and several entries hold the exact same escape sequence while remaining separate
 * instances. Passing the bare Modifier matches Text's default, so it changes no layout.
 */
package com.example.localdelivery.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.localdelivery.R

/** Shared, stateless content slots (button labels, dialog titles and texts) used by the delivery screens. */
object DeliveryLabels {
    /**
     * The plain () -> Unit type fits slots that give no layout scope. This slot's text is the same
     * as aboutTitle, but each is a separate instance, so editing one leaves the other
     * unchanged.
     */
    internal val aboutMenuLabel: @Composable () -> Unit = {
        Text(text = "\u0645\u0646 \u0646\u062d\u0646", modifier = Modifier)
    }
    /**
     * The same escape sequence as privacyTitle; the two are separate instances.
     */
    internal val privacyMenuLabel: @Composable () -> Unit = {
        Text(text = "\u0633\u064a\u0627\u0633\u0629 \u0627\u0644\u062e\u0635\u0648\u0635\u064a\u0629", modifier = Modifier)
    }
    /**
     * The same escape sequence as logoutTitle and logoutConfirmLabel, but without a receiver, so
     * it fits slots that give no scope.
     */
    internal val logoutMenuLabel: @Composable () -> Unit = {
        Text(text = "\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c", modifier = Modifier)
    }
    /**
     * RowScope receivers match content slots such as Material3 Button and TextButton, which lay
     * their children out in a Row.
     */
    internal val backToOrdersLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0631\u062c\u0648\u0639 \u0625\u0644\u0649 \u0627\u0644\u0637\u0644\u0628\u0627\u062a", modifier = Modifier)
    }
    /**
     * The same escape sequence as privacyOkLabel.
     */
    internal val aboutOkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u062d\u0633\u0646\u0627\u064b", modifier = Modifier)
    }
    /**
     * Without a receiver this fits an AlertDialog title, the slot where AdminScreens passes
     * messageUserLabel.
     */
    internal val aboutTitle: @Composable () -> Unit = {
        Text(text = "\u0645\u0646 \u0646\u062d\u0646", modifier = Modifier)
    }
    /**
     * There are two children, so spacedBy(12.dp) gives a single 12 dp gap, between the logo and
     * the text. CenterHorizontally centres the 150 dp wide logo when the text below it is wider.
     */
    internal val aboutText: @Composable () -> Unit = {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The size is fixed at 150 x 60 dp here. HgoLogo is given both dimensions, so changing
            // them changes the header's height.
            HgoLogo(
                width = 150.dp,
                height = 60.dp
            )
            // No maxLines is set, so the whole paragraph wraps over as many lines as the width
            // needs instead of being cut off.
            Text(
                text = "\u062a\u0637\u0628\u064a\u0642 \u0644\u0644\u062a\u0648\u0635\u064a\u0644 \u0627\u0644\u0645\u062d\u0644\u064a \u064a\u0631\u0628\u0637 \u0627\u0644\u0645\u0633\u062a\u0641\u064a\u062f \u0628\u0627\u0644\u0645\u0646\u062f\u0648\u0628 \u0628\u0637\u0631\u064a\u0642\u0629 \u0628\u0633\u064a\u0637\u0629 \u0648\u0648\u0627\u0636\u062d\u0629. \u064a\u062a\u064a\u062d \u0625\u0646\u0634\u0627\u0621 \u0627\u0644\u0637\u0644\u0628\u0627\u062a\u060c \u062a\u0642\u062f\u064a\u0645 \u0639\u0631\u0648\u0636 \u0627\u0644\u062a\u0648\u0635\u064a\u0644\u060c \u0648\u0645\u062a\u0627\u0628\u0639\u0629 \u0627\u0644\u0637\u0644\u0628 \u062d\u062a\u0649 \u0627\u0644\u0627\u0633\u062a\u0644\u0627\u0645.",
                modifier = Modifier
            )
        }
    }
    /**
     * The same escape sequence as aboutOkLabel; they are separate instances.
     */
    internal val privacyOkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u062d\u0633\u0646\u0627\u064b", modifier = Modifier)
    }
    /**
     * The same escape sequence as privacyMenuLabel.
     */
    internal val privacyTitle: @Composable () -> Unit = {
        Text(text = "\u0633\u064a\u0627\u0633\u0629 \u0627\u0644\u062e\u0635\u0648\u0635\u064a\u0629", modifier = Modifier)
    }
    /**
     * No maxLines or overflow is set, so the paragraph wraps over as many lines as it needs.
     */
    internal val privacyText: @Composable () -> Unit = {
        Text(
            text = "\u064a\u062d\u062a\u0631\u0645 HGO \u062e\u0635\u0648\u0635\u064a\u0629 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645\u064a\u0646. \u062a\u064f\u0633\u062a\u062e\u062f\u0645 \u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u062d\u0633\u0627\u0628 \u0648\u0627\u0644\u0637\u0644\u0628\u0627\u062a \u0648\u0627\u0644\u0645\u0648\u0642\u0639 \u0644\u062a\u0642\u062f\u064a\u0645 \u062e\u062f\u0645\u0629 \u0627\u0644\u062a\u0648\u0635\u064a\u0644 \u0648\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0645\u064a\u0632\u0627\u062a \u0627\u0644\u0645\u0631\u062a\u0628\u0637\u0629 \u0628\u0627\u0644\u0637\u0644\u0628. \u064a\u0638\u0647\u0631 \u0645\u0648\u0642\u0639 \u0627\u0644\u0645\u0646\u062f\u0648\u0628 \u0644\u0644\u0645\u0633\u062a\u0641\u064a\u062f \u0623\u062b\u0646\u0627\u0621 \u062a\u0646\u0641\u064a\u0630 \u0627\u0644\u0637\u0644\u0628 \u0639\u0646\u062f \u062a\u0641\u0639\u064a\u0644 \u0645\u0634\u0627\u0631\u0643\u0629 \u0627\u0644\u0645\u0648\u0642\u0639.",
            modifier = Modifier
        )
    }
    /**
     * This is the same text as logoutMenuLabel and logoutTitle, but with a RowScope
     * receiver, so it only fits row-scoped slots.
     */
    internal val logoutConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c", modifier = Modifier)
    }
    /**
     * The same escape sequence as messageCancelLabel and unbindCancelLabel.
     */
    internal val logoutCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0625\u0644\u063a\u0627\u0621", modifier = Modifier)
    }
    /**
     * The same escape sequence as logoutMenuLabel, with the same plain type.
     */
    internal val logoutTitle: @Composable () -> Unit = {
        Text(text = "\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c", modifier = Modifier)
    }
    /**
     * Without a receiver it fits an AlertDialog text slot, the way unbindQuestion is passed in
     * AdminScreens.
     */
    internal val logoutQuestion: @Composable () -> Unit = {
        Text(
            text = "\u0647\u0644 \u062a\u0631\u064a\u062f \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c \u0645\u0646 \u0647\u0630\u0627 \u0627\u0644\u062d\u0633\u0627\u0628\u061f",
            modifier = Modifier
        )
    }
    /**
     * FontWeight.Bold is the only weight override among these labels, so it sets this action apart
     * from the others.
     */
    internal val newOrderLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\uff0b \u0625\u0646\u0634\u0627\u0621 \u0637\u0644\u0628 \u062c\u062f\u064a\u062f",
            modifier = Modifier,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * The 20 dp padding sits on the Text itself, which keeps the message 20 dp from every edge of
     * the ColumnScope container.
     */
    internal val noOrdersText: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "\u0645\u0627 \u0639\u0646\u062f\u0643 \u0637\u0644\u0628\u0627\u062a \u062d\u0627\u0644\u064a\u064b\u0627. \u0627\u0628\u062f\u0623 \u0623\u0648\u0644 \u0645\u0634\u0648\u0627\u0631 \u0645\u0639 HGO.",
            modifier = Modifier.padding(20.dp),
            style = MaterialTheme.typography.bodyMedium
        )
    }
    /**
     * This text is repeated in cancelBackLabel, acceptBackLabel and messagesBackLabel.
     * All four are separate instances.
     */
    internal val formBackLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0631\u062c\u0648\u0639", modifier = Modifier)
    }
    /**
     * A RowScope label, fitting Button content.
     */
    internal val saveDraftLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u062d\u0641\u0638 \u0627\u0644\u0645\u0633\u0648\u062f\u0629 \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632", modifier = Modifier)
    }
    /**
     * The leading escape pair is one UTF-16 surrogate pair. It shows as one glyph but counts as
     * two Chars in String.length, so any substring or truncation must not split the pair.
     */
    internal val courierLocationLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\ud83d\udccd \u0641\u062a\u062d \u0645\u0648\u0642\u0639 \u0627\u0644\u0645\u0646\u062f\u0648\u0628",
            modifier = Modifier
        )
    }
    /**
     * A RowScope label, fitting Button or TextButton content.
     */
    internal val reorderLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0637\u0644\u0628 \u0645\u0639 \u062a\u0639\u062f\u064a\u0644 \u0627\u0644\u062a\u0641\u0627\u0635\u064a\u0644",
            modifier = Modifier
        )
    }
    /**
     * The same layout as destinationMapLabel; only the escape sequence differs.
     */
    internal val pickupMapLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0641\u062a\u062d \u0646\u0642\u0637\u0629 \u0627\u0644\u0627\u0633\u062a\u0644\u0627\u0645 \u0639\u0644\u0649 \u0627\u0644\u062e\u0631\u064a\u0637\u0629",
            modifier = Modifier
        )
    }
    /**
     * A RowScope label, fitting Button or TextButton content.
     */
    internal val destinationMapLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0641\u062a\u062d \u0645\u0648\u0642\u0639 \u0627\u0644\u062a\u0633\u0644\u064a\u0645 \u0639\u0644\u0649 \u0627\u0644\u062e\u0631\u064a\u0637\u0629",
            modifier = Modifier
        )
    }
    /**
     * AdminHome passes this as the content of the button that loads transfers. The text mixes
     * Arabic with the Latin "Sham Cash", so bidirectional layout orders the runs.
     */
    internal val shamCashTransfersLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0627\u0639\u062a\u0645\u0627\u062f \u062d\u0648\u0627\u0644\u0629 Sham Cash",
            modifier = Modifier
        )
    }
    /**
     * A RowScope label, fitting Button content.
     */
    internal val cancelOrderLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0637\u0644\u0628 \u0628\u0633\u0628\u0628 \u0645\u0633\u062c\u0644",
            modifier = Modifier
        )
    }
    /**
     * A RowScope label, fitting Button content.
     */
    internal val acceptOfferLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0642\u0628\u0648\u0644 \u0648\u062a\u0639\u064a\u064a\u0646", modifier = Modifier)
    }
    /**
     * The same escape sequence as formBackLabel, acceptBackLabel and messagesBackLabel.
     */
    internal val cancelBackLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0631\u062c\u0648\u0639", modifier = Modifier)
    }
    /**
     * Unlike its RowScope neighbours this has no receiver, so it fits a plain slot such as an
     * AlertDialog title.
     */
    internal val confirmAgreementLabel: @Composable () -> Unit = {
        Text(text = "\u062a\u0623\u0643\u064a\u062f \u0627\u0644\u0627\u062a\u0641\u0627\u0642", modifier = Modifier)
    }
    /**
     * A RowScope label, fitting Button content.
     */
    internal val confirmCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u062a\u0623\u0643\u064a\u062f \u0627\u0644\u0625\u0644\u063a\u0627\u0621", modifier = Modifier)
    }
    /**
     * The same escape sequence as formBackLabel and cancelBackLabel.
     */
    internal val acceptBackLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0631\u062c\u0648\u0639", modifier = Modifier)
    }
    /**
     * Without a receiver it fits a text field's label slot.
     */
    internal val cancelReasonLabel: @Composable () -> Unit = {
        Text(text = "\u0633\u0628\u0628 \u0627\u0644\u0625\u0644\u063a\u0627\u0621", modifier = Modifier)
    }
    /**
     * Starts with a surrogate pair, like courierLocationLabel, so it counts two Chars before the
     * space.
     */
    internal val zoomReceiptLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\ud83d\udd0d \u062a\u0643\u0628\u064a\u0631 \u0635\u0648\u0631\u0629 \u0627\u0644\u0641\u0627\u062a\u0648\u0631\u0629",
            modifier = Modifier
        )
    }
    /**
     * This is the same text as notificationsCloseLabel and messagesCloseLabel. Changing one changes
     * only the screen that uses it.
     */
    internal val zoomCloseLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0625\u063a\u0644\u0627\u0642", modifier = Modifier)
    }
    /**
     * Without a receiver it fits a text field's label slot.
     */
    internal val proofLabel: @Composable () -> Unit = {
        Text(
            text = "\u0645\u0631\u062c\u0639 \u0627\u0644\u0625\u062b\u0628\u0627\u062a \u0623\u0648 \u0648\u0635\u0641 \u0627\u0644\u0641\u0627\u062a\u0648\u0631\u0629",
            modifier = Modifier
        )
    }
    /**
     * A plain slot such as a text field's placeholder or supporting text fits this type.
     */
    internal val proofHint: @Composable () -> Unit = {
        Text(
            text = "\u064a\u0645\u0643\u0646\u0643 \u0643\u062a\u0627\u0628\u0629 \u0648\u0635\u0641 \u0623\u0648 \u062a\u0635\u0648\u064a\u0631 \u0627\u0644\u0641\u0627\u062a\u0648\u0631\u0629 \u0645\u0628\u0627\u0634\u0631\u0629.",
            modifier = Modifier
        )
    }
    /**
     * titleMedium makes this label larger than the default style used by the other button labels.
     * That affects the button's height too.
     */
    internal val cameraLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\ud83d\udcf7  \u0641\u062a\u062d \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627 \u0648\u062a\u0635\u0648\u064a\u0631 \u0627\u0644\u0641\u0627\u062a\u0648\u0631\u0629",
            modifier = Modifier,
            style = MaterialTheme.typography.titleMedium
        )
    }
    /**
     * The same escape sequence as zoomCloseLabel and messagesCloseLabel.
     */
    internal val notificationsCloseLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0625\u063a\u0644\u0627\u0642", modifier = Modifier)
    }
    /**
     * AdminUserSearch uses this both as the message dialog's title and, called directly, inside
     * the TextButton that opens that dialog.
     */
    internal val messageUserLabel: @Composable () -> Unit = {
        Text(text = "\u0645\u0631\u0627\u0633\u0644\u0629 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645", modifier = Modifier)
    }
    /**
     * The label of the message dialog's text field; the same escape sequence as chatFieldLabel.
     */
    internal val messageFieldLabel: @Composable () -> Unit = {
        Text(text = "\u0627\u0643\u062a\u0628 \u0631\u0633\u0627\u0644\u0629", modifier = Modifier)
    }
    /**
     * Content of the message dialog's dismiss TextButton; the same escape sequence as
     * logoutCancelLabel and unbindCancelLabel.
     */
    internal val messageCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0625\u0644\u063a\u0627\u0621", modifier = Modifier)
    }
    /**
     * Used both as the unbind dialog's title and, called directly, inside the TextButton offered
     * for couriers.
     */
    internal val unbindDeviceLabel: @Composable () -> Unit = {
        Text(
            text = "\u0641\u0643 \u0627\u0631\u062a\u0628\u0627\u0637 \u0627\u0644\u062c\u0647\u0627\u0632",
            modifier = Modifier
        )
    }
    /**
     * Passed as the unbind dialog's text, beneath unbindDeviceLabel as its title.
     */
    internal val unbindQuestion: @Composable () -> Unit = {
        Text(
            text = "\u0647\u0644 \u062a\u0631\u064a\u062f \u0641\u0643 \u0627\u0631\u062a\u0628\u0627\u0637 \u062c\u0647\u0627\u0632 \u0647\u0630\u0627 \u0627\u0644\u0645\u0646\u062f\u0648\u0628\u061f \u0633\u064a\u062a\u0645\u0643\u0646 \u0627\u0644\u0645\u0646\u062f\u0648\u0628 \u0628\u0639\u062f\u0647\u0627 \u0645\u0646 \u0631\u0628\u0637 \u062c\u0647\u0627\u0632 \u062c\u062f\u064a\u062f \u0639\u0646\u062f \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644.",
            modifier = Modifier
        )
    }
    /**
     * The two Texts stack in call order inside the caller's ColumnScope. No arrangement is set
     * here, so any gap between them comes from the container.
     */
    internal val serviceNotes: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "\u0645\u0646\u0637\u0642\u0629 \u0648\u0635\u0641\u064a\u0629 \u0648\u0627\u062d\u062f\u0629 \u00b7 \u0628\u062d\u062b 15 \u062f\u0642\u064a\u0642\u0629 \u00b7 \u0639\u0631\u0636 10 \u062f\u0642\u0627\u0626\u0642 \u00b7 \u062d\u062a\u0649 3 \u0637\u0644\u0628\u0627\u062a \u0646\u0634\u0637\u0629 \u0644\u0643\u0644 \u0645\u0646\u062f\u0648\u0628.",
            modifier = Modifier
        )
        Text(
            text = "\u0628\u0639\u0636 \u0627\u0644\u062e\u062f\u0645\u0627\u062a \u0627\u0644\u0625\u0636\u0627\u0641\u064a\u0629 \u0648\u0648\u0633\u0627\u0626\u0644 \u0627\u0644\u062f\u0641\u0639 \u0627\u0644\u0625\u0644\u0643\u062a\u0631\u0648\u0646\u064a \u0633\u062a\u062a\u0648\u0641\u0631 \u0641\u064a \u0625\u0635\u062f\u0627\u0631\u0627\u062a \u0644\u0627\u062d\u0642\u0629.",
            modifier = Modifier
        )
    }
    /**
     * The same escape sequence as messagesOpenLabel.
     */
    internal val messagesLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\ud83d\udcac \u0627\u0644\u0631\u0633\u0627\u0626\u0644",
            modifier = Modifier
        )
    }
    /**
     * The same escape sequence as notificationsOpenLabel.
     */
    internal val notificationsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\ud83d\udd14 \u0627\u0644\u062a\u0646\u0628\u064a\u0647\u0627\u062a",
            modifier = Modifier
        )
    }
    /**
     * Content of the TextButton next to the verify button on each transfer card; the same escape
     * sequence as rejectApplicationLabel.
     */
    internal val rejectTransferLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0631\u0641\u0636", modifier = Modifier)
    }
    /**
     * Content of each transfer's Button; the same escape sequence as approveApplicationLabel.
     */
    internal val verifyTransferLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0627\u0639\u062a\u0645\u0627\u062f", modifier = Modifier)
    }
    /**
     * Content of the reject TextButton on each pending application card.
     */
    internal val rejectApplicationLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0631\u0641\u0636", modifier = Modifier)
    }
    /**
     * Content of the unbind dialog's dismiss TextButton.
     */
    internal val unbindCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0625\u0644\u063a\u0627\u0621", modifier = Modifier)
    }
    /**
     * Content of the approve Button on each pending application card.
     */
    internal val approveApplicationLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0627\u0639\u062a\u0645\u0627\u062f", modifier = Modifier)
    }
    /**
     * The same escape sequence as notificationsLabel; editing one leaves the other unchanged.
     */
    internal val notificationsOpenLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\ud83d\udd14 \u0627\u0644\u062a\u0646\u0628\u064a\u0647\u0627\u062a",
            modifier = Modifier
        )
    }
    /**
     * The same escape sequence as messagesLabel.
     */
    internal val messagesOpenLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\ud83d\udcac \u0627\u0644\u0631\u0633\u0627\u0626\u0644",
            modifier = Modifier
        )
    }
    /**
     * The same escape sequence as zoomCloseLabel and notificationsCloseLabel.
     */
    internal val messagesCloseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0625\u063a\u0644\u0627\u0642",
            modifier = Modifier
        )
    }
    /**
     * A RowScope label, fitting Button or TextButton content.
     */
    internal val markAllReadLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u062a\u0639\u0644\u064a\u0645 \u0627\u0644\u0643\u0644 \u0643\u0645\u0642\u0631\u0648\u0621",
            modifier = Modifier
        )
    }
    /**
     * Used both as the chat dialog's title and, called directly, inside the TextButton that opens
     * it and loads the chat.
     */
    internal val userChatLabel: @Composable () -> Unit = {
        Text(text = "\u0645\u062d\u0627\u062f\u062b\u0629 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645", modifier = Modifier)
    }
    /**
     * The label of the chat dialog's text field; the same escape sequence as messageFieldLabel.
     */
    internal val chatFieldLabel: @Composable () -> Unit = {
        Text(text = "\u0627\u0643\u062a\u0628 \u0631\u0633\u0627\u0644\u0629", modifier = Modifier)
    }
    /**
     * Without a receiver it fits a text field's label slot.
     */
    internal val replyFieldLabel: @Composable () -> Unit = {
        Text(text = "\u0627\u0643\u062a\u0628 \u0631\u062f\u064b\u0627 \u0625\u0644\u0649 \u0627\u0644\u0625\u062f\u0627\u0631\u0629", modifier = Modifier)
    }
    /**
     * The same escape sequence as formBackLabel.
     */
    internal val messagesBackLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0631\u062c\u0648\u0639", modifier = Modifier)
    }
    /**
     * AdminHome calls this for COURIER applications and storeTypeLabel for every other type.
     */
    internal val courierTypeLabel: @Composable () -> Unit = {
        Text(text = "\u0645\u0646\u062f\u0648\u0628", modifier = Modifier)
    }
    /**
     * Shown for every application whose type is not COURIER.
     */
    internal val storeTypeLabel: @Composable () -> Unit = {
        Text(
            text = "\u0645\u062a\u062c\u0631 / \u0645\u0637\u0639\u0645 / \u0635\u064a\u062f\u0644\u064a\u0629",
            modifier = Modifier
        )
    }
    /**
     * Starts with a surrogate pair, like the other icon-led labels, so it counts two Chars before
     * the space.
     */
    internal val copyHgoIdLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\ud83d\udccb \u0646\u0633\u062e \u0631\u0642\u0645 HGO", modifier = Modifier)
    }
    /**
     * This one-character label is set in headlineMedium, far larger than the other labels, so its
     * row is taller than a plain text row.
     */
    internal val menuLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u2630",
            modifier = Modifier,
            style = MaterialTheme.typography.headlineMedium
        )
    }
    /**
     * With fillMaxWidth plus a fixed 70 dp height, ContentScale.Fit scales the drawable down to
     * fit within both bounds, keeping its aspect ratio and never cropping. A logo wider than that
     * ratio leaves empty space above and below.
     */
    internal val shamCashLogo: @Composable RowScope.() -> Unit = {
        Image(
            modifier = Modifier.fillMaxWidth().height(70.dp),
            painter = painterResource(R.drawable.sham_cash_logo),
            contentDescription = "Sham Cash",
            contentScale = ContentScale.Fit
        )
    }
    /**
     * The text mixes Arabic with the Latin "Sham Cash", so bidirectional layout orders the runs.
     */
    internal val copyShamCashAccountLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0646\u0633\u062e \u062d\u0633\u0627\u0628 Sham Cash \u0644\u0644\u0625\u062f\u0627\u0631\u0629",
            modifier = Modifier
        )
    }
    /**
     * Without a receiver it fits a text field's label slot.
     */
    internal val transferReferenceLabel: @Composable () -> Unit = {
        Text(text = "\u0631\u0642\u0645 \u0627\u0644\u062d\u0648\u0627\u0644\u0629", modifier = Modifier)
    }
    /**
     * A RowScope label, fitting Button content.
     */
    internal val submitTransferLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0625\u0631\u0633\u0627\u0644 \u0631\u0642\u0645 \u0627\u0644\u062d\u0648\u0627\u0644\u0629", modifier = Modifier)
    }
}
