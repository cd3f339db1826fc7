// Stand-in for the miuix library (shader), written for this project from its callers.
package top.yukonga.miuix.kmp.shader

import android.os.Build

fun isRuntimeShaderSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

fun isRenderEffectSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
