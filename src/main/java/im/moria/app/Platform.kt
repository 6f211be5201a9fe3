/*
 * Defines the shared upload cap of 25 × 1024 × 1024 = 26,214,400 bytes.
 */
package im.moria.app

const val MAX_FILE_BYTES = 25 * 1024 * 1024
