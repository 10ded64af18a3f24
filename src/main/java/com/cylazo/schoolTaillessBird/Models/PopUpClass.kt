/*
 * Shows a full-screen subscription offer popup backed by a Google Play BillingClient, and keeps
 * the subscription flag of the Realm User with id 1 (and, for clearing, the Firestore user
 * document) in step with the store. Each show method inflates the layout and builds a fresh
 * billingClient. That client's purchases listener acknowledges new purchases and saves the state.
 * The show method then starts the connection; once setup answers OK, querySkuDetails fills
 * skuDetailsMap and the price label, and subscriptions already owned are saved. The trial click
 * depends on skuDetailsMap already holding the subscription entry. saveSubscriptionState writes
 * true and recreates the activity, while changeSubscriptionState and
 * changeSubscriptionStateInFirebase write false.
 */
package com.cylazo.schoolTaillessBird.Models

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.cylazo.schoolTaillessBird.R
import io.realm.Realm
import kotlinx.android.synthetic.main.subscription_present.view.*

class PopUpClass(val context: Context, val activity: Activity) {
    // Reassigned from Realm.getDefaultInstance() by every method that reads the user; being
    // lateinit, it must not be read before one of them has run.
    private lateinit var realm: Realm
    // Cached User with id 1, or null when no such row exists; the paths that apply !! to it
    // require that row to be present.
    private var userFromRealm: User? = null
    // Public so the listener classes can call it; closing the popup sets it to null, after which
    // every ?. call on it does nothing.
    var billingClient: BillingClient? = null
    // Keyed by SKU string; written only in querySkuDetails and read by launchSubscriptionFlow.
    private var skuDetailsMap: HashMap<String, SkuDetails> = HashMap()
    // Assigned only by showPopUpWindowFromRecyclerView; querySkuDetails reaches the price label
    // through this field, so only a popup stored here gets the store price.
    private var popUpWindow: PopupWindow? = null
    // Used by the restore and verification listeners to turn purchase JSON text into purchaseInfo.
    var gson: Gson? = Gson()

    // The context and activity parameters shadow the class properties of the same names inside
    // this body; billing callbacks later use the class properties through the other methods.
    fun showPopUpWindowFromRecyclerView(v: View, context: Context, hieroglyphLevel: Int, activity: Activity) {
        val inflater: LayoutInflater =
                v.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent, so the popup's size comes from the PopupWindow width and
        // height set below.
        val popUpView: View = inflater.inflate(R.layout.subscription_present, null)

        val width: Int = ViewGroup.LayoutParams.MATCH_PARENT
        val height: Int = ViewGroup.LayoutParams.MATCH_PARENT
        val focusable = true
        // MATCH_PARENT in both directions makes the popup cover the whole window; focusable true
        // lets it take input focus.
        popUpWindow = PopupWindow(popUpView, width, height, focusable)
        popUpWindow!!.animationStyle = R.style.Animation
        popUpWindow!!.showAtLocation(v, Gravity.CENTER, 0, 0)

        // Ending and nulling the client on close turns later billingClient?. calls, such as a
        // trial or restore tap, into no-ops.
        popUpView.closeButton.setOnClickListener {
            if(billingClient!=null) {
                billingClient?.endConnection()
                billingClient = null
            }
            popUpWindow!!.dismiss()
        }

        // Realm.init has to run before getDefaultInstance; the row with id 1 is the user record
        // every method here reads and writes.
        Realm.init(context)
        realm = Realm.getDefaultInstance()
        userFromRealm = realm.where(User::class.java).equalTo("id", 1).findFirst()

        // Called after a billing flow ends. It acts only on an OK result with at least one
        // PURCHASED subscription, so, e.g., a list holding only a PENDING purchase is ignored.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener { billingResult, purchases ->
                    if(billingResult.responseCode == BillingClient.BillingResponseCode.OK
                            && purchases != null && purchases.any { isSubscriptionPurchased(it) }) {
                        // Google Play refunds purchases that are not acknowledged in time, so each
                        // unacknowledged PURCHASED item is acknowledged here; the result is only
                        // logged.
                        for (purchase in purchases) {
                            if (purchase.getPurchaseState() === Purchase.PurchaseState.PURCHASED) {
                                if (!purchase.isAcknowledged()) {
                                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder() .setPurchaseToken(purchase.getPurchaseToken()) .build()
                                    billingClient?.acknowledgePurchase(acknowledgePurchaseParams, AcknowledgePurchaseResponseListener {
                                        Log.i("BILLING", "billing result = $it")
                                    })
                                }
                            }
                        }

                        // refresh realm to new realm
                        Realm.init(context)
                        // Re-reading here picks up the flag as currently stored instead of the row
                        // read when the popup opened.
                        realm = Realm.getDefaultInstance()
                        userFromRealm = realm.where(User::class.java).equalTo("id", 1).findFirst()

                        // Saving only while the flag is false keeps a repeated callback from
                        // recreating the activity a second time.
                        if(userFromRealm!!.isBoughtSubscription == false) {
                            saveSubscriptionState()
                            Log.d("HANDLE_PURCHASE", "ITEM PURCHASED")
                        }
                    }
                }.build()

