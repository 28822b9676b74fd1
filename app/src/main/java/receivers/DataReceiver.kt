package receivers

import android.os.Bundle

/** Hands a result code and its data to a listener. */
class DataReceiver {
    interface Listener {
        fun onReceiveResult(resultCode: Int, resultData: Bundle)
    }
}
