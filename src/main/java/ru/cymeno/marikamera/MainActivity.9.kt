package ru.cymeno.marikamera

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

// ===================== Settings =====================
private fun settingsScreenLambda263(state: MutableState<Long>): Long {
    return state.value
}

internal fun settingsScreenLambda264(state: MutableState<Long>, l: Long) {
    // Each assignment notifies every snapshot reader of this state.
    state.value = l
}

private fun settingsScreenLambda266(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun settingsScreenLambda267(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun settingsScreenLambda269(state: MutableState<String>): String {
    return state.value
}

internal fun settingsScreenLambda270(state: MutableState<String>, s: String) {
    state.value = s
}

// ===================== Loader =====================
private fun loaderLambda2(state: MutableState<Dictionary>, dictionary: Dictionary) {
    state.value = dictionary
}

private fun loaderLambda5(state: MutableState<String>, s: String) {
    state.value = s
}

// ===================== App =====================
private fun appLambda22(state: MutableState<Screen>, screen: Screen) {
    state.value = screen
}

private fun appLambda25(state: MutableState<Pair<Bitmap, List<Found>>>, pair: Pair<Bitmap, List<Found>>) {
    state.value = pair
}

private fun appLambda31(state: MutableState<Recognizer>, recognizer: Recognizer) {
    state.value = recognizer
}

private fun appLambda41(state: MutableState<Screen>, screen: Screen) {
    state.value = screen
}

// ===================== Markers =====================
private fun Markers_k2d5TBkLambda110(state: State<out (Int) -> Unit>): (Int) -> Unit {
    // Reading value records a snapshot read, so a caller that invokes the returned lambda always
    // gets the latest one stored.
    return state.value
}

private fun Markers_k2d5TBkLambda111(state: State<out (Offset, Float, Offset) -> Unit>): (Offset, Float, Offset) -> Unit {
    return state.value
}

private fun Markers_k2d5TBkLambda112(state: State<out () -> Unit>): () -> Unit {
    return state.value
}

// ===================== WordPanel =====================
private fun wordPanelLambda135(state: MutableState<Entry>, entry: Entry) {
    state.value = entry
}

// ===================== LiveCamera =====================
private fun liveCameraLambda173(state: MutableState<Frame>, frame: Frame) {
    state.value = frame
}

private fun liveCameraLambda176(state: MutableState<Entry>, entry: Entry) {
    state.value = entry
}

private fun liveCameraLambda179(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Same as the int setter: floatValue stores the Float without boxing.
 */
private fun liveCameraLambda182(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

// ===================== ResultView =====================
internal fun resultViewLambda219(state: MutableIntState, i: Int) {
    // Writing intValue on a primitive int state avoids boxing; readers that observed the old value
    // are invalidated.
    state.intValue = i
}

internal fun resultViewLambda222(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

private fun rethrow(thrown: Throwable): RuntimeException {
    // This never returns normally; the declared return type only lets a call stand after a throw
    // keyword at the call site, so the compiler treats that path as ending.
    throw thrown
}
