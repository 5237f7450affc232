/*
 * Turns raw photo bytes into a JPEG of bounded size, or into a failure carrying a translated
 * message. normalizedJPEG runs the steps in a fixed order: check the input size, decode with
 * ImageIO, read and apply the EXIF orientation, scale down onto a white RGB canvas, encode, then
 * check the output size. The orientation reader walks JPEG markers and passes the Exif APP1
 * payload to a small TIFF parser built on endian-aware byte helpers. No state is kept between
 * calls.
 */
package com.ixdetix.desktop.image

import com.ixdetix.format.i18n.t
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.stream.MemoryCacheImageOutputStream
import kotlin.math.roundToInt

/**
 * Desktop (JVM) photo normalization. Pipeline: reject > 40 MB raw -> decode ->
 * honor EXIF orientation -> downscale to ≤1600 -> JPEG re-encode at 0.82,
 * flattened to white (no alpha) -> reject > 2 MB.
 *
 * A photo that doesn't decode fails.
 */
object DesktopImageNormalization {

    /**
     * Both byte limits are compared with a strict greater-than against array sizes, so a payload
     * of exactly 41,943,040 bytes still passes.
     */
    const val rawPayloadMaxBytes = 40 * 1024 * 1024
    const val maxDimension = 1600
    const val normalizedJPEGMaxBytes = 2 * 1024 * 1024
    const val jpegQuality = 0.82f

