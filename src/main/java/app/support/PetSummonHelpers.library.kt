// Copies of library code, kept out of the build: they cannot compile without inventing that
// library's internals. The real libraries hold this code, and no app code calls these members.

package app.support

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.room.f0_2
import androidx.room.r_2
import androidx.work.BackoffPolicy
import androidx.work.NetworkType
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.c_2
import androidx.work.impl.utils.g
import androidx.activity.CommonUtils
import compat.ContextColors
import drawable.DrawableTinting
import graphics.ColorBlending
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.net.Socket
import java.nio.file.FileVisitResult
import java.nio.file.Path
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.IllegalFileNameException
import kotlin.io.path.OnErrorResult
import kotlin.io.path.relativeTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import streams.BufferedDataSink
import streams.BufferedDataSource
import streams.DataSink
import streams.DataSource
import streams.InputStreamDataSource
import streams.OutputStreamDataSink
import streams.SocketTimeout
import streams.StreamTimeout
import widget.DrawableProvider

/**
 * Subclasses must supply every abstract member; among the instance members only getViewOffset,
 * getDefaultPeekOffset, onVisibilityChanged and onStateUpdated have bodies, and they return 0 or
 * do nothing unless overridden.
 */
abstract class PetSummonHelpers {
    abstract fun getExpandedHeight(): Int

    abstract fun getParentHeight(coordinatorLayout: CoordinatorLayout?): Int

    abstract fun getPeekHeight(): Int

    abstract fun getHalfExpandedHeight(): Int

    abstract fun getMinHeight(): Int

    abstract fun getCollapsedHeight(): Int

    abstract fun getViewHeight(view: android.view.View?): Int

    open fun getViewOffset(view: android.view.View?): Int {
        return 0
    }

    open fun getDefaultPeekOffset(): Int {
        return 0
    }

    abstract fun shouldSettleOnFling(velocityY: Float): Boolean

    abstract fun shouldHideView(view: android.view.View, velocityY: Float): Boolean

    open fun onVisibilityChanged(isVisible: Boolean) {
    }

    open fun onStateUpdated(state: Int, view: View) {

    }

    abstract fun isReady(): Boolean

    abstract fun acceptsView(view: View): Boolean

    abstract fun shouldHandleMovement(dx: Float, dy: Float): Boolean

    abstract fun setMode(mode: Int)

    abstract fun onTypefaceLoaded(typeface: Typeface, flag: Boolean)

    abstract fun updateState(state: Int)

    abstract fun moveView(view: View, x: Int, y: Int)

    abstract fun releaseView(view: View, velocityX: Float, velocityY: Float)

    abstract fun setActive(active: Boolean)

    abstract fun getStartMargin(params: ViewGroup.MarginLayoutParams): Int

    abstract fun calculateFraction(value: Int): Float

    abstract fun clampPosition(position: Int, view: View): Int

    abstract fun isPositionValid(position: Int, view: View): Boolean

    abstract fun clampOffset(offset: Int, view: View): Int

    abstract fun setMargin(params: ViewGroup.MarginLayoutParams, margin: Int)

    abstract fun setMargins(params: ViewGroup.MarginLayoutParams, start: Int, end: Int)

    abstract fun getEndMargin(params: ViewGroup.MarginLayoutParams): Int

