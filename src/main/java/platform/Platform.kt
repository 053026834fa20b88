package platform

import android.os.Build

/** Facts about the platform the code runs on. */
object Platform {
    val sdkInt: Int
        get() = Build.VERSION.SDK_INT
}
