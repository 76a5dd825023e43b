/*
 * Holds a release's version string and its changelog text, which may be empty.
 */
package app.update

data class UpdateInfo(val version: String, val changelog: String)
