/*
 * Turns a string into a QR module matrix. It first builds a data bit stream of mode, count, bytes,
 * terminator and pad codewords, then splits it into blocks and computes Reed-Solomon
 * error-correction bytes with GF(256) arithmetic. The log and antilog tables are filled once when
 * the object is initialised, and after that they are only read. Inside encode, finder, alignment,
 * timing and format areas must be marked in reserved before the zigzag placement, because
 * placement writes data only into unreserved modules. The format bits are written last, into areas
 * that were reserved but left blank.
 */
package com.taldenix.cqnvoy.core.qr

/**
 * Builds a byte-mode QR matrix at EC level M with fixed mask 0. m[row][col] true means a dark
 * module, and no quiet zone is added. Texts of up to 62 bytes fit (versions 2 to 4); a longer one
 * is refused with an IllegalArgumentException.
 */
object QrCodeGenerator {
    /**
     * Antilog table holding the 255 field values twice, so gfMul can index logA + logB (at most
     * 508) without a modulo.
     */
    private val expTable = IntArray(512)
    /**
     * logTable[0] is never set to a real log. gfMul returns before it would read it.
     */
    private val logTable = IntArray(256)

    init {
        var x = 1
        for (i in 0 until 255) {
            expTable[i] = x
            expTable[i + 255] = x
            logTable[x] = i
            x = x shl 1
            // Doubling reduced by the field polynomial, for example 128 shl 1 = 256, and 256 xor
            // 0x11D = 29, so expTable[8] = 29.
            if (x >= 256) x = x xor 0x11D
        }
    }

    private fun gfMul(a: Int, b: Int): Int {
        if (a == 0 || b == 0) return 0
        // Multiplies by adding logs, for example 2 × 128 gives log 1 + log 7 = 8, and expTable[8]
        // = 29.
        return expTable[logTable[a] + logTable[b]]
    }

    /**
     * Multiplies (x + α^i) for i from 0 to degree-1, with the highest coefficient first. For
     * degree 2, [1] becomes [1,1] and then [1,3,2].
     */
    private fun rsGeneratorPoly(degree: Int): IntArray {
        var poly = intArrayOf(1)
        for (i in 0 until degree) {
            val next = IntArray(poly.size + 1)
            val c = expTable[i]
            for (j in poly.indices) {
                next[j] = next[j] xor poly[j]
                next[j + 1] = next[j + 1] xor gfMul(poly[j], c)
            }
            poly = next
        }
        return poly
    }

    /**
     * Polynomial long division of the data by the generator, keeping only the remainder in rem as
     * a shift register. gen[0] is always 1, so only gen[1..] is used. ecCount must be at least 1,
     * and callers pass 16, 26 or 18.
     */
    private fun rsEncode(data: ByteArray, ecCount: Int): ByteArray {
        val gen = rsGeneratorPoly(ecCount)
        val rem = IntArray(ecCount)
        for (b in data) {
            val factor = (b.toInt() and 0xFF) xor rem[0]
            System.arraycopy(rem, 1, rem, 0, ecCount - 1)
            rem[ecCount - 1] = 0
            for (i in 0 until ecCount) {
                rem[i] = rem[i] xor gfMul(gen[i + 1], factor)
            }
        }
        // The remainder, highest degree first, is this block's error-correction codeword sequence.
        return ByteArray(ecCount) { rem[it].toByte() }
    }

