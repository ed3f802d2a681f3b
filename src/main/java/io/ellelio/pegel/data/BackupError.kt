/*
 * A sealed set of backup failure reasons, so a `when` over it must cover all five.
 */
package io.ellelio.pegel.data

sealed interface BackupError {
    /** Json parse failed. */
    data object NotJson : BackupError

    data object Empty : BackupError

    data object NotPegel : BackupError

    data class NewerFormat(val found: Int) : BackupError

    data object WrongKind : BackupError
}
