package com.cylazo.schoolTaillessBird.Models

import android.content.Context
import android.net.ConnectivityManager

class Connector {

    /**
     * Asks the system's ConnectivityManager whether a network is connected.
     */
    fun isConnectedToNetwork(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
