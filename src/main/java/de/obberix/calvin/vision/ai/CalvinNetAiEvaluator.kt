package de.obberix.calvin.vision.ai

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import de.obberix.calvin.data.AestheticsAttributes
import de.obberix.calvin.data.AiAttributes
import de.obberix.calvin.data.ConvenienceClassification
import de.obberix.calvin.data.FeaturePrint
import de.obberix.calvin.data.MobileNetFeaturePrint
import de.obberix.calvin.vision.ai.internal.Crypt
import de.obberix.calvin.vision.image.scaled

import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.gpu.GpuDelegate

/**
 * CalvinNet wrapper using TensorFlow Lite. The model has
 * 4 output tensors:
 *
 *   Output 0: [1, 1280] -> MobileNetFeaturePrint
 *   Output 1: [1, 6]    -> AestheticsAttributes
 *   Output 2: [1, 1]    -> AestheticsScore
 *   Output 3: [1, 1]    -> ConvenienceScore
 */
class CalvinNetAiEvaluator(
    private val context: Context,
    private val filePath: String = ModelFileName,
    options: Options = Options.Builder().build()
) : AiEvaluator, Closeable {

    /**
     * Immutable settings read once by the constructor to choose where the interpreter runs; they
     * are created only through the nested builder.
     */
    class Options private constructor(
        val device: Device
    ) {
        class Builder {
            private var device = Device.GPU
            fun build() = Options(device)
        }
    }

    enum class Device {
        CPU,
        GPU
    }

    /**
     * The interpreter is shared by every call to process, so this lock lets only one inference run
     * at a time across coroutines, while input conversion and output allocation stay outside the
     * lock.
     */
    private val interpreterMutex = Mutex()
    /**
     * Set only when the GPU path is chosen and the device supports it, so a null here means the
     * interpreter runs on the CPU.
     */
    private var gpuDelegate: GpuDelegate? = null
    private val interpreter: Interpreter

    init {
        val localModel = decryptAndLoadModel(context, filePath)
        // If building the interpreter throws, the delegate already created would be unreachable,
        // so the catch closes it before rethrowing.
        interpreter = try {
            Interpreter(localModel, Interpreter.Options().apply {
            when (options.device) {
                Device.GPU -> {
                    CompatibilityList().use {
                        // An unsupported GPU leaves the options without a delegate rather than
                        // failing, so the interpreter silently uses the CPU.
                        if (it.isDelegateSupportedOnThisDevice) {
                            val delegate = GpuDelegate(getDefaultGpuOptions())
                            this@CalvinNetAiEvaluator.gpuDelegate = delegate
                            addDelegate(delegate)
                        } else {
                            Log.w(
                                Tag,
                                "Can't run TensorFlow Lite GPU delegate. Falling back to CPU."
                            )
                        }
                    }
                }
                else -> Unit // CPU
            }
        })
        } catch (e: Throwable) {
            gpuDelegate?.close()
            throw e
        }
    }

    override suspend fun process(bitmap: Bitmap): AiAttributes {
        // Rejects bitmaps smaller than the 224 by 224 input in either dimension before any buffer
        // work.
        require(bitmap.width >= InputWidth && bitmap.height >= InputHeight) {
            "Image width and height must be at least $InputWidth px."
        }
        val inputs = arrayOf(convert(bitmap.scaled(InputWidth)))
        val outputs = createOutputMap()
        interpreterMutex.withLock {
            interpreter.runForMultipleInputsOutputs(inputs, outputs)
        }
        // Output indices below depend on this list keeping tensor order 0 to 3, which holds
        // because mapOf keeps insertion order.
        val output = getFirstOutput(outputs)
        return AiAttributes(
            getAestheticsScore(output),
            getConvenienceClassification(output),
            getAestheticsAttributes(output),
            getFeaturePrint(output)
        )
    }

    /**
     * Fresh arrays per call let concurrent process calls prepare outputs without sharing buffers;
     * each inner array receives one tensor's values.
     */
    private fun createOutputMap(): Map<Int, Array<FloatArray>> = mapOf(
        0 to Array(1) { FloatArray(OutputSize1) },
        1 to Array(1) { FloatArray(OutputSize2) },
        2 to Array(1) { FloatArray(OutputSize3) },
        3 to Array(1) { FloatArray(OutputSize4) })

    private fun getFirstOutput(map: Map<Int, Array<FloatArray>>): List<FloatArray> =
        map.values.map { it[0] }

    private fun getAestheticsScore(output: List<FloatArray>): Float =
        output[2][0]

    private fun getConvenienceClassification(output: List<FloatArray>): ConvenienceClassification =
        ConvenienceClassification(1f - output[3][0]) // Reverse the model output.

    private fun getAestheticsAttributes(output: List<FloatArray>): AestheticsAttributes =
        with(output[1]) {
            // Tensor slots are passed in the order 0, 2, 3, 1, 4, 5, so constructor arguments two
            // and four swap with the raw output order.
            AestheticsAttributes(this[0], this[2], this[3], this[1], this[4], this[5])
        }

    private fun getFeaturePrint(output: List<FloatArray>): FeaturePrint =
        MobileNetFeaturePrint(output[0].toList())

    override fun close() {
        // The interpreter is closed before the delegate it was built with.
        interpreter.close()
        gpuDelegate?.close()
    }

    // region TensorFlow Lite helper

    private fun allocateByteBuffer(): ByteBuffer {
        // 1 * 224 * 224 * 3 * 4 bytes = 602112
        return ByteBuffer.allocateDirect(602112).order(ByteOrder.nativeOrder())
    }

    /**
     * Writes three floats per pixel, red then green then blue, and drops alpha, mapping each
     * channel from 0 to 255 onto -1 to 1.
     */
    private fun fillByteBuffer(buffer: ByteBuffer, values: IntArray): ByteBuffer = buffer.apply {
        for (value in values) {
            // For pixel 0xFF8040, red 255 gives 1.0, green 128 gives about 0.004, and blue 64
            // gives about -0.498.
            buffer.putFloat(((value shr 16 and 0xFF) / 127.5f) - 1f)
            buffer.putFloat(((value shr 8 and 0xFF) / 127.5f) - 1f)
            buffer.putFloat(((value and 0xFF) / 127.5f) - 1f)
        }
    }

    private fun convert(bitmap: Bitmap): ByteBuffer = fillByteBuffer(
        allocateByteBuffer(),
        IntArray(InputWidth * InputHeight).apply {
            // Reads row by row with the bitmap's own width as stride into an array sized for
            // exactly 224 by 224 pixels.
            bitmap.getPixels(this, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        })
    // endregion

    private companion object {
        private const val Tag = "Calvin"
        private const val ModelFileName = "calvinnet_v1.1.0+075.224.tflitex"
        private const val InputWidth = 224
        private const val InputHeight = 224
        private const val OutputSize1 = 1280 // First output: MobileNetFeaturePrint
        private const val OutputSize2 = 6 // Second output: AestheticsAttributes
        private const val OutputSize3 = 1 // Third output: AestheticsScore
        private const val OutputSize4 = 1 // Fourth output: ConvenienceScore

        private fun getDefaultGpuOptions() = GpuDelegate.Options().apply {
            // This lets the GPU delegate compute at reduced float precision in exchange for speed.
            setPrecisionLossAllowed(true)
            setQuantizedModelsAllowed(false)
            setInferencePreference(1) // SUSTAINED_SPEED
        }

        private fun decryptAndLoadModel(
            context: Context,
            fileName: String
        ): ByteBuffer {
            // The whole asset is read into memory before decryption.
            val encrypted = context.assets.open(fileName).use { it.readBytes() }
            val bytes = Crypt.decrypt(encrypted)
            // A null from decryption becomes an IllegalStateException naming the asset, so the
            // constructor fails instead of building an interpreter from nothing.
            checkNotNull(bytes) {
                "Can't decrypt TensorFlow Lite model ($fileName)."
            }
            // The interpreter takes a direct buffer in native byte order, so the decrypted bytes
            // are copied into one.
            return ByteBuffer.allocateDirect(bytes.size)
                .order(ByteOrder.nativeOrder())
                .put(bytes)
        }
    }
}
