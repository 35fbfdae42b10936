// Copies of library code, kept out of the build: they cannot compile without inventing that
// library's internals. The real libraries hold this code, and no app code calls these members.

package androidx.work

import android.animation.TimeInterpolator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.res.ColorStateList
import android.database.sqlite.SQLiteDatabase
import android.graphics.Path
import android.graphics.PorterDuff
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.core.view.e_2
import androidx.core.view.i0_2
import androidx.core.view.j0_2
import bytes.SegmentBuffer
import bytes.SelectOptions
import com.example.jishu_yanzheng.utils.AnalyticsTracker
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout
import compat.FontSignatureHelper
import compat.TransformTarget
import font.FontProviderRequest
import function.BinaryFunction
import interpolator.Interpolators
import path.PathNode
import tint.DrawableTint
import java.util.ArrayList
import java.util.Collections
import kotlin.coroutines.intrinsics.CoroutineSingletons
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import okio.ByteString

/**
 * Subclasses supply r, and p expects the receiver to be an androidx.work.impl.u_2. The companion
 * members touch no instance state: they build select tries, tint icon buttons, parse motion easing
 * and path data, locate an emoji font provider, and adjust font weight.
 */
abstract class a0_2 {
    abstract fun r(
        target: TransformTarget,
        x: Float,
        y: Float
    )

    /**
     * The cast of this to androidx.work.impl.u_2 makes p usable only on that subclass; any other
     * receiver throws ClassCastException. The result of v_2.G on the request becomes m_2's fourth
     * argument, and Q is then called on the built object.
     */
    open fun p(
        uniqueWorkName: String,
        existingWorkPolicy: ExistingWorkPolicy,
        request: v_2
    ) {
        val requests = kotlin.reflect.v_2.G(request)
        androidx.work.impl.m_2(
            this as androidx.work.impl.u_2,
            uniqueWorkName,
            existingWorkPolicy,
            requests
        ).Q()
    }

