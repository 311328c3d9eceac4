package net.telroro.littlesignal

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStub

/**
 * The start: Robolectric is the app's host here. Starts MainActivity as the launcher does and prints what
 * the home screen shows. mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun start() {
        AndroidKeyStoreStub.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        fun show(v: View) { if (v is TextView) println(if (v.isClickable) "[ ${v.text} ]" else v.text); if (v is ViewGroup) (0 until v.childCount).forEach { show(v.getChildAt(it)) } }
        show(activity.window.decorView)
    }
}
