package cn.rongcloud.rce.emergencyaddress.icetest

import android.support.v4.app.FragmentActivity

/**
 * The emergency-contact screens' base. Their layouts carry their own bar, and ContactIceActivity sets its layout
 * before super.onCreate, so this base adds no content of its own.
 */
open class BaseActivity : FragmentActivity()
