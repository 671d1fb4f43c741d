/*
 * Writes a complete baseline JPEG in memory: SOI, an APP0 segment, quantisation tables scaled by
 * quality, a frame header declaring Y at 2×1 and Cb/Cr at 1×1, four Huffman tables and a scan
 * header, then the entropy-coded data and EOI. Pixels are first converted into three level-shifted
 * YCbCr planes. The image is then walked in 16×8 MCUs, each giving two luma blocks followed by one
 * Cb and one Cr block, and each block passes through forward DCT, quantisation into zigzag order
 * and Huffman coding. One BitWriter and the per-component DC predictors carry over from one MCU to
 * the next, so blocks must be written in exactly this order, matching the component order in the
 * headers.
 */
package uts.sdk.modules.zyrJpeg

import java.io.ByteArrayOutputStream

// 基线 JPEG 编码器：JFIF，Y 2×1 / Cb 1×1 / Cr 1×1（4:2:2），MCU 16×8。
// 量化表与 Huffman 表均为 JPEG 标准（ITU T.81 附录 K）给出的示例表。

// 亮度 / 色度量化表（自然顺序），按质量缩放
private val LUMA_QUANT = intArrayOf(
	16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
	14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
	18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
	49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99
)
/**
 * Only the top-left 4×4 corner is listed; every other position is 99, so i = 9 (row 1, column 1)
 * gives row[5] = 21.
 */
private val CHROMA_QUANT = IntArray(64) { i ->
	val row = intArrayOf(17, 18, 24, 47, 18, 21, 26, 66, 24, 26, 56, 99, 47, 66, 99, 99)
	if (i / 8 < 4 && i % 8 < 4) row[(i / 8) * 4 + i % 8] else 99
}

// Huffman 表：各码长（1..16）的码字个数，及按码长排列的符号
private val DC_LUMA_BITS = intArrayOf(0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0)
private val DC_CHROMA_BITS = intArrayOf(0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0)
/**
 * DC symbols are the bit-length categories 0 to 11 that writeValue computes for a DC difference.
 */
private val DC_VALUES = IntArray(12) { it }
private val AC_LUMA_BITS = intArrayOf(0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d)
private val AC_LUMA_VALUES = intArrayOf(
	0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
	0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
	0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
	0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
	0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
	0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
	0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
	0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
	0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
	0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
	0xf9, 0xfa
)
private val AC_CHROMA_BITS = intArrayOf(0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77)
private val AC_CHROMA_VALUES = intArrayOf(
	0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
	0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
	0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
	0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
	0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
	0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
	0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
	0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
	0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
	0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
	0xf9, 0xfa
)

// ZIGZAG[k]：zigzag 第 k 个系数在自然顺序中的下标；偶数对角线自下而上，奇数自上而下
private val ZIGZAG = IntArray(64).also { zigzag ->
	var k = 0
	// s is the anti-diagonal r + c; 15 diagonals cover all 64 positions.
	for (s in 0..14) {
		val rows = if (s % 2 == 0) (minOf(s, 7) downTo maxOf(0, s - 7)) else (maxOf(0, s - 7)..minOf(s, 7))
		for (r in rows) {
			// Example: s = 1 is odd, so rows run 0..1 and give ZIGZAG[1] = 1 and ZIGZAG[2] = 8; s
			// = 2 runs rows 2 down to 0 and gives 16, 9, 2.
			zigzag[k++] = r * 8 + (s - r)
		}
	}
}

// COSINES[x * 8 + u] = C(u) · cos((2x + 1)uπ / 16) / 2
private val COSINES = DoubleArray(64) { i ->
	val u = i % 8
	// Each factor holds a half, so the product of two entries in quantize gives the 2-D DCT scale
	// of C(u)C(v)/4.
	Math.cos((2 * (i / 8) + 1) * u * Math.PI / 16) * (if (u == 0) Math.sqrt(0.5) else 1.0) / 2
}

// 由码长计数生成规范 Huffman 码（T.81 附录 C）
private class HuffmanTable(val bits: IntArray, val values: IntArray) {
	/**
	 * Both arrays are indexed by symbol value, not code order, so encodeBlock can look up a symbol
	 * such as 0xf0 directly.
	 */
	val codes = IntArray(256)
	val sizes = IntArray(256)

	init {
		var code = 0
		var k = 0
		for (length in 1..16) {
			for (n in 0 until bits[length - 1]) {
				// Codes of one length are consecutive; with DC_LUMA_BITS, symbol 0 gets 00,
				// symbols 1 to 5 get 010 to 110, and symbol 6 gets 1110.
				codes[values[k]] = code++
				sizes[values[k++]] = length
			}
			// Moving to the next length appends a zero bit, which keeps every shorter code from
			// being a prefix of a longer one.
			code = code shl 1
		}
	}
}

