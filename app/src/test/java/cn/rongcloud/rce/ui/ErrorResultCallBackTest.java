package cn.rongcloud.rce.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.rongcloud.rce.lib.ErrorResultCallBack;
import cn.rongcloud.rce.lib.RceErrorCode;

/** A result callback with an error and a response, as code outside the library subclasses it: the failure reaches it on the UI thread. */
@RunWith(RobolectricTestRunner.class)
public class ErrorResultCallBackTest {

    @Test
    public void aSubclassOutsideTheLibraryHearsTheFailureAndItsResponse() {
        final Object[] heard = {null, null};
        new ErrorResultCallBack<String>() {
            public void onFailOnUiThread(RceErrorCode errorCode, String response) {
                heard[0] = errorCode;
                heard[1] = response;
            }

            public void onSuccessOnUiThread(String response) {
            }
        }.onFail(RceErrorCode.NETWORK_ERROR, "partial");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RceErrorCode.NETWORK_ERROR, heard[0]);
        assertEquals("partial", heard[1]);
    }
}
