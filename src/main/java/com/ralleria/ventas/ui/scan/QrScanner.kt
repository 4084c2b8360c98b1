/*
 * Opens the device camera through android.hardware.Camera, shows its preview in a dialog, and runs
 * each preview frame through ZXing until one yields a QR code. The camera is opened once per
 * dialog by remember. It is published in scannerCamera while the dialog's effect is active and
 * released on dispose. The SurfaceView starts the preview once its surface exists.
 * rememberCameraPermission returns an action that calls onGranted at once when CAMERA is already
 * granted, and otherwise asks for it and reports the answer.
 */
package com.ralleria.ventas.ui.scan

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ralleria.ventas.R

/** The camera the open scanner previews from; null while no scanner is open. */
@Suppress("DEPRECATION")
internal var scannerCamera: Camera? = null

/** The text of the QR code in an NV21 camera frame, or null when it holds none. */
internal fun decodeQr(nv21: ByteArray, width: Int, height: Int): String? = try {
    // The whole frame is used with no crop and no flip. NV21 starts with width × height luminance
    // bytes, which is what this source reads.
    val source = PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)
    // decode throws a ReaderException subclass when the frame holds no readable code.
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
} catch (e: ReaderException) {
    // A frame without a code gives null, and the callback simply waits for the next frame.
    null
}

/** Shows the camera and reports the text of the first QR code it decodes. */
@Suppress("DEPRECATION")
@Composable
fun QrScannerDialog(onScanned: (String) -> Unit, onDismiss: () -> Unit) {
    // The preview callback is registered once. Reading onScanned through updated state lets it
    // still call the latest lambda after recomposition.
    val scanned by rememberUpdatedState(onScanned)
    // Camera.open() opens the first back-facing camera. A failure, such as no camera or a camera
    // in use, becomes null, and the dialog then shows no preview and never scans.
    val camera = remember { runCatching { Camera.open() }.getOrNull() }
    DisposableEffect(camera) {
        scannerCamera = camera
        // After the first successful decode, done ignores every later frame, so onScanned fires at
        // most once per effect run.
        var done = false
        // The preview size is read once, and every frame is decoded as that size. With no camera,
        // no callback is registered.
        camera?.parameters?.previewSize?.let { size ->
            camera.setPreviewCallback { data, _ ->
                if (!done) decodeQr(data, size.width, size.height)?.let { done = true; scanned(it) }
            }
        }
        // Clearing the callback before stopping and releasing means no frame is delivered to a
        // released camera.
        onDispose {
            scannerCamera = null
            camera?.setPreviewCallback(null)
            camera?.stopPreview()
            camera?.release()
        }
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(
                Modifier.padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.ventas_scan_title), style = MaterialTheme.typography.titleMedium)
                // The preview can only start once the surface exists, so it is started from
                // surfaceCreated rather than from the effect.
                AndroidView(
                    factory = { ctx ->
                        SurfaceView(ctx).apply {
                            holder.addCallback(object : SurfaceHolder.Callback {
                                override fun surfaceCreated(holder: SurfaceHolder) {
                                    // Any failure to attach or start the preview is swallowed, and
                                    // the dialog stays open without an image.
                                    runCatching { camera?.setPreviewDisplay(holder); camera?.startPreview() }
                                }
                                // Size changes are ignored, and the preview keeps the size read
                                // when the effect started.
                                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                                // Nothing is done here. Stopping and releasing happen in the
                                // effect's onDispose.
                                override fun surfaceDestroyed(holder: SurfaceHolder) {}
                            })
                        }
                    },
                    modifier = Modifier.size(260.dp),
                )
                Text(stringResource(R.string.ventas_scan_hint), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) }
            }
        }
    }
}

/** The action that opens the scanner: it asks for CAMERA first when it is not granted yet. */
@Composable
fun rememberCameraPermission(onGranted: () -> Unit, onDenied: () -> Unit): () -> Unit {
    val context = LocalContext.current
    // Holding both callbacks as updated state lets the permission result reach the latest lambdas
    // even if the request was started before a recomposition.
    val granted by rememberUpdatedState(onGranted)
    val denied by rememberUpdatedState(onDenied)
    // The permission result arrives here and is routed to granted or denied.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) granted() else denied()
    }
    return {
        // The permission is checked on every call, so a permission granted earlier skips the
        // system prompt.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) granted()
        else launcher.launch(Manifest.permission.CAMERA)
    }
}