private class BitWriter(val out: ByteArrayOutputStream) {
	private var buffer = 0
	private var count = 0

	fun write(value: Int, size: Int) {
		for (i in size - 1 downTo 0) {
			// Bits go in most significant first, taking only the low size bits of value, so higher
			// bits of a negative value are ignored.
			buffer = (buffer shl 1) or ((value shr i) and 1)
			if (++count == 8) {
				out.write(buffer)
				// 熵编码数据中的 0xFF 之后要补 0x00
				if (buffer == 0xff) out.write(0)
				buffer = 0
				count = 0
			}
		}
	}

	// 末字节不足 8 位时以 1 填满
	fun flush() {
		// With count = 3, five one-bits are added ((1 shl 5) - 1 = 31), completing the byte.
		if (count > 0) write((1 shl (8 - count)) - 1, 8 - count)
	}
}

private fun segment(out: ByteArrayOutputStream, marker: Int, body: List<Int>) {
	out.write(0xff)
	out.write(marker)
	// The length field is big-endian and counts its own two bytes, hence body.size + 2.
	out.write((body.size + 2) shr 8)
	out.write((body.size + 2) and 0xff)
	body.forEach { out.write(it) }
}

// 按 IJG 的方法以质量（1..100）缩放量化表
private fun scaleQuant(table: IntArray, quality: Int): IntArray {
	val q = quality.coerceIn(1, 100)
	// Quality 50 gives scale 100 and leaves the table as it is; 90 gives 20, turning 16 into (16 *
	// 20 + 50) / 100 = 3; 10 gives 500, turning 16 into 80.
	val scale = if (q < 50) 5000 / q else 200 - q * 2
	// The bounds keep every entry above zero for the division in quantize and within one byte for
	// the 8-bit DQT entries.
	return IntArray(64) { ((table[it] * scale + 50) / 100).coerceIn(1, 255) }
}

// 8×8 块（已减 128）做正向 DCT，量化后按 zigzag 顺序返回
private fun quantize(block: DoubleArray, quant: IntArray): IntArray {
	return IntArray(64) { k ->
		val v = ZIGZAG[k] / 8
		val u = ZIGZAG[k] % 8
		var sum = 0.0
		for (y in 0 until 8) {
			for (x in 0 until 8) {
				sum += block[y * 8 + x] * COSINES[x * 8 + u] * COSINES[y * 8 + v]
			}
		}
		// The quant table is in natural order, so it is indexed through ZIGZAG[k] as well.
		Math.round(sum / quant[ZIGZAG[k]]).toInt()
	}
}

// 写出 (前缀 | 数值位数) 的 Huffman 码，再写数值本身的附加位（负数取反码）
private fun writeValue(bits: BitWriter, table: HuffmanTable, prefix: Int, value: Int) {
	// size is the bit length of |value|: 5 gives 3 (bits 101), -3 gives 2, and 0 gives 0, so only
	// the Huffman code is written.
	val size = 32 - Integer.numberOfLeadingZeros(Math.abs(value))
	bits.write(table.codes[prefix or size], table.sizes[prefix or size])
	// For -3, value - 1 = -4, whose low two bits 00 are the one's-complement form of 3.
	if (size > 0) bits.write(if (value < 0) value - 1 else value, size)
}

// 编码一个块，返回本块 DC 作为下一块的预测值
private fun encodeBlock(bits: BitWriter, coefficients: IntArray, previousDc: Int, dc: HuffmanTable, ac: HuffmanTable): Int {
	// DC is coded as the difference from the previous block of the same component, using prefix 0.
	writeValue(bits, dc, 0, coefficients[0] - previousDc)
	var run = 0
	for (k in 1 until 64) {
		if (coefficients[k] == 0) {
			run++
			continue
		}
		// A run of 17 zeros before a nonzero value becomes one 0xf0 code (16 zeros) followed by
		// symbol 0x1_ with run 1.
		while (run > 15) {
			bits.write(ac.codes[0xf0], ac.sizes[0xf0])
			run -= 16
		}
		// An AC symbol packs the zero run into the high nibble and the size into the low nibble:
		// run 2 with value -3 becomes 0x22.
		writeValue(bits, ac, run shl 4, coefficients[k])
		run = 0
	}
	// EOB (symbol 0) is written only when trailing zeros remain; a block whose last coefficient is
	// nonzero ends without it.
	if (run > 0) bits.write(ac.codes[0], ac.sizes[0])
	return coefficients[0]
}

