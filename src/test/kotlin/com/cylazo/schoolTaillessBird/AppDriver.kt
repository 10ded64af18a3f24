package com.cylazo.schoolTaillessBird

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import com.cylazo.schoolTaillessBird.Models.User
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.picasso.PicassoProvider
import io.realm.Realm
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Runs the app as Android would: the manifest's providers are created, the launcher activity is
 * resolved from the manifest, and each screen is followed through the Intent the app started.
 */
object AppDriver {
    val app get() = RuntimeEnvironment.getApplication()

    /** The activities started in this app, oldest first: the task that Robolectric doesn't keep. */
    private val task = mutableListOf<ActivityController<Activity>>()

    fun startApp(): MainActivity {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = start<Activity>(launch)
        check(splash.isFinishing) { "the launcher did not finish" }
        return follow(splash)
    }

    /** Starts the activity that [from] started last, as the system would. */
    fun <T : Activity> follow(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        assertNotNull("no activity was started", intent)
        return start(intent)
    }

    /**
     * Starts [intent]'s activity, or with FLAG_ACTIVITY_CLEAR_TOP brings back the one in the task; as on a
     * device, the screen it covers stops, and one brought back restarts.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T {
        val name = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        task.removeAll { it.get().application !== app || it.get().isFinishing }
        val target = task.indexOfLast { it.get().javaClass.name == name }
        if (target >= 0 && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            // As Android does: the activities above the target finish; a singleTop target takes the intent.
            while (task.size > target + 1) task.removeAt(task.size - 1).get().finish()
            if (app.packageManager.getActivityInfo(ComponentName(app, name), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                task[target].newIntent(intent).restart().resume()
                idle()
                return task[target].get() as T
            }
            task.removeAt(target).get().finish()
        }
        val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
        task.lastOrNull()?.takeIf { (it.get() as ComponentActivity).lifecycle.currentState == Lifecycle.State.RESUMED }?.pause()?.stop()
        task.add(controller)
        idle()
        return controller.get() as T
    }

    /** Re-creates [screen] as a rotation does; gives the new instance. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> recreate(screen: T): T = task.first { it.get() === screen }.recreate().get() as T

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper's clock run until [done] holds (downloads and pictures arrive on real threads). */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Taps item [index] of [from]'s bottom bar and starts the screen it opened. */
    fun <T : Activity> tab(from: Activity, index: Int): T {
        val bar = from.findViewById<BottomNavigationView>(R.id.mainNavigationBar)
        tap(bar.findViewById<View>(bar.menu.getItem(index).itemId))
        return follow(from)
    }

    fun tap(view: View) {
        view.performClick()
        idle()
    }

    fun user(): User {
        Realm.init(app)
        return Realm.getDefaultInstance().where(User::class.java).equalTo("id", 1).findFirst()!!
    }

    /** Changes the stored user 1 inside a transaction, as the app's screens do. */
    fun changeUser(change: User.() -> Unit) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        user().change()
        realm.commitTransaction()
    }
}