    fun normalizedJPEG(rawData: ByteArray): DesktopImageNormalizationResult {
        if (rawData.size > rawPayloadMaxBytes) {
            return DesktopImageNormalizationResult.Failure(t("Photo file is too large."))
        }
        // ImageIO.read returns null when no installed reader recognises the bytes, and exceptions
        // are mapped to null here, so both cases reach the same failure below.
        val decoded = try {
            ImageIO.read(ByteArrayInputStream(rawData))
        } catch (e: Exception) {
            null
        }
        if (decoded == null || decoded.width <= 0 || decoded.height <= 0) {
            return DesktopImageNormalizationResult.Failure(t("That doesn't look like a photo."))
        }

        // Orientation is applied before the dimensions are measured, so for orientations 5..8 the
        // scale is computed from the swapped width and height.
        val oriented = applyExifOrientation(decoded, readExifOrientation(rawData))

        val srcW = oriented.width
        val srcH = oriented.height
        val longest = maxOf(srcW, srcH)
        // Images are never enlarged. A 4000x3000 image gives scale 0.4 and an output of 1600x1200.
        // A 4000x1 image gives 1600 by round(0.4)=0, which coerceAtLeast raises to 1.
        val scale = if (longest > maxDimension) maxDimension.toDouble() / longest else 1.0
        val outW = (srcW * scale).roundToInt().coerceAtLeast(1)
        val outH = (srcH * scale).roundToInt().coerceAtLeast(1)

        // Flatten to an opaque RGB target on white so transparent images
        // encode cleanly as JPEG.
        val target = BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB)
        // The white fill must come before drawImage so that transparent ARGB pixels blend over
        // white. The hints must also be set before the draw to take effect.
        val g = target.createGraphics()
        try {
            g.color = Color.WHITE
            g.fillRect(0, 0, outW, outH)
            g.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC,
            )
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.drawImage(oriented, 0, 0, outW, outH, null)
        } finally {
            g.dispose()
        }

        // Any exception from encoding, including the missing-writer exception, becomes a failure;
        // the return inside catch leaves the function.
        val jpegBytes = try {
            encodeJpeg(target, jpegQuality)
        } catch (e: Exception) {
            return DesktopImageNormalizationResult.Failure(t("Couldn't save that photo."))
        }
        // There is no retry at a lower quality, so an oversized result fails outright.
        if (jpegBytes.size > normalizedJPEGMaxBytes) {
            return DesktopImageNormalizationResult.Failure(
                t("That photo is too large even after compressing."),
            )
        }
        return DesktopImageNormalizationResult.Success(jpegBytes)
    }

    /**
     * Applies an EXIF orientation (1..8) so the decoded pixels are physically upright.
     * Orientations 5..8 swap width/height. Returns a new upright image (or the input
     * unchanged for orientation 1 / an invalid value).
     */
    internal fun applyExifOrientation(src: BufferedImage, orientation: Int): BufferedImage {
        // Orientation 1 and out-of-range values return the same instance, not a copy.
        if (orientation <= 1 || orientation > 8) return src
        val w = src.width
        val h = src.height
        val swap = orientation >= 5
        val dst = BufferedImage(if (swap) h else w, if (swap) w else h, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val rgb = src.getRGB(x, y)
                // Each source pixel is moved to its destination coordinate. Example for
                // orientation 6 with w=4, h=3: source (0,0) goes to (2,0) in a destination that is
                // 3 pixels wide, which turns the image clockwise.
                val (nx, ny) = when (orientation) {
                    2 -> (w - 1 - x) to y                  // mirror horizontal
                    3 -> (w - 1 - x) to (h - 1 - y)        // rotate 180
                    4 -> x to (h - 1 - y)                  // mirror vertical
                    5 -> y to x                            // transpose
                    6 -> (h - 1 - y) to x                  // rotate 90 CW
                    7 -> (h - 1 - y) to (w - 1 - x)        // transverse
                    8 -> y to (w - 1 - x)                  // rotate 270 CW
                    else -> x to y
                }
                dst.setRGB(nx, ny, rgb)
            }
        }
        return dst
    }

    /**
     * Reads the EXIF Orientation tag (1..8) from a JPEG's APP1 segment, or 1
     * (identity) when absent/non-JPEG/malformed. Minimal pure-JVM TIFF parse.
     */
    internal fun readExifOrientation(data: ByteArray): Int {
        // A JPEG must start with the SOI bytes FF D8; anything else falls back to identity
        // orientation.
        if (data.size < 4 || u8(data[0]) != 0xFF || u8(data[1]) != 0xD8) return 1 // not a JPEG
        var i = 2
        while (i + 4 <= data.size) {
            // Bytes that are not FF are skipped one at a time until a marker prefix is found.
            if (u8(data[i]) != 0xFF) { i++; continue }
            val marker = u8(data[i + 1])
            if (marker == 0xD9 || marker == 0xDA) break // EOI / SOS: stop scanning
            // The big-endian segment length counts its own two bytes but not the marker, so the
            // next marker is at i + 2 + segLen.
            val segLen = (u8(data[i + 2]) shl 8) or u8(data[i + 3])
            // A length below 2 would not advance i past the marker, so scanning stops.
            if (segLen < 2) break
            val segStart = i + 4
            val segEnd = i + 2 + segLen
            if (marker == 0xE1 && segStart + 6 <= data.size &&
                data[segStart] == 'E'.code.toByte() && data[segStart + 1] == 'x'.code.toByte() &&
                data[segStart + 2] == 'i'.code.toByte() && data[segStart + 3] == 'f'.code.toByte() &&
                data[segStart + 4] == 0.toByte() && data[segStart + 5] == 0.toByte()
            ) {
                // The end is clipped to the array size so that a truncated file is not read past
                // its end; a null result becomes 1.
                return parseTiffOrientation(data, segStart + 6, minOf(segEnd, data.size)) ?: 1
            }
            i = segEnd
        }
        return 1
    }

    /** Parses the TIFF block at `base` (after the "Exif\0\0" header) for tag 274. */
    private fun parseTiffOrientation(d: ByteArray, base: Int, end: Int): Int? {
        // The TIFF header needs 8 bytes: the byte-order mark, the 42 magic (not checked here) and
        // a 4-byte IFD offset.
        if (base + 8 > end) return null
        val little = when {
            d[base] == 'I'.code.toByte() && d[base + 1] == 'I'.code.toByte() -> true
            d[base] == 'M'.code.toByte() && d[base + 1] == 'M'.code.toByte() -> false
            else -> return null
        }
        // The IFD offset is relative to the TIFF start. The range check then rejects offsets that
        // are negative after u32's signed result and ensures the 2-byte entry count can be read.
        val ifd = base + u32(little, d, base + 4)
        if (ifd < base || ifd > end - 2) return null
        val count = u16(little, d, ifd)
        // Each IFD entry is 12 bytes: tag, type, count and value. A SHORT orientation sits in the
        // first two bytes of the value field at e + 8.
        for (k in 0 until count) {
            val e = ifd + 2 + k * 12
            if (e + 12 > end) break
            if (u16(little, d, e) == 0x0112) {
                val v = u16(little, d, e + 8)
                // An out-of-range value returns null instead of searching the remaining entries.
                return v.takeIf { it in 1..8 }
            }
        }
        return null
    }

    private fun encodeJpeg(image: BufferedImage, quality: Float): ByteArray {
        val writer = ImageIO.getImageWritersByFormatName("jpg").let {
            if (it.hasNext()) it.next() else throw IllegalArgumentException("No JPEG ImageWriter available on this JVM")
        }
        val param = writer.defaultWriteParam
        param.compressionMode = ImageWriteParam.MODE_EXPLICIT
        param.compressionQuality = quality
        val out = ByteArrayOutputStream()
        // Closing the stream through use flushes the cached data into out before toByteArray reads
        // it.
        MemoryCacheImageOutputStream(out).use { ios ->
            writer.output = ios
            writer.write(null, IIOImage(image, null, null), param)
        }
        writer.dispose()
        return out.toByteArray()
    }

    // --- byte helpers ---
    private fun u8(b: Byte): Int = b.toInt() and 0xFF
    /**
     * Neither multi-byte reader checks bounds; callers must check the offsets first.
     */
    private fun u16(little: Boolean, d: ByteArray, o: Int): Int =
        if (little) u8(d[o]) or (u8(d[o + 1]) shl 8) else (u8(d[o]) shl 8) or u8(d[o + 1])
    /**
     * The result is a signed Int, so values at or above 2^31 come out negative.
     */
    private fun u32(little: Boolean, d: ByteArray, o: Int): Int =
        if (little) {
            u8(d[o]) or (u8(d[o + 1]) shl 8) or (u8(d[o + 2]) shl 16) or (u8(d[o + 3]) shl 24)
        } else {
            (u8(d[o]) shl 24) or (u8(d[o + 1]) shl 16) or (u8(d[o + 2]) shl 8) or u8(d[o + 3])
        }
}