// pixels 为 ARGB（Bitmap.getPixels 的格式），返回完整的 JPEG 文件字节
fun encodeJpeg422(pixels: IntArray, width: Int, height: Int, quality: Int): ByteArray {
	val lumaQuant = scaleQuant(LUMA_QUANT, quality)
	val chromaQuant = scaleQuant(CHROMA_QUANT, quality)
	val out = ByteArrayOutputStream()
	out.write(0xff)
	out.write(0xd8)
	segment(out, 0xe0, listOf(0x4a, 0x46, 0x49, 0x46, 0, 1, 1, 0, 0, 1, 0, 1, 0, 0))
	// Each table is preceded by its id (0 for luma, 1 for chroma), the number the frame header
	// assigns to each component, and is written in zigzag order.
	segment(out, 0xdb, listOf(0) + ZIGZAG.map { lumaQuant[it] } + listOf(1) + ZIGZAG.map { chromaQuant[it] })
	// Height and width are stored as 16-bit values; component 1 samples 2×1 with table 0, and
	// components 2 and 3 sample 1×1 with table 1.
	segment(out, 0xc0, listOf(8, height shr 8, height and 0xff, width shr 8, width and 0xff, 3, 1, 0x21, 0, 2, 0x11, 1, 3, 0x11, 1))
	// The list order fixes the indexes used below: 0 luma DC, 1 luma AC, 2 chroma DC, 3 chroma AC;
	// the first of each pair is the DHT class and id byte.
	val tables = listOf(
		0x00 to HuffmanTable(DC_LUMA_BITS, DC_VALUES), 0x10 to HuffmanTable(AC_LUMA_BITS, AC_LUMA_VALUES),
		0x01 to HuffmanTable(DC_CHROMA_BITS, DC_VALUES), 0x11 to HuffmanTable(AC_CHROMA_BITS, AC_CHROMA_VALUES)
	)
	segment(out, 0xc4, tables.flatMap { (id, table) -> listOf(id) + table.bits.toList() + table.values.toList() })
	// Luma uses DC/AC tables 0/0 and chroma uses 1/1, with one sequential scan over coefficients 0
	// to 63.
	segment(out, 0xda, listOf(3, 1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0))

	// 先转成 YCbCr（JFIF 公式），各分量已减 128
	val planes = Array(3) { DoubleArray(width * height) }
	for (i in 0 until width * height) {
		// Alpha in the top byte is ignored.
		val r = (pixels[i] shr 16) and 0xff
		val g = (pixels[i] shr 8) and 0xff
		val b = pixels[i] and 0xff
		planes[0][i] = 0.299 * r + 0.587 * g + 0.114 * b - 128
		// The Cb and Cr formulas have no +128 term, so they are already centred on zero like Y
		// after its -128.
		planes[1][i] = -0.168736 * r - 0.331264 * g + 0.5 * b
		planes[2][i] = 0.5 * r - 0.418688 * g - 0.081312 * b
	}
	// 越过右、下边界的采样取边缘像素
	fun at(plane: DoubleArray, x: Int, y: Int) = plane[minOf(y, height - 1) * width + minOf(x, width - 1)]

	val bits = BitWriter(out)
	val dc = intArrayOf(0, 0, 0)
	val block = DoubleArray(64)
	// Each 16×8 MCU needs no padded buffer, since at() repeats edge samples when the image size is
	// not a multiple of the MCU.
	for (top in 0 until height step 8) {
		for (left in 0 until width step 16) {
			// 两个亮度块：左 8 列、右 8 列
			for (half in 0..1) {
				for (i in 0 until 64) block[i] = at(planes[0], left + half * 8 + i % 8, top + i / 8)
				// dc[0] carries across both halves, so the right block is predicted from the left
				// block of the same MCU.
				dc[0] = encodeBlock(bits, quantize(block, lumaQuant), dc[0], tables[0].second, tables[1].second)
			}
			// 色度水平减半：每个样本取相邻两列的平均
			for (c in 1..2) {
				// Chroma sample i uses columns left + 2 * (i % 8) and the next one: i = 3 averages
				// columns left + 6 and left + 7.
				for (i in 0 until 64) block[i] = (at(planes[c], left + i % 8 * 2, top + i / 8) + at(planes[c], left + i % 8 * 2 + 1, top + i / 8)) / 2
				dc[c] = encodeBlock(bits, quantize(block, chromaQuant), dc[c], tables[2].second, tables[3].second)
			}
		}
	}
	// Flushing must come before EOI so that the last partial byte of scan data is written first.
	bits.flush()
	out.write(0xff)
	out.write(0xd9)
	return out.toByteArray()
}