    fun encode(text: String): Array<BooleanArray> {
        // Java's getBytes replaces characters that ISO-8859-1 cannot encode, so n counts bytes
        // after replacement, not characters.
        val bytes = text.toByteArray(Charsets.ISO_8859_1)
        val n = bytes.size
        // Select version and EC level for M
        val (version, totalCodewords, ecCount) = when {
            // Version 2 has 28 data codewords, which is 224 bits. Subtracting the 12 header bits
            // leaves room for 26 whole bytes. Versions 3 and 4 give 42 and 62 bytes the same way.
            n <= 26 -> Triple(2, 44, 16)
            n <= 42 -> Triple(3, 70, 26)
            n <= 62 -> Triple(4, 100, 36)
            else -> throw IllegalArgumentException("$n bytes do not fit a version 4-M code")
        }
        val dataCount = totalCodewords - ecCount
        // This gives 25, 29 or 33 modules per side.
        val size = 17 + 4 * version

        // Build data bit stream
        val bits = mutableListOf<Boolean>()
        fun putBits(value: Int, count: Int) {
            for (i in count - 1 downTo 0) bits.add((value ushr i) and 1 == 1)
        }
        putBits(4, 4) // byte mode indicator
        putBits(n, 8) // character count
        for (b in bytes) putBits(b.toInt() and 0xFF, 8)
        val capacity = dataCount * 8
        // The terminator shrinks to fit. For n = 26 at version 2, 12 + 208 = 220 bits are used,
        // which leaves exactly 4.
        putBits(0, minOf(4, maxOf(0, capacity - bits.size))) // up to 4 bit terminator
        while (bits.size % 8 != 0) bits.add(false)
        val pads = intArrayOf(0xEC, 0x11)
        var p = 0
        while (bits.size < capacity) {
            putBits(pads[p % 2], 8)
            p++
        }

        val data = ByteArray(dataCount)
        for (i in 0 until dataCount) {
            var v = 0
            // Bits are packed most significant first, matching the order putBits appended them.
            for (b in 0 until 8) if (bits[i * 8 + b]) v = v or (1 shl (7 - b))
            data[i] = v.toByte()
        }
        // Version 4-M splits the data into two blocks with 18 EC bytes each; blocks are sent
        // interleaved, first their data bytes, then their EC bytes.
        val blocks = if (version == 4) 2 else 1
        // For version 4, 64 data bytes split exactly into two 32-byte blocks with 18
        // error-correction bytes each, so the index loops below cover every byte.
        val dataBlocks = (0 until blocks).map { data.copyOfRange(it * dataCount / blocks, (it + 1) * dataCount / blocks) }
        val ecBlocks = dataBlocks.map { rsEncode(it, ecCount / blocks) }
        // The interleaved order is d0[0], d1[0], d0[1], and so on, followed by the
        // error-correction bytes in the same pattern.
        val codewords = (0 until dataCount / blocks).flatMap { i -> dataBlocks.map { it[i] } }.toByteArray() +
                (0 until ecCount / blocks).flatMap { i -> ecBlocks.map { it[i] } }.toByteArray()

        val m = Array(size) { BooleanArray(size) }
        val reserved = Array(size) { BooleanArray(size) }
        val last = size - 1

        fun placeFinder(r: Int, c: Int) {
            for (i in 0 until 7) for (j in 0 until 7) {
                val dark = i == 0 || i == 6 || j == 0 || j == 6 ||
                        (i in 2..4 && j in 2..4)
                m[r + i][c + j] = dark
                reserved[r + i][c + j] = true
            }
            // The light one-module separator ring is clipped to the matrix and skips cells the
            // finder itself already set.
            for (i in -1..7) for (j in -1..7) {
                val rr = r + i; val cc = c + j
                if (rr in 0 until size && cc in 0 until size && !reserved[rr][cc]) {
                    m[rr][cc] = false; reserved[rr][cc] = true
                }
            }
        }
        placeFinder(0, 0)
        placeFinder(0, last - 6)
        placeFinder(last - 6, 0)

        // Alignment pattern (v2+)
        if (version >= 2) {
            // The single alignment centre is always size − 7, for example 25 − 7 = 18.
            val center = when (version) { 2 -> 18; 3 -> 22; else -> 26 }
            for (i in -2..2) for (j in -2..2) {
                val dark = i == -2 || i == 2 || j == -2 || j == 2 || (i == 0 && j == 0)
                if (!reserved[center + i][center + j]) {
                    m[center + i][center + j] = dark
                    reserved[center + i][center + j] = true
                }
            }
        }

        // Timing patterns
        for (i in 8 until size - 8) {
            // Starting at even index 8 makes the first timing module dark.
            if (!reserved[6][i]) { m[6][i] = i % 2 == 0; reserved[6][i] = true }
            if (!reserved[i][6]) { m[i][6] = i % 2 == 0; reserved[i][6] = true }
        }
        // Dark module
        m[size - 8][8] = true; reserved[size - 8][8] = true

        // Reserve format information areas
        for (i in 0 until 9) { reserved[8][i] = true; reserved[i][8] = true }
        for (i in size - 8 until size) { reserved[8][i] = true; reserved[i][8] = true }

        // Place codeword bits (zigzag)
        val dataBits = mutableListOf<Boolean>()
        for (cw in codewords) {
            val v = cw.toInt() and 0xFF
            for (b in 7 downTo 0) dataBits.add((v ushr b) and 1 == 1)
        }
        var bitIdx = 0
        var col = last
        var upward = true
        while (col > 0) {
            // Column 6 is the vertical timing line, so strips after it shift to the column pairs
            // (5,4), (3,2) and (1,0). The loop ends when col reaches −1.
            if (col == 6) col--
            val rows = if (upward) (size - 1 downTo 0) else (0 until size)
            for (row in rows) {
                for (dc in 0..1) {
                    val cc = col - dc
                    if (!reserved[row][cc]) {
                        // Modules left over after all codeword bits get a 0 bit, which the mask
                        // may still turn dark.
                        val bit = if (bitIdx < dataBits.size) dataBits[bitIdx++] else false
                        val mask = (row + cc) % 2 == 0  // mask pattern 0
                        m[row][cc] = bit xor mask
                    }
                }
            }
            upward = !upward
            col -= 2
        }

        // Format information (precomputed, EC level M, mask 0)
        val format = intArrayOf(1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0)
        // Place format bits (sequence around the top-left finder and split elsewhere)
        for (i in 0 until 6) m[8][i] = format[i] == 1
        m[8][7] = format[6] == 1
        m[8][8] = format[7] == 1
        m[7][8] = format[8] == 1
        // Rows 5 down to 0 in column 8, skipping timing row 6.
        for (i in 9 until 15) m[14 - i][8] = format[i] == 1
        // Second copy (column + row near other finders)
        for (i in 0 until 7) m[last - i][8] = format[i] == 1
        // Indices 7 to 14 map to columns size − 8 through size − 1.
        for (i in 7 until 15) m[8][size - 15 + i] = format[i] == 1

        return m
    }
}
