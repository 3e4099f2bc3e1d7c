/*
 * Decides whether the app is running on an emulator by comparing the device's build properties and
 * the contents of a CPU info file against a fixed table of signatures. EmulatorChecker builds that
 * table when it is constructed, and findMatches runs each entry's matchesDevice and keeps the
 * entries that fit. A DeviceSignature holds up to eight optional device fields plus a brand label.
 * It counts its set fields once at construction and, on each check, counts how many of them match
 * the device, reporting a match only when the two counts are equal. toJson writes the set fields
 * into a JSONObject.
 */
package com.zallador.talsec.security

import android.os.Build
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.LinkedHashMap
import java.util.Scanner

/**
 * The only state is the signature table, so one instance can serve repeated findMatches calls, and
 * each call reads the device data again.
 */
class EmulatorChecker {

    /**
     * The table is built again each time an EmulatorChecker is constructed, with decryptHex called
     * for every value. Each entry sets one or two device fields plus assumedEmulatorBrand, and the
     * brand plays no part in matching. The list order is the order in which findMatches returns
     * hits.
     */
    val signatures: List<DeviceSignature> = listOf(
        DeviceSignature(
            device = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            product = StringDecoder.decryptHex(""),
            release = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            device = StringDecoder.decryptHex(""),
            release = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            product = StringDecoder.decryptHex(""),
            release = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            product = StringDecoder.decryptHex(""),
            release = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            model = StringDecoder.decryptHex(""),
            release = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            model = StringDecoder.decryptHex(""),
            release = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            cpuAbi = StringDecoder.decryptHex(""),
            model = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            hardware = StringDecoder.decryptHex(""),
            cpuInfo = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            hardware = StringDecoder.decryptHex(""),
            cpuInfo = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            hardware = StringDecoder.decryptHex(""),
            cpuInfo = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            hardware = StringDecoder.decryptHex(""),
            cpuInfo = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            board = StringDecoder.decryptHex(""),
            cpuInfo = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        ),
        DeviceSignature(
            board = StringDecoder.decryptHex(""),
            cpuInfo = StringDecoder.decryptHex(""),
            assumedEmulatorBrand = StringDecoder.decryptHex("")
        )
    )

    /**
     * Returns a new list holding every signature whose matchesDevice is true, in table order, or
     * an empty list when none match. Each call reruns all checks, so a signature with cpuInfo set
     * reads the CPU info file again.
     */
    fun findMatches(): List<DeviceSignature> {
        val result: MutableList<DeviceSignature> = ArrayList()
        for (sign in signatures) {
            if (sign.matchesDevice()) {
                result.add(sign)
            }
        }
        return result
    }

