/*
 * Declares the backup format version as one compile-time integer constant.
 */
package io.ellelio.pegel.data

const val BACKUP_FORMAT = 1
