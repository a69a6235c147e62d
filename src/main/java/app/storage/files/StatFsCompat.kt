/*
 * Reads a StatFs's free and total block counts and its block size as Long values.
 */
package app.storage.files

import android.os.StatFs

object StatFsCompat {
    fun availableBlocks(stat: StatFs): Long = stat.availableBlocksLong

    fun blockSize(stat: StatFs): Long = stat.blockSizeLong

    fun blockCount(stat: StatFs): Long = stat.blockCountLong
}