    /**
     * A signature is a conjunction: each non-null device field must match on its own terms.
     * product, hardware and board match as substrings, device, model and release need exact
     * equality, cpuAbi must be an element of the supported ABI list, and cpuInfo must be a
     * substring of one of three CPU info entries.
     */
    class DeviceSignature(
        private val product: String? = null,
        private val hardware: String? = null,
        private val board: String? = null,
        private val cpuAbi: String? = null,
        private val device: String? = null,
        private val model: String? = null,
        private val release: String? = null,
        private val cpuInfo: String? = null,
        private var assumedEmulatorBrand: String? = null
    ) {
        /**
         * Set once in init from the constructor values. The eight matched fields are val, so this
         * count stays valid for the life of the object.
         */
        private val fieldCount: Int
        /**
         * Scratch counter held in a field and rewritten by each matchesDevice call, so concurrent
         * calls on one instance would share it.
         */
        private var matchCount: Int

        init {
            fieldCount = countNonNullFields()
            matchCount = 0
        }

        /**
         * Read-only accessors for the constructor values. Only assumedEmulatorBrand can be changed
         * later.
         */
        fun product(): String? { return product }
        fun hardware(): String? { return hardware }
        fun board(): String? { return board }
        fun cpuAbi(): String? { return cpuAbi }
        fun device(): String? { return device }
        fun model(): String? { return model }
        fun release(): String? { return release }
        fun cpuInfo(): String? { return cpuInfo }
        fun assumedEmulatorBrand(): String? { return assumedEmulatorBrand }
        /**
         * Changing the brand leaves fieldCount and matching untouched, because the brand is never
         * compared with the device.
         */
        fun setAssumedEmulatorBrand(brand: String?) { assumedEmulatorBrand = brand }

        /**
         * Counts the eight matched fields and leaves out assumedEmulatorBrand. For example, a
         * signature built with model, release and a brand gets a count of 2.
         */
        private fun countNonNullFields(): Int {
            var count = 0
            if (product != null) count++
            if (hardware != null) count++
            if (board != null) count++
            if (cpuAbi != null) count++
            if (device != null) count++
            if (model != null) count++
            if (release != null) count++
            if (cpuInfo != null) count++
            return count
        }

        /**
         * Checks whether every non-null field of this signature matches the current device
         *
         * @return true if all set fields match, otherwise false
         */
        fun matchesDevice(): Boolean {
            // The reset keeps counts from an earlier call from carrying over. If no device field
            // is set, fieldCount is 0, the final comparison is 0 == 0, and the signature matches
            // any device. For example, with model and release set, fieldCount is 2. If Build.MODEL
            // equals model but the release differs, matchCount ends at 1, so the result is false.
            matchCount = 0
            if (product != null && productContains(product)) matchCount++

            if (hardware != null && hardwareContains(hardware)) matchCount++

            if (board != null && boardContains(board)) matchCount++

            if (cpuAbi != null && supportedAbisContain(cpuAbi)) matchCount++

            if (device != null && deviceEquals(device)) matchCount++

            if (model != null && modelEquals(model)) matchCount++

            if (release != null && releaseEquals(release)) matchCount++

            if (cpuInfo != null && cpuInfoContains(cpuInfo)) matchCount++

            return ((matchCount == fieldCount))
        }

        /**
         * Substring test, so a value of "ab" matches a PRODUCT of "xaby". NoSuchFieldError is
         * raised at runtime when the platform lacks the Build field. In that case the check yields
         * false, and the whole signature then cannot match.
         */
        private fun productContains(value: String): Boolean {
            try {
                return (Build.PRODUCT != null && Build.PRODUCT.contains(value))
            } catch (e: NoSuchFieldError) {
                StringDecoder.decryptHex("")
                StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
                return false
            }
        }

        /**
         * Exact, case-sensitive comparison with the OS release string, so a prefix or partial
         * version does not count.
         */
        private fun releaseEquals(value: String): Boolean {
            try {
                return (Build.VERSION.RELEASE == value)
            } catch (e: NoSuchFieldError) {
                StringDecoder.decryptHex("")
                StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
                return false
            }
        }

        /**
         * Substring test on Build.HARDWARE, with the same false result as productContains when the
         * field is missing.
         */
        private fun hardwareContains(value: String): Boolean {
            try {
                return (Build.HARDWARE != null && Build.HARDWARE.contains(value))
            } catch (e: NoSuchFieldError) {
                StringDecoder.decryptHex("")
                StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
                return false
            }
        }

        /**
         * Substring test on Build.BOARD, following the same pattern as hardwareContains.
         */
        private fun boardContains(value: String): Boolean {
            try {
                return (Build.BOARD != null && Build.BOARD.contains(value))
            } catch (e: NoSuchFieldError) {
                StringDecoder.decryptHex("")
                StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
                return false
            }
        }

        /**
         * Build.SUPPORTED_ABIS is an array, so contains here checks whether any element equals the
         * value exactly, not whether it is a substring.
         */
        private fun supportedAbisContain(value: String): Boolean {
            try {
                return (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.contains(value))
            } catch (e: NoSuchFieldError) {
                StringDecoder.decryptHex("")
                StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
                return false
            }
        }

        /**
         * Exact equality with Build.DEVICE. A null Build.DEVICE never equals the non-null value,
         * so the result is false.
         */
        private fun deviceEquals(value: String): Boolean {
            try {
                return (value == Build.DEVICE)
            } catch (e: NoSuchFieldError) {
                StringDecoder.decryptHex("")
                StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
                return false
            }
        }

        /**
         * Exact equality with Build.MODEL, following the same pattern as deviceEquals.
         */
        private fun modelEquals(value: String): Boolean {
            try {
                return (value == Build.MODEL)
            } catch (e: NoSuchFieldError) {
                StringDecoder.decryptHex("")
                StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
                return false
            }
        }

        /**
         * Reads the CPU info file again on every call, then succeeds if the value is a substring
         * of the entry under any of three keys. A missing key yields null, which the safe call
         * turns into false for that key. If the file could not be read, the map is empty and the
         * result is false.
         */
        private fun cpuInfoContains(value: String): Boolean {
            val cpuInfo = readCpuInfo()
            return (cpuInfo[StringDecoder.decryptHex("")]?.contains(value) == true) ||
                    (cpuInfo[StringDecoder.decryptHex(StringDecoder.hexToBytes(""))]?.contains(value) == true) ||
                    (cpuInfo[StringDecoder.decryptHex(StringDecoder.hexToBytes(""))]?.contains(value) == true)
        }

        /**
         * Parses the file into key-to-value pairs in file order. Any exception while opening or
         * reading stops parsing, and the pairs collected so far are returned, which may be none.
         * use closes the Scanner on both success and failure.
         */
        private fun readCpuInfo(): Map<String, String> {
            val result: MutableMap<String, String> = LinkedHashMap()
            try {
                Scanner(File(StringDecoder.decryptHex(""))).use { scanner ->
                    while (scanner.hasNextLine()) {
                        val line: String = scanner.nextLine()
                        // Kotlin's split with a String delimiter splits on that literal text, not
                        // on a regular expression.
                        val parts: List<String> = line
                            .split(StringDecoder.decryptHex(StringDecoder.hexToBytes("")))
                        // Lines without the separator give one part and are skipped. Only the
                        // first two parts are kept, so a line that splits into ["  x\t", " y ",
                        // "z"] stores x -> y and drops z.
                        if (parts.size > 1) {
                            // trim with it <= ' ' strips spaces, tabs and other control characters
                            // from both ends. If a key appears again on a later line, its value
                            // replaces the earlier one.
                            result.put(parts[0].trim { it <= ' ' }, parts[1].trim { it <= ' ' })
                        }
                    }
                }
            } catch (ignore: Exception) {
            }
            // The map may be partial or empty after a failed read, and callers treat a missing key
            // as no match.
            return result
        }

        /**
         * Adds only the non-null device fields and never assumedEmulatorBrand. If a put throws
         * JSONException, the fields after it are skipped, and the object built so far is returned.
         */
        fun toJson(): JSONObject {
            val result = JSONObject()
            try {
                if (product != null) result.put(StringDecoder.decryptHex(""), product)

                if (hardware != null) result.put(StringDecoder.decryptHex(""), hardware)

                if (board != null) result.put(StringDecoder.decryptHex(""), board)

                if (cpuAbi != null) result.put(StringDecoder.decryptHex(""), cpuAbi)

                if (device != null) result.put(StringDecoder.decryptHex(""), device)

                if (model != null) result.put(StringDecoder.decryptHex(""), model)

                if (release != null) result.put(StringDecoder.decryptHex(""), release)

                if (cpuInfo != null) result.put(StringDecoder.decryptHex(""), cpuInfo)
            } catch (e: JSONException) {
            }
            return result
        }

        companion object {
            @JvmField val kCpuInfoKey1: String = StringDecoder.decryptHex("")
            @JvmField val kCpuInfoKey2: String = StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
            @JvmField val kCpuInfoKey3: String = StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
            @JvmField val kCpuInfoPath: String = StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
            @JvmField val kCpuInfoSeparator: String = StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
            @JvmField val kJsonKeyProduct: String = StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
            @JvmField val kJsonKeyHardware: String = StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
            @JvmField val kJsonKeyBoard: String = StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
            @JvmField val kJsonKeyCpuAbi: String = StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
            @JvmField val kJsonKeyDevice: String = StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
            @JvmField val kJsonKeyModel: String = StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
            @JvmField val kJsonKeyRelease: String = StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
            @JvmField val kJsonKeyCpuInfo: String = StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
        }
    }
}