    companion object {
        /**
         * Builds select options for the given byte strings, encoded as a prefix trie.
         */
        @JvmStatic
        fun A(vararg options: ByteString): SelectOptions {
            if (options.isEmpty()) {
                // With no options the trie is a single select node with zero choices and prefix
                // index -1.
                return SelectOptions(arrayOf<ByteString>(), intArrayOf(0, -1))
            }
            val byteStringOrder = ArrayList<ByteString>(kotlin.collections.i_2(options, false))
            byteStringOrder.sort()
            // intermediateIndexes[p] holds the caller's original index of the option at sorted
            // position p; every slot starts at -1 and is filled by the binary searches below.
            val intermediateIndexes = ArrayList<Int>(MutableList(options.size) { -1 })

            for ((index, byteString) in options.withIndex()) {
                val position = byteStringOrder.binarySearch(byteString)
                intermediateIndexes[position] = index
            }

            val previousOption = byteStringOrder[0]
            // Sorting puts the shortest string first, so checking element 0 alone is enough to
            // reject an empty option.
            require(previousOption.size() > 0) { "the empty byte string is not a supported option" }

            // Drop options that can never be selected because an earlier option is their prefix.
            var fromIndex = 0
            while (fromIndex < byteStringOrder.size) {
                val prefix = byteStringOrder[fromIndex]
                var toIndex = fromIndex + 1
                while (toIndex < byteStringOrder.size) {
                    val byteString = byteStringOrder[toIndex]
                    // Strings that start with the prefix sit right after it in sorted order, so
                    // the first non-match ends the scan.
                    if (!byteString.startsWith(prefix)) break

                    require(byteString.size() != prefix.size()) {
                        "duplicate option: $byteString"
                    }

                    // A longer option survives only if the caller listed it before its prefix. For
                    // example, ("a", "ab") sorts to [a, ab] with indexes [0, 1]; because 1 > 0,
                    // "ab" is dropped. ("ab", "a") instead gives indexes [1, 0], and both are
                    // kept.
                    if (intermediateIndexes[toIndex] > intermediateIndexes[fromIndex]) {
                        // Removing from both lists keeps sorted strings and original indexes
                        // aligned. toIndex stays put because the next candidate has shifted into
                        // that slot.
                        byteStringOrder.removeAt(toIndex)
                        intermediateIndexes.removeAt(toIndex)
                    } else {
                        toIndex++
                    }
                }
                fromIndex++
            }

            val trieBuffer = SegmentBuffer()
            // The root node is written at trie offset 0, and e appends every descendant node after
            // it in the same buffer.
            e(0L, trieBuffer, 0, byteStringOrder, 0, byteStringOrder.size, intermediateIndexes)

            // Each entry was written as a 4-byte int, so size / 4 is the entry count, read back in
            // write order.
            val trie = IntArray((trieBuffer.size / 4).toInt())
            var index = 0
            while (!trieBuffer.exhausted()) {
                trie[index++] = trieBuffer.readInt()
            }
            // options is copied, so later changes to the caller's vararg array do not reach the
            // result.
            return SelectOptions(options.copyOf(), trie)
        }

        @JvmStatic
        fun J(
            layout: TextInputLayout,
            button: CheckableImageButton,
            tint: ColorStateList?
        ) {
            val icon = button.drawable
            // Nothing changes when there is no icon, no tint, or a tint without state-dependent
            // colors.
            if (icon != null && tint != null && tint.isStateful) {
                val layoutState = layout.drawableState
                val buttonState = button.drawableState
                // merged holds the layout's states followed by the button's. For example, 2 layout
                // states and 3 button states give 5 entries, with the button's at indexes 2 to 4.
                val merged = layoutState.copyOf(layoutState.size + buttonState.size)
                System.arraycopy(buttonState, 0, merged, layoutState.size, buttonState.size)
                val color = tint.getColorForState(merged, tint.defaultColor)
                // mutate() gives the icon its own state, so the resolved single-color tint does
                // not reach other users of the same drawable.
                val wrappedIcon = icon.mutate()
                DrawableTint.setTintList(wrappedIcon, ColorStateList.valueOf(color))
                button.setImageDrawable(wrappedIcon)
            }
        }

        @JvmStatic
        fun K(fromIndex: Int, array: Array<Any?>, toIndex: Int) {
            // Clears slots fromIndex up to but excluding toIndex. The range is empty when
            // fromIndex >= toIndex, and indexes outside the array throw.
            for (i in fromIndex until toIndex) {
                array[i] = null
            }
        }

        @JvmStatic
        fun L(context: Context, attr: Int, defaultValue: Int): Int {
            val value = AnalyticsTracker.resolveAttribute(context, attr)
            // The raw data is returned only when the attribute resolves and its type is 16; a
            // failed lookup or any other type yields defaultValue.
            if (value != null && value.type == 16) {
                return value.data
            }
            return defaultValue
        }

        /**
         * Resolves a motion easing theme attribute, either as an interpolator resource or as a
         * "cubic-bezier(...)" / "path(...)" string.
         */
        @JvmStatic
        fun M(context: Context, attr: Int, defaultInterpolator: TimeInterpolator): TimeInterpolator {
            val value = TypedValue()
            // An attribute absent from the theme is not an error: the caller's default is
            // returned.
            if (!context.theme.resolveAttribute(attr, value, true)) {
                return defaultInterpolator
            }
            // Only type 3, read below as a string, is accepted. Any other resolved type throws,
            // including an interpolator resource resolved to another type.
            if (value.type != 3) {
                throw IllegalArgumentException("Motion easing theme attribute must be an @interpolator resource for ?attr/motionEasing*Interpolator attributes or a string for ?attr/motionEasing* attributes.")
            }
            // A null string becomes "null" here, which matches neither form and is then loaded as
            // a resource by resourceId.
            val easing = java.lang.String.valueOf(value.string)
            // Text in neither the "cubic-bezier(...)" nor the "path(...)" form is treated as an
            // interpolator resource reference and loaded through its resourceId.
            if (!w(easing, "cubic-bezier") && !w(easing, "path")) {
                return AnimationUtils.loadInterpolator(context, value.resourceId)
            }
            if (w(easing, "cubic-bezier")) {
                // 13 is the length of "cubic-bezier(", and the final ")" is cut off. For example,
                // "cubic-bezier(0.4,0,0.2,1)" yields the four parts 0.4, 0, 0.2 and 1, each
                // checked by t.
                val parts = easing.substring(13, easing.length - 1).split(",")
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
                if (parts.size != 4) {
                    throw IllegalArgumentException("Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: " + parts.size)
                }
                return Interpolators.cubic(t(parts, 0), t(parts, 1), t(parts, 2), t(parts, 3))
            }
            if (!w(easing, "path")) {
                throw IllegalArgumentException("Invalid motion easing type: $easing")
            }
            // 5 is the length of "path(", so only the inner path data remains once the closing
            // parenthesis is dropped.
            val pathData = easing.substring(5, easing.length - 1)
            var path: Path? = Path()
            val nodes = m(pathData)
            if (nodes != null) {
                try {
                    // A failure while building the Path is rethrown with the path data in its
                    // message and the original exception as its cause.
                    PathNode.nodesToPath(nodes, path)
                } catch (e: RuntimeException) {
                    throw RuntimeException(androidx.activity.h_2.prefixed("Error in parsing ", pathData), e)
                }
            } else {
                path = null
            }
            return Interpolators.fromPath(path)
        }

        @JvmStatic
        fun N(
            button: CheckableImageButton,
            onLongClickListener: View.OnLongClickListener?
        ) {
            // Clickability comes from i0_2.a on the button. Long-clickability depends only on
            // whether a listener was given.
            val isClickable = i0_2.a(button)
            val isLongClickable = onLongClickListener != null
            val isClickableOrLongClickable = isClickable || isLongClickable
            button.isFocusable = isClickableOrLongClickable
            button.isClickable = isClickable
            button.isPressable = isClickable
            button.isLongClickable = isLongClickable
            // The button gets IMPORTANT_FOR_ACCESSIBILITY_YES when either kind of click applies
            // and IMPORTANT_FOR_ACCESSIBILITY_NO otherwise, matching its focusability.
            j0_2.s(
                button,
                if (isClickableOrLongClickable) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO
            )
        }

        /**
         * Runs the block undispatched in the given scope and returns its result, or the
         * suspension marker when the block or its children have not completed yet.
         */
        @JvmStatic
        fun Q(
            scope: kotlinx.coroutines.internal.o_2,
            receiver: kotlinx.coroutines.internal.o_2,
            block: BinaryFunction
        ): Any? {
            val result: Any? = try {
                // A BaseContinuationImpl block is invoked directly with receiver and scope as its
                // two arguments. Any other block is started through
                // AnalyticsTracker.startSuspendBlock.
                if (block !is BaseContinuationImpl) {
                    AnalyticsTracker.startSuspendBlock(block, receiver, scope)
                } else {
                    block.invoke(receiver, scope)
                }
            } catch (e: Throwable) {
                // A throwable from starting the block is wrapped in r_2 with false, so it reaches
                // scope.L like an ordinary result.
                kotlinx.coroutines.r_2(e, false)
            }
            // A suspended block hands nothing to scope.L yet; the suspension marker goes straight
            // back to the caller.
            if (result === CoroutineSingletons.COROUTINE_SUSPENDED) {
                return CoroutineSingletons.COROUTINE_SUSPENDED
            }
            val state = scope.L(result)
            // scope.L answering z_2.e is reported to the caller as suspension as well.
            if (state === kotlinx.coroutines.z_2.e) {
                return CoroutineSingletons.COROUTINE_SUSPENDED
            }
            // An r_2 state rethrows the throwable held in its field a. Every other state is passed
            // through z_2.v and returned.
            if (state is kotlinx.coroutines.r_2) {
                throw state.a
            }
            return kotlinx.coroutines.z_2.v(state)
        }

        @JvmStatic
        fun a(
            array: Array<out Any?>,
            offset: Int,
            length: Int,
            thisCollection: kotlin.collections.g<*>?
        ): String {
            // The capacity is only a starting size. For example, array [1, 2] with offset 0 and
            // length 2 gives "[1, 2]", and length 0 gives "[]".
            val builder = StringBuilder(length * 3 + 2)
            builder.append("[")
            for (i in 0 until length) {
                if (i > 0) {
                    builder.append(", ")
                }
                val element = array[offset + i]
                // An element that is the collection itself prints as "(this Collection)", so a
                // self-containing collection does not recurse into its own toString.
                if (element === thisCollection) {
                    builder.append("(this Collection)")
                } else {
                    builder.append(element)
                }
            }
            return builder.append("]").toString()
        }

        @JvmStatic
        fun b(
            layout: TextInputLayout,
            button: CheckableImageButton,
            tint: ColorStateList?,
            tintMode: PorterDuff.Mode?
        ) {
            val icon = button.drawable
            // mutate may return the same object. The drawable is set back on the button only when
            // it is a different one, which also skips the null icon case.
            val wrappedIcon = icon?.mutate()
            if (icon != null) {
                if (tint != null && tint.isStateful) {
                    val layoutState = layout.drawableState
                    val buttonState = button.drawableState
                    val merged = layoutState.copyOf(layoutState.size + buttonState.size)
                    System.arraycopy(buttonState, 0, merged, layoutState.size, buttonState.size)
                    val color = tint.getColorForState(merged, tint.defaultColor)
                    DrawableTint.setTintList(
                        wrappedIcon,
                        ColorStateList.valueOf(color)
                    )
                } else {
                    // A null or stateless tint is applied unchanged rather than being resolved to
                    // one color.
                    DrawableTint.setTintList(wrappedIcon, tint)
                }
                // A null mode leaves the drawable's current tint mode in place.
                if (tintMode != null) {
                    DrawableTint.setTintMode(wrappedIcon, tintMode)
                }
            }
            if (icon !== wrappedIcon) {
                button.setImageDrawable(wrappedIcon)
            }
        }

        @JvmStatic
        fun d(from: Number, until: Number): String =
            "Random range is empty: [$from, $until)."

        /**
         * Writes the trie node for byteStrings[fromIndex, toIndex) at byteStringOffset into trieBuffer;
         * nodeOffset is the position of trieBuffer within the whole trie, in ints.
         */
        @JvmStatic
        fun e(
            nodeOffset: Long,
            trieBuffer: SegmentBuffer,
            byteStringOffset: Int,
            byteStrings: ArrayList<ByteString>,
            fromIndex: Int,
            toIndex: Int,
            intermediateIndexes: ArrayList<Int>
        ) {
            // Each call needs a non-empty range whose strings are all at least byteStringOffset
            // long. Sorting and prefix pruning in A, plus the recursion below, keep this true.
            require(fromIndex < toIndex)
            for (i in fromIndex until toIndex) {
                require(byteStrings[i].size() >= byteStringOffset)
            }

            var startIndex = fromIndex
            var from = byteStrings[startIndex]
            val to = byteStrings[toIndex - 1]
            var prefixIndex = -1
            // A first string ending exactly here is a prefix of the rest. Its original index
            // becomes the node's prefixIndex and it leaves the range. A lone string reaches e only
            // when it is longer than byteStringOffset, so another string still follows.
            if (byteStringOffset == from.size()) {
                prefixIndex = intermediateIndexes[startIndex]
                startIndex++
                from = byteStrings[startIndex]
            }

            // In sorted order the first and last bytes at this offset differ exactly when more
            // than one distinct byte occurs. That case needs a select node; otherwise a scan node
            // is written below.
            if (from.getByte(byteStringOffset) != to.getByte(byteStringOffset)) {
                // Select node: one branch per distinct byte at this offset.
                var selectChoiceCount = 1
                for (i in startIndex + 1 until toIndex) {
                    if (byteStrings[i - 1].getByte(byteStringOffset) != byteStrings[i].getByte(byteStringOffset)) {
                        selectChoiceCount++
                    }
                }
                // Children start after this node: two header ints, selectChoiceCount bytes and as
                // many branch entries. For example, nodeOffset 0, an empty buffer and 2 choices
                // give 0 + 2 + 2 * 2 = 6.
                val childNodesOffset = trieBuffer.size / 4 + nodeOffset + 2 + selectChoiceCount * 2
                trieBuffer.writeInt(selectChoiceCount)
                trieBuffer.writeInt(prefixIndex)
                for (i in startIndex until toIndex) {
                    val rangeByte = byteStrings[i].getByte(byteStringOffset)
                    // Each distinct byte is written once, at the start of its run, masked to
                    // 0..255 so negative bytes are stored as unsigned values.
                    if (i == startIndex || rangeByte != byteStrings[i - 1].getByte(byteStringOffset)) {
                        trieBuffer.writeInt(rangeByte.toInt() and 0xff)
                    }
                }
                val childNodes = SegmentBuffer()
                var rangeStart = startIndex
                while (rangeStart < toIndex) {
                    val rangeByte = byteStrings[rangeStart].getByte(byteStringOffset)
                    var rangeEnd = toIndex
                    for (i in rangeStart + 1 until toIndex) {
                        if (rangeByte != byteStrings[i].getByte(byteStringOffset)) {
                            rangeEnd = i
                            break
                        }
                    }
                    // A run of one string that ends right after this byte needs no child node: its
                    // original index is stored directly as a non-negative entry.
                    if (rangeStart + 1 == rangeEnd && byteStringOffset + 1 == byteStrings[rangeStart].size()) {
                        trieBuffer.writeInt(intermediateIndexes[rangeStart])
                    } else {
                        // Otherwise the entry is the negated trie offset of the child node.
                        // childNodes may already hold earlier siblings, so their size is added to
                        // childNodesOffset.
                        trieBuffer.writeInt((childNodes.size / 4 + childNodesOffset).toInt() * -1)
                        e(
                            childNodesOffset,
                            childNodes,
                            byteStringOffset + 1,
                            byteStrings,
                            rangeStart,
                            rangeEnd,
                            intermediateIndexes
                        )
                    }
                    rangeStart = rangeEnd
                }
                // Children are appended only after all of this node's bytes and branch entries,
                // which is why their offsets were computed ahead from childNodesOffset.
                trieBuffer.writeAll(childNodes)
                return
            }

            // Scan node: all remaining strings share a common prefix.
            val minSize = minOf(from.size(), to.size())
            // Counts shared bytes from byteStringOffset. For example, range ["abc", "abd"] at
            // offset 0 gives 2 (a, b), and the child node selects between c and d at offset 2.
            var scanByteCount = 0
            var i = byteStringOffset
            while (i < minSize && from.getByte(i) == to.getByte(i)) {
                scanByteCount++
                i++
            }
            // A scan node is two header ints, scanByteCount bytes and one entry. For example,
            // nodeOffset 0, an empty buffer and 2 bytes give 0 + 2 + 2 + 1 = 5.
            val childNodesOffset = trieBuffer.size / 4 + nodeOffset + 2 + scanByteCount + 1L
            // The count is stored negated, so a negative first int marks a scan node and a
            // non-negative one a select node.
            trieBuffer.writeInt(-scanByteCount)
            trieBuffer.writeInt(prefixIndex)
            val scanEnd = byteStringOffset + scanByteCount
            for (j in byteStringOffset until scanEnd) {
                trieBuffer.writeInt(from.getByte(j).toInt() and 0xff)
            }
            if (startIndex + 1 == toIndex) {
                // With one string left it must end exactly where the scan ends. Its original index
                // becomes the node's only entry.
                check(scanEnd == byteStrings[startIndex].size())
                trieBuffer.writeInt(intermediateIndexes[startIndex])
                return
            }
            val childNodes = SegmentBuffer()
            // childNodes is still empty here, so this entry is simply -childNodesOffset.
            trieBuffer.writeInt((childNodes.size / 4 + childNodesOffset).toInt() * -1)
            e(childNodesOffset, childNodes, scanEnd, byteStrings, startIndex, toIndex, intermediateIndexes)
            trieBuffer.writeAll(childNodes)
        }

        @JvmStatic
        fun f(condition: Boolean, message: String?) {
            if (!condition) {
                throw IllegalArgumentException(message)
            }
        }

        @JvmStatic
        fun g(value: Int) {
            if (value < 0) {
                throw IllegalArgumentException()
            }
        }

        @JvmStatic
        fun h(value: Any?, message: String?) {
            // l uses this to fail with a NullPointerException naming the missing package manager.
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        @JvmStatic
        fun i(value: Int, min: Int, max: Int): Int {
            if (value < min) {
                return min
            }
            if (value > max) {
                return max
            }
            return value
        }

        @JvmStatic
        fun j(scaleType: Int): ImageView.ScaleType = when (scaleType) {
            0 -> ImageView.ScaleType.FIT_XY
            1 -> ImageView.ScaleType.FIT_START
            2 -> ImageView.ScaleType.FIT_CENTER
            3 -> ImageView.ScaleType.FIT_END
            5 -> ImageView.ScaleType.CENTER_CROP
            6 -> ImageView.ScaleType.CENTER_INSIDE
            else -> ImageView.ScaleType.CENTER
        }

        @JvmStatic
        fun k(source: FloatArray, newLength: Int): FloatArray {
            // Returns a new array of newLength. It copies min(newLength, source.size) values and
            // leaves the rest 0.0; for example, 5 values cut to 3 keep the first three, and a
            // negative length throws.
            if (newLength < 0) {
                throw IllegalArgumentException()
            }
            val length = source.size
            if (length < 0) {
                throw ArrayIndexOutOfBoundsException()
            }
            val copyLength = minOf(newLength, length)
            val result = FloatArray(newLength)
            System.arraycopy(source, 0, result, 0, copyLength)
            return result
        }

        /**
         * Looks up a system emoji font provider and builds the emoji config for it.
         */
        @JvmStatic
        fun l(context: Context): androidx.emoji2.text.s_2? {
            // On SDK 28 and above, signatures are read through c_2; below it, the base
            // FontSignatureHelper is used.
            val helper: FontSignatureHelper =
                if (android.os.Build.VERSION.SDK_INT >= 28) androidx.emoji2.text.c_2() else FontSignatureHelper()
            val packageManager = context.packageManager
            h(packageManager, "Package manager required to locate emoji font provider")
            val intent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
            var provider: ProviderInfo? = null
            // Takes the first provider whose application has bit 1 set in its flags. Entries
            // without providerInfo or applicationInfo are skipped.
            for (resolveInfo in packageManager.queryIntentContentProviders(intent, 0)) {
                val info = resolveInfo.providerInfo ?: continue
                val applicationInfo = info.applicationInfo
                if (applicationInfo != null && (applicationInfo.flags and 1) == 1) {
                    provider = info
                    break
                }
            }
            val request: FontProviderRequest? = if (provider != null) {
                try {
                    val authority = provider.authority
                    val packageName = provider.packageName
                    // Every signature of the provider's package becomes one certificate byte
                    // array. All of them are put into one list, which is wrapped as the single
                    // entry of the request's certificate list.
                    val signatures = helper.getSignatures(packageManager, packageName)
                    val certificates = ArrayList<ByteArray>()
                    for (signature in signatures) {
                        certificates.add(signature.toByteArray())
                    }
                    FontProviderRequest(
                        authority,
                        packageName,
                        "emojicompat-emoji-font",
                        Collections.singletonList(certificates)
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    // A package that cannot be found is logged with Log.wtf and yields null
                    // instead of an exception.
                    Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                    null
                }
            } else {
                null
            }
            // A null request, from no matching provider or a failed signature lookup, means no
            // config is returned.
            return if (request != null) {
                androidx.emoji2.text.s_2(androidx.emoji2.text.r_2(context, request))
            } else {
                null
            }
        }

        /**
         * Parses SVG-style path data into path nodes.
         */
        @JvmStatic
        fun m(pathData: String?): Array<PathNode>? {
            if (pathData == null) {
                return null
            }
            val nodes = ArrayList<PathNode>()
            var start = 0
            var end = 1
            // Each pass cuts one segment from a command letter up to the next letter. For example,
            // "M10,20L30-5z" gives M [10, 20] and L [30, -5]; the trailing z is added after the
            // loop.
            while (end < pathData.length) {
                // Advance to the next command letter; 'e' and 'E' belong to exponents.
                while (end < pathData.length) {
                    val c = pathData[end]
                    // Each product is at most zero exactly when c lies between 'A' and 'Z', or
                    // between 'a' and 'z'.
                    if (((c - 'Z') * (c - 'A') <= 0 || (c - 'z') * (c - 'a') <= 0) && c != 'e' && c != 'E') {
                        break
                    }
                    end++
                }
                val segment = pathData.substring(start, end).trim()
                if (segment.isNotEmpty()) {
                    val nodeParams: FloatArray = if (segment[0] != 'z' && segment[0] != 'Z') {
                        try {
                            // A number takes at least one character, so segment.length slots
                            // always suffice; k trims the array to count afterwards.
                            val values = FloatArray(segment.length)
                            var count = 0
                            var position = 1
                            while (position < segment.length) {
                                var previousWasExponent = false
                                var seenDot = false
                                var endOfNumber = false
                                var nextStartsHere = false
                                var current = position
                                while (current < segment.length) {
                                    when (segment[current]) {
                                        ' ' -> {
                                            previousWasExponent = false
                                            endOfNumber = true
                                        }
                                        'E', 'e' -> previousWasExponent = true
                                        ',' -> {
                                            previousWasExponent = false
                                            endOfNumber = true
                                        }
                                        '-' -> {
                                            // A minus sign starts a new number unless it follows an exponent.
                                            if (current != position && !previousWasExponent) {
                                                endOfNumber = true
                                                nextStartsHere = true
                                            }
                                            previousWasExponent = false
                                        }
                                        '.' -> {
                                            // A second dot starts a new number.
                                            if (!seenDot) {
                                                // For example, "1.5.5" parses as 1.5 and then .5.
                                                seenDot = true
                                            } else {
                                                endOfNumber = true
                                                nextStartsHere = true
                                            }
                                            previousWasExponent = false
                                        }
                                        else -> previousWasExponent = false
                                    }
                                    if (endOfNumber) {
                                        break
                                    }
                                    current++
                                }
                                // Empty pieces are skipped, such as the space in "10, 20" after
                                // the comma ends the first number, so separators never add zero
                                // values.
                                if (position < current) {
                                    values[count] = segment.substring(position, current).toFloat()
                                    count++
                                }
                                // A terminator that begins the next number ('-' or a second '.')
                                // is kept as its first character. A space or comma is stepped
                                // over.
                                position = if (nextStartsHere) current else current + 1
                            }
                            k(values, count)
                        } catch (e: NumberFormatException) {
                            // An unparseable number fails with the whole segment quoted in the
                            // message and the NumberFormatException as its cause.
                            throw RuntimeException(androidx.activity.h_2.i("error in parsing \"", segment, "\""), e)
                        }
                    } else {
                        // z and Z commands carry no parameters.
                        FloatArray(0)
                    }
                    val node = PathNode()
                    node.type = segment[0]
                    node.params = nodeParams
                    nodes.add(node)
                }
                start = end
                end++
            }
            // A final command letter with nothing after it is never cut by the loop, so it is
            // added here without parameters. For example, "z" alone gives one node, and an empty
            // string gives an empty array.
            if (end - start == 1 && start < pathData.length) {
                val node = PathNode()
                node.type = pathData[start]
                node.params = FloatArray(0)
                nodes.add(node)
            }
            return nodes.toTypedArray()
        }

        @JvmStatic
        fun n(nodes: Array<PathNode>?): Array<PathNode>? {
            if (nodes == null) {
                return null
            }
            return Array(nodes.size) { index ->
                val node = nodes[index]
                val copy = PathNode()
                copy.type = node.type
                val params = node.params
                // Params are copied through k, so the copies share no arrays with the input nodes.
                copy.params = k(params, params.size)
                copy
            }
        }

        @JvmStatic
        fun s(context: Context): androidx.work.impl.u_2 = androidx.work.impl.u_2.T(context)

        @JvmStatic
        fun t(parts: Array<String>, index: Int): Float {
            // Unparseable text throws NumberFormatException, and parsed values outside [0, 1],
            // such as 1.5, are rejected.
            val value = parts[index].toFloat()
            if (value < 0.0f || value > 1.0f) {
                throw IllegalArgumentException("Motion easing control point value must be between 0 and 1; instead got: $value")
            }
            return value
        }

        @JvmStatic
        fun u(refHolder: e_2, database: SQLiteDatabase): androidx.sqlite.db.framework.c_2 {
            // The wrapper cached in refHolder.b is reused only when it wraps an equal database.
            // Otherwise a new wrapper replaces the cache.
            val cached = refHolder.b as androidx.sqlite.db.framework.c_2?
            if (cached != null && cached.a == database) {
                return cached
            }
            val wrapper = androidx.sqlite.db.framework.c_2(database)
            refHolder.b = wrapper
            return wrapper
        }

        @JvmStatic
        fun w(value: String, name: String): Boolean =
            value.startsWith("$name(") && value.endsWith(")")

        @JvmStatic
        fun x(
            config: android.content.res.Configuration,
            typeface: android.graphics.Typeface?
        ): android.graphics.Typeface? {
            // Returns null below API 31, when no adjustment is set or it is zero, or when the
            // typeface is null.
            return if (android.os.Build.VERSION.SDK_INT >= 31 &&
                config.fontWeightAdjustment != android.content.res.Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED &&
                config.fontWeightAdjustment != 0 &&
                typeface != null
            ) {
                // For example, weight 400 with adjustment 300 gives 700, while 900 + 300 is
                // clamped to 1000.
                val newWeight = i(
                    config.fontWeightAdjustment + typeface.weight,
                    1,
                    1000
                )
                android.graphics.Typeface.create(typeface, newWeight, typeface.isItalic)
            } else null
        }
    }
}