    companion object {
        @JvmField
        var reflectedFieldReady = false

        @JvmField
        var secondReflectedField: Field? = null
        @JvmField
        var reflectedField: Field? = null

        @JvmField
        var thirdReflectedField: Field? = null

        @JvmField
        var reflectedClassReady = false

        @JvmField
        var secondReflectedFieldReady = false
        @JvmField
        var thirdReflectedFieldReady = false
        @JvmField
        var reflectedClass: Class<*>? = null

        /**
         * Only the last name element is checked, so a path whose fileName is null, such as a root,
         * becomes an empty string and passes; the dot names and those ending in a separator throw
         * IllegalFileNameException, while a name like "..a" is allowed.
         */
        @JvmStatic
        @Throws(IllegalFileNameException::class)
        fun validateFileName(fileName: Path) {
            val fileNameString: String = fileName.fileName?.toString() ?: ""

            when (fileNameString) {
                ".", "..", "../", ".\\", "..\\", "./" -> throw IllegalFileNameException(fileName)
            }
        }

        @JvmStatic
        @OptIn(ExperimentalPathApi::class)
        fun handleCopyError(
            onError: (Path, Path, Exception) -> OnErrorResult,
            source: Path,
            target: Path,
            targetRoot: Path,
            entry: Path,
            exception: Exception
        ): FileVisitResult {
            // The destination handed to onError comes from resolveCopyTarget, which can throw on
            // its own before onError runs; the callback's answer is then mapped one to one onto
            // the matching FileVisitResult.
            return when (onError(entry, resolveCopyTarget(source, target, targetRoot, entry), exception)) {
                OnErrorResult.TERMINATE -> FileVisitResult.TERMINATE
                OnErrorResult.SKIP_SUBTREE -> FileVisitResult.SKIP_SUBTREE
            }
        }

        @JvmStatic
        suspend fun awaitSession(androidxRoom: r_2, block: String) {
            // Forwards block to c with a newly built f0_2(0) on each call; nothing is kept between
            // calls.
            androidxRoom.c(block, f0_2(0))
        }

        @JvmStatic
        fun isMainLooperAvailable(): Boolean {
            // True only when the reflective lookup of the main looper returns a non-null object;
            // any of the caught reflection failures makes it false.
            return getMainLooper() != null
        }

        private fun getMainLooper(): Any? {
            // Looper is found by name and getMainLooper is called with a null receiver because it
            // is static; the four caught exceptions turn each lookup or call failure into null
            // rather than an error.
            return try {
                val looperClass = Class.forName("android.os.Looper")
                val getMainLooperMethod = looperClass.getDeclaredMethod("getMainLooper")
                getMainLooperMethod.invoke(null)
            } catch (e: ClassNotFoundException) {
                null
            } catch (e: NoSuchMethodException) {
                null
            } catch (e: IllegalAccessException) {
                null
            } catch (e: InvocationTargetException) {
                null
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun socketSink(socket: Socket): DataSink {
            // One SocketTimeout is made per call and passed both into the stream wrapper and
            // around it, so the outer and inner layers share the same timeout object.
            val timeout: StreamTimeout = SocketTimeout(socket)
            return timeout.sink(OutputStreamDataSink(socket.getOutputStream(), 1, timeout))
        }

        @JvmStatic
        @Throws(IOException::class)
        fun socketSource(socket: Socket): DataSource {
            // Mirrors socketSink for the input side, with its own new SocketTimeout tied to the
            // same socket.
            val timeout: StreamTimeout = SocketTimeout(socket)
            return timeout.source(InputStreamDataSource(socket.getInputStream(), 1, timeout))
        }

        @JvmStatic
        fun bufferedSink(sink: DataSink): BufferedDataSink {
            return BufferedDataSink(sink)
        }

        @JvmStatic
        fun bufferedSource(source: DataSource): BufferedDataSource {
            return BufferedDataSource(source)
        }

        @JvmStatic
        fun isLightColor(color: Int): Boolean {
            // A value of 0 returns false before any maths; other colours go through the sRGB to
            // XYZ steps below, and the alpha channel is ignored.
            if (color == 0) {
                return false
            }
            // The scratch array is taken from the ColorBlending thread-local and created and
            // stored there on first use, so each thread reuses one array.
            val tempXyz = ColorBlending.tempArray.get() ?: DoubleArray(3).also { ColorBlending.tempArray.set(it) }

            val r = Color.red(color) / 255.0
            val g = Color.green(color) / 255.0
            val b = Color.blue(color) / 255.0

            if (tempXyz.size != 3) {
                throw IllegalArgumentException("outXyz must have a length of 3.")
            }

            // Each channel is linearised with the sRGB curve: below 0.04045 it is divided by
            // 12.92, else raised to 2.4; for 128 out of 255, 0.502 becomes about 0.216.
            val linearR = if (r < 0.04045) r / 12.92 else Math.pow((r + 0.055) / 1.055, 2.4)
            val linearG = if (g < 0.04045) g / 12.92 else Math.pow((g + 0.055) / 1.055, 2.4)
            val linearB = if (b < 0.04045) b / 12.92 else Math.pow((b + 0.055) / 1.055, 2.4)

            // sRGB to XYZ conversion matrix (D65 illuminant)
            tempXyz[0] = 100.0 * (0.4124 * linearR + 0.3576 * linearG + 0.1805 * linearB)
            tempXyz[1] = 100.0 * (0.2126 * linearR + 0.7152 * linearG + 0.0722 * linearB) // Y is Luminance
            val yLinear = tempXyz[1]
            tempXyz[2] = 100.0 * (0.0193 * linearR + 0.1192 * linearG + 0.9505 * linearB)

            // Only Y decides the answer: white gives Y = 100, normalised 1.0, so true; mid grey
            // 0xFF808080 gives about 21.6, normalised 0.216, so false.
            val yNormalized = yLinear / 100.0

            return yNormalized > 0.5
        }

        @JvmStatic
        fun <T> launchFuture(
            context: CoroutineContext,
            block: suspend CoroutineScope.() -> T
        ): androidx.concurrent.futures.k_2<T> {
            // The coroutine is always started with CoroutineStart.DEFAULT; callers cannot choose a
            // lazy or undispatched start.
            val start = CoroutineStart.DEFAULT
            return androidx.concurrent.futures.l_2.e(androidx.work.l_2(context, start, block))
        }

        @JvmStatic
        fun <R, T> startCancellable(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
            // The coroutine is built from block, receiver and completion, then intercepted before
            // it is started with a Unit result.
            try {
                val intercepted = CommonUtils.intercept(CommonUtils.createCoroutine(block, receiver, completion))
                kotlinx.coroutines.internal.a_2.i(Result.success(Unit), intercepted)
            } catch (e: Throwable) {
                // A throwable from creating or starting the coroutine is given to completion as a
                // failure and also rethrown, so both the continuation and the caller see it.
                completion.resumeWith(Result.failure(e))
                throw e
            }
        }

        @JvmStatic
        fun toBackoffPolicy(value: Int): BackoffPolicy =
            when (value) {
                // Only 0 and 1 are known; any other number throws, with the value in the message.
                0 -> BackoffPolicy.EXPONENTIAL
                1 -> BackoffPolicy.LINEAR
                else -> throw IllegalArgumentException("Could not convert $value to BackoffPolicy")
            }

        @JvmStatic
        fun toNetworkType(openApiNetworkType: Int): NetworkType =
            when (openApiNetworkType) {
                0 -> NetworkType.NOT_REQUIRED
                1 -> NetworkType.CONNECTED
                2 -> NetworkType.UNMETERED
                3 -> NetworkType.NOT_ROAMING
                4 -> NetworkType.METERED
                // Code 5 maps to TEMPORARILY_UNMETERED only on API 30 or newer; below that it
                // throws the same error as an unknown code.
                5 ->
                    if (Build.VERSION.SDK_INT >= 30) {
                        NetworkType.TEMPORARILY_UNMETERED
                    } else {
                        throw IllegalArgumentException("Could not convert $openApiNetworkType to NetworkType")
                    }
                else -> throw IllegalArgumentException("Could not convert $openApiNetworkType to NetworkType")
            }

        @JvmStatic
        fun toOutOfQuotaPolicy(value: Int): OutOfQuotaPolicy =
            when (value) {
                // Only 0 and 1 are known; any other number throws.
                0 -> OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST
                1 -> OutOfQuotaPolicy.DROP_WORK_REQUEST
                else -> throw IllegalArgumentException("Could not convert $value to OutOfQuotaPolicy")
            }

        @JvmStatic
        fun scaleAlphaColor(color: Int, color2: Int, alphaMultiplier: Float): Int {
            // The new alpha is color2's alpha scaled and rounded: alpha 200 with multiplier 0.5
            // gives 100; color2 with that alpha is then blended with color.
            val alpha = Math.round(Color.alpha(color2) * alphaMultiplier)
            return ColorBlending.blendColors(ColorBlending.withAlpha(color2, alpha), color)
        }

        @JvmStatic
        @OptIn(ExperimentalPathApi::class)
        fun resolveCopyTarget(source: Path, target: Path, targetRoot: Path, entry: Path): Path {
            // relativeTo throws when entry cannot be expressed relative to source; the rethrow
            // keeps the cause and adds both paths to the message.
            val relativePath = try {
                entry.relativeTo(source)
            } catch (e: IllegalArgumentException) {
                throw IllegalArgumentException(
                    "${e.message}\nthis path: $entry\nbase path: $source",
                    e
                )
            }


            // Resolving by string joins the relative part onto target: entry /src/sub/f.txt with
            // source /src and target /dst gives /dst/sub/f.txt.
            val copyTarget = target.resolve(relativePath.toString())
            // The normalised path must stay under targetRoot; a relative part such as ../evil
            // turns /dst/../evil into /evil, which is outside /dst and throws.
            if (!copyTarget.normalize().startsWith(targetRoot)) {
                throw IllegalFileNameException(
                    entry,
                    copyTarget,
                    "Copying files to outside the specified target directory is prohibited. The directory being recursively copied might contain an entry with an illegal name."
                )
            }
            // The path returned is the resolved one, not the normalised one used for the check.
            return copyTarget
        }

        @JvmStatic
        fun toWorkInfoState(openApiState: Int): WorkInfo.State =
            when (openApiState) {
                // The codes 0 to 5 must stay the exact inverse of stateToInt, so that
                // toWorkInfoState(stateToInt(s)) returns s for every state.
                0 -> WorkInfo.State.ENQUEUED
                1 -> WorkInfo.State.RUNNING
                2 -> WorkInfo.State.SUCCEEDED
                3 -> WorkInfo.State.FAILED
                4 -> WorkInfo.State.BLOCKED
                5 -> WorkInfo.State.CANCELLED
                else ->
                    throw IllegalArgumentException(
                        "Could not convert $openApiState to State"
                    )
            }

        @JvmStatic
        fun stateToInt(state: WorkInfo.State): Int =
            when (state) {
                // The when has no else branch, so each WorkInfo.State must have a case here; the
                // numbers must match toWorkInfoState.
                WorkInfo.State.ENQUEUED -> 0
                WorkInfo.State.RUNNING -> 1
                WorkInfo.State.SUCCEEDED -> 2
                WorkInfo.State.FAILED -> 3
                WorkInfo.State.BLOCKED -> 4
                WorkInfo.State.CANCELLED -> 5
            }

        @JvmStatic
        fun loadDrawable(context: Context, resId: Int): Drawable? {
            // Loading goes through the one shared DrawableProvider instance; a null result passes
            // straight through to the caller.
            return DrawableProvider.shared().getDrawable(context, resId)
        }

        @JvmStatic
        fun setDrawableTint(drawable: Drawable, tint: Int) {
            // Delegates to DrawableTinting, which applies the tint to the given drawable.
            DrawableTinting.applyTint(drawable, tint)
        }

        @JvmStatic
        fun resolveViewColor(attr: Int, view: View): Int {
            val context = view.context
            // The attribute is resolved against the view's own context, with its class's canonical
            // name passed along with attr.
            val value: TypedValue =
                CommonUtils.resolveTypedValue(view.context, view.javaClass.canonicalName, attr)
            val resourceId = value.resourceId
            // A nonzero resourceId means the attribute points at a colour resource, which is then
            // loaded; otherwise data holds the literal colour value.
            if (resourceId != 0) {
                return ContextColors.getColor(context, resourceId)
            }
            return value.data
        }

        @JvmStatic
        fun resolveColor(context: Context, attr: Int, defaultColor: Int): Int {
            // When the attribute cannot be resolved the lookup gives null and defaultColor is
            // returned; a resolved value follows the same resource-or-literal rule as
            // resolveViewColor.
            val value: TypedValue? = CommonUtils.resolveAttribute(context, attr)
            if (value != null) {
                val resourceId = value.resourceId
                if (resourceId != 0) {
                    return ContextColors.getColor(context, resourceId)
                }
                return value.data
            }
            return defaultColor
        }

        // Writes the bytes of value from startIndex up to (8 - endIndex) as two hex chars each.
        @JvmStatic
        fun writeHexBytes(value: Long, destination: ByteArray, offset: Int, startIndex: Int, endIndex: Int) {
            var index = offset
            // The walk goes from byte shift down to byte last, counted from the low end:
            // startIndex 0 and endIndex 8 give shift 7 and last 0, so all 8 bytes become 16 chars,
            // high byte first.
            var shift = 7 - startIndex
            val last = 8 - endIndex
            // When last is above shift nothing is written; for startIndex 4 and endIndex 8, shift
            // is 3 and last is 0, so only the low four bytes are written as 8 chars.
            if (last <= shift) {
                while (true) {
                    val byteValue = (value shr (shift shl 3) and 0xffL).toInt()
                    val hexPair = kotlin.text.e_2.a[byteValue]
                    // Each table entry carries two chars: the high byte goes first and the low
                    // byte second, so the destination needs two slots per byte written from
                    // offset.
                    destination[index] = (hexPair shr 8).toByte()
                    destination[index + 1] = hexPair.toByte()
                    index += 2
                    if (shift == last) {
                        return
                    }
                    shift--
                }
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun deserializeUriSet(bytes: ByteArray): LinkedHashSet<c_2> {
            val set = LinkedHashSet<c_2>()
            // Empty input gives an empty set without opening a stream.
            if (bytes.isEmpty()) return set

            ByteArrayInputStream(bytes).use { byteArrayInputStream ->
                try {
                    ObjectInputStream(byteArrayInputStream).use { objectInputStream ->
                        val size = objectInputStream.readInt()
                        for (i in 0 until size) {
                            val uri = Uri.parse(objectInputStream.readUTF())
                            val triggerForDescendants = objectInputStream.readBoolean()
                            // The LinkedHashSet keeps reading order and drops entries that c_2's
                            // equality treats as duplicates.
                            set.add(c_2(uri, triggerForDescendants))
                        }
                    }
                } catch (e: IOException) {
                    // A read error is printed and not rethrown, so the caller gets the entries
                    // read before the failure, possibly none.
                    e.printStackTrace()
                }
            }
            return set
        }

        @JvmStatic
        @Throws(IOException::class)
        fun deserializeIntPair(input: ByteArray): androidx.work.impl.utils.f {
            // Below API 28, or for empty input, no bytes are read and an f built with null is
            // returned.
            if (Build.VERSION.SDK_INT >= 28 && input.isNotEmpty()) {
                val result = ByteArrayInputStream(input).use { byteArrayInputStream ->
                    ObjectInputStream(byteArrayInputStream).use { objectInputStream ->
                        val columnCount = objectInputStream.readInt()
                        val outerArray = IntArray(columnCount)
                        for (i in 0 until columnCount) {
                            outerArray[i] = objectInputStream.readInt()
                        }
                        val rowCount = objectInputStream.readInt()
                        val innerArray = IntArray(rowCount)
                        for (i in 0 until rowCount) {
                            innerArray[i] = objectInputStream.readInt()
                        }

                        // The arrays are passed to g.c in the reverse of their reading order, the
                        // second array first.
                        g.c(innerArray, outerArray)
                    }
                }
                return result
            }
            return androidx.work.impl.utils.f(null)
        }

        @JvmStatic
        fun isGetsockNameFailure(e: AssertionError): Boolean {
            // Both a non-null cause and a message containing "getsockname failed" are needed; an
            // AssertionError with that message but no cause returns false.
            if (e.cause != null) {
                val message = e.message
                if (message != null && message.contains("getsockname failed")) {
                    return true
                }
            }
            return false
        }
    }
}
