/*
 * Forwards straight to MainActivity and finishes itself, so the splash leaves the back stack and
 * back from MainActivity does not return here.
 */
package com.cylazo.schoolTaillessBird.Activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cylazo.schoolTaillessBird.MainActivity

class SplashActivity : AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }
}
