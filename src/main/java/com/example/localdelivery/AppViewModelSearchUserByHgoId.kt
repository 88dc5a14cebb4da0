/*
 * Looks up one user by HGO id and stores the result as the admin's search result. Missing or
 * mistyped fields become empty strings, and enabled becomes false.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudOperations
import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.searchUserByHgoId(cloud: CloudOperations, hgoId: String) {
    try {
        val result = cloud.adminFindUserByHgoId(hgoId)
        setAdminHgoUser(
            AdminHgoUser(
                uid = result["uid"] as? String ?: "",
                hgoId = result["hgoId"] as? String ?: "",
                email = result["email"] as? String ?: "",
                phone = result["phone"] as? String ?: "",
                role = result["role"] as? String ?: "",
                enabled = result["enabled"] as? Boolean ?: false
            )
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // On failure setAdminHgoUser is never reached, so any earlier result stays in place.
        messages.emit(errorText(error))
    } finally {
        // The loading flag is cleared in every outcome.
        setAdminHgoSearchLoading(false)
    }
}