        // Placeholder price built from string resources; querySkuDetails replaces it with the
        // store's formatted price once details arrive.
        val prise = popUpView.subscription_price_text
        prise.text =        context.resources.getString(R.string.subscription_text_price) + " " +
                            context.resources.getString(R.string.subscription_text_price_month) + "/" +
                            context.resources.getString(R.string.subscription_text_month_period)

        // startConnection is asynchronous, so the details query and the owned-purchase check run
        // only after setup reports OK.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult : BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails()
                    // Each purchase and SKU pair that is the subscription in PURCHASED state calls
                    // saveSubscriptionState, and each such call recreates the activity.
                    billingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS) {
                        billingResult: BillingResult, purchaseList: MutableList<Purchase> ->

                        if(purchaseList.isNotEmpty()) {
                            for(purchase in purchaseList) {
                                for(p in purchase.skus) {
                                    if(p == "com.cylazo.school_tailless_bird.subscription_month"
                                            && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                        saveSubscriptionState()
                                    }
                                }
                            }
                        }
                    }
                }
            }
            override fun onBillingServiceDisconnected() {
            }
        })

        // launchSubscriptionFlow silently does nothing until querySkuDetails has stored the
        // subscription details.
        popUpView.trialContainer.setOnClickListener {
            launchSubscriptionFlow()
        }

        // Restore reuses the current billingClient, so it does nothing once the popup has been
        // closed.
        popUpView.restoreButton.setOnClickListener {
            restoreSubscription(context)
        }
    }
    // Follows the same billing flow as showPopUpWindowFromRecyclerView. The PopupWindow stays a
    // local value and is not stored in popUpWindow, so querySkuDetails cannot set this popup's
    // price label.
    fun showPopUpWindow(v: View, context: Context) {
        val inflater: LayoutInflater =
                v.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popUpView: View = inflater.inflate(R.layout.subscription_present, null)

        val width: Int = ViewGroup.LayoutParams.MATCH_PARENT
        val height: Int = ViewGroup.LayoutParams.MATCH_PARENT
        val focusable = true
        // Local instance, dismissed directly by the close handler below.
        val popUpWindow = PopupWindow(popUpView, width, height, focusable)
        popUpWindow.animationStyle = R.style.Animation
        popUpWindow.showAtLocation(v, Gravity.CENTER, 0, 0)

        popUpView.closeButton.setOnClickListener {
            if(billingClient!=null) {
                billingClient?.endConnection()
                billingClient = null
            }
            popUpWindow.dismiss()
        }

        Realm.init(context)
        realm = Realm.getDefaultInstance()
        userFromRealm = realm.where(User::class.java).equalTo("id", 1).findFirst()

        // The purchases listener here behaves exactly like the one in
        // showPopUpWindowFromRecyclerView: acknowledge, re-read the user, then save if the flag is
        // still false.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener { billingResult, purchases ->
                    if(billingResult.responseCode == BillingClient.BillingResponseCode.OK
                            && purchases != null && purchases.any { isSubscriptionPurchased(it) }) {
                        for (purchase in purchases) {
                            if (purchase.getPurchaseState() === Purchase.PurchaseState.PURCHASED) {
                                if (!purchase.isAcknowledged()) {
                                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder() .setPurchaseToken(purchase.getPurchaseToken()) .build()
                                    billingClient?.acknowledgePurchase(acknowledgePurchaseParams, AcknowledgePurchaseResponseListener {
                                        Log.i("BILLING", "billing result = $it")
                                    })
                                }
                            }
                        }

                        // refresh realm to new realm
                        Realm.init(context)
                        realm = Realm.getDefaultInstance()
                        userFromRealm = realm.where(User::class.java).equalTo("id", 1).findFirst()

                        if(userFromRealm!!.isBoughtSubscription == false) {
                            saveSubscriptionState()
                            Log.d("HANDLE_PURCHASE", "ITEM PURCHASED")
                        }
                    }
                }.build()

        val prise = popUpView.subscription_price_text
        prise.text =        context.resources.getString(R.string.subscription_text_price) + " " +
                            context.resources.getString(R.string.subscription_text_price_month) + "/" +
                            context.resources.getString(R.string.subscription_text_month_period)

        // As in the other show method, SKU details and owned purchases are queried only after an
        // OK setup.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult : BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails()
                    billingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS) {
                        billingResult: BillingResult, purchaseList: MutableList<Purchase> ->

                        if(purchaseList.isNotEmpty()) {
                            for(purchase in purchaseList) {
                                for(p in purchase.skus) {
                                    if(p == "com.cylazo.school_tailless_bird.subscription_month"
                                            && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                        saveSubscriptionState()
                                    }
                                }
                            }
                        }
                    }
                }
            }
            override fun onBillingServiceDisconnected() {
            }
        })

        popUpView.trialContainer.setOnClickListener {
            launchSubscriptionFlow()
        }

        popUpView.restoreButton.setOnClickListener {
            restoreSubscription(context)
        }
    }

    // True only when the purchase is PURCHASED and its SKU list contains the subscription SKU;
    // PENDING or other SKUs give false.
    private fun isSubscriptionPurchased(purchase: Purchase): Boolean {
        return purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                purchase.skus.contains("com.cylazo.school_tailless_bird.subscription_month")
    }

    // A new Handler each call, bound to the main looper, so posted work that touches views runs on
    // the UI thread.
    internal fun findUiHandler(): Handler {
        return Handler(Looper.getMainLooper())
    }

    // Builds the flow from cached details rather than querying the store, so a tap made before
    // querySkuDetails answers starts nothing and shows no message.
    private fun launchSubscriptionFlow()
    {
        val skuDetails = skuDetailsMap["com.cylazo.school_tailless_bird.subscription_month"]
        if(skuDetails!=null){
            val billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build()
            billingClient?.launchBillingFlow(activity, billingFlowParams)
        }
    }
    /**
     * Queries the details of the subscription and hands them to PopUpClassInitiatePurchaseListener.
     */
    fun initiatePurchase() {
        // Asks the store afresh for Constans.SUBS_ID; PopUpClassInitiatePurchaseListener then
        // launches the flow with the first result.
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(Constans.SUBS_ID)).setType(BillingClient.SkuType.SUBS).build()
        billingClient?.querySkuDetailsAsync(params, PopUpClassInitiatePurchaseListener(this))
    }

    // Requests details for the subscription SKU. On OK with a non-null list, the main thread
    // stores each entry in skuDetailsMap and writes the store price into the label. E.g. one
    // returned entry adds one key, and the label becomes price text + " " + that entry's price +
    // "/" + period text.
    internal fun querySkuDetails() {
        val skuList = ArrayList<String>()
        skuList.add("com.cylazo.school_tailless_bird.subscription_month")
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build()
        billingClient?.querySkuDetailsAsync(params) {
            billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>? ->

            if(billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                // Posted to the main thread because the loop updates a view.
                findUiHandler().post(Runnable {
                    for (skuDetails in skuDetailsList) {
                        skuDetailsMap.put(skuDetails.sku, skuDetails)
                        // Reads skuDetailsList[0] on every pass, so the label always shows the
                        // first entry's price; a null popUpWindow or missing view skips the
                        // update.
                        popUpWindow?.contentView?.findViewById<AppCompatTextView>(R.id.subscription_price_text)?.text =       context.resources.getString(R.string.subscription_text_price) + " " +
                                skuDetailsList[0]?.price + "/" + context.resources.getString(R.string.subscription_text_month_period)
                    }
                })
            }
        }
    }

    // Sets the flag to true in one transaction and writes the row back with copyToRealmOrUpdate.
    // The row with id 1 must exist, as the !! requires.
    internal fun saveSubscriptionState() {
        Realm.init(context)
        realm = Realm.getDefaultInstance()
        userFromRealm = realm.where(User::class.java).equalTo("id", 1).findFirst()
        // A managed Realm object may only be changed inside a write transaction.
        realm.beginTransaction()
        userFromRealm?.isBoughtSubscription = true
        userFromRealm = realm.copyToRealmOrUpdate(userFromRealm!!)
        realm.commitTransaction()
        // Every successful save ends in a full activity restart, including saves made from billing
        // callbacks.
        activity.recreate()
    }

    // Sets the flag to false in a transaction. copyFromRealm then replaces the cached
    // userFromRealm with an unmanaged snapshot, so that field no longer follows later database
    // changes.
    fun changeSubscriptionState() {
        Realm.init(context)
        realm = Realm.getDefaultInstance()
        userFromRealm = realm.where(User::class.java).equalTo("id", 1).findFirst()
        realm.beginTransaction()
        userFromRealm!!.isBoughtSubscription = false
        userFromRealm = realm.copyFromRealm(userFromRealm!!)
        realm.commitTransaction()
    }

    // Re-queries owned subscriptions. On the main thread it saves the state when a PURCHASED
    // subscription is found and shows a toast otherwise; a non-OK result shows nothing.
    private fun restoreSubscription(context: Context) {
        billingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS) {
            billingResult: BillingResult, purchaseList: MutableList<Purchase> ->

            findUiHandler().post(Runnable {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (purchaseList.isNullOrEmpty() || purchaseList.none { isSubscriptionPurchased(it) }) {
                        Toast.makeText(context, context.getString(R.string.billing_active_subs), Toast.LENGTH_SHORT).show()
                    } else {
                        saveSubscriptionState()
                    }
                }
            })
        }
    }

    // Clears isBoughtSubscription in the Firestore Users document keyed by the user's phone. The
    // cached user is used when present, otherwise it is loaded first. A null phone fails on !!,
    // and an empty phone skips the write.
    internal fun changeSubscriptionStateInFirebase() {
        val db = FirebaseFirestore.getInstance()
        if (userFromRealm == null) {
            Realm.init(context)
            realm = Realm.getDefaultInstance()
            userFromRealm = realm.where(User::class.java).equalTo("id", 1).findFirst()
        }
        if (userFromRealm!!.phone!!.isNotEmpty()) {
            db.collection("Users").document(userFromRealm!!.phone!!)
                    .get()
                    .addOnSuccessListener { document ->
                        if (document.data != null) {
                            Log.d("FIREBASE", "Document: ${document.data}")
                            // Firestore update fails on a missing document, so it runs only after
                            // the get returned data; success and failure are only logged.
                            db.collection("Users").document(userFromRealm!!.phone!!)
                                    .update("isBoughtSubscription", false)
                                    .addOnSuccessListener {
                                        Log.d("FIREBASE-UPDATE", "SUCCESS")
                                    }
                                    .addOnFailureListener { e ->
                                        Log.d("FIREBASE-UPDATE", "FAILED $e")
                                    }
                        } else {
                            Log.d("FIREBASE", "NO SUCH DOCUMENT")
                        }
                    }
                    .addOnFailureListener { exception ->
                        Log.d("FIREBASE", "Get failed with $exception")
                    }
        }
    }
}
