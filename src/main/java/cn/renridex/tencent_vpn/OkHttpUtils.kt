/*
 * Registers the device with a remote server on a background thread and reports the result through
 * OnRegisterResultListener. The request carries the ANDROID_ID, the URL-encoded organisation name
 * and an MD5 sign. A reply containing "deviceName" is cached in the default SharedPreferences
 * under "deviceInfo". When the request or parsing throws, that cached reply is handed back as a
 * success instead, so a device registered once can still succeed without the server.
 */
package cn.renridex.tencent_vpn

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log

import java.net.URLEncoder

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class OkHttpUtils {
    companion object {

        /**
         * One client is shared by all requests so they reuse its connection pool.
         */
        private val client = OkHttpClient()

        fun request(context: Context, orgName: String, listener: OnRegisterResultListener) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            // The listener is called on this worker thread, not the main thread, so callers doing
            // UI work must switch threads themselves.
            Thread {
              try {
                  val secretKey= "SIGN_SALT_PLACEHOLDER"
                  // The sign below is the 32-character MD5 hex of androidId followed by secretKey.
                  val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                  //校验码
                  val md5 = MD5Utils.encrypt32(androidId+secretKey)

                  // 使用Request.Builder对象设置请求的URL
                  val request = Request.Builder()
                      .url("$deviceInfo?deviceName=${androidId}&remark=${URLEncoder.encode(orgName, "UTF-8")}&sign=${md5}")
                      .get()
                      .build()

                  // 在子线程中进行网络请求和数据处理的操作
                  val response:Response = client.newCall(request).execute()
                  // string() reads the whole body. When the body is null, the thread ends without
                  // calling the listener at all.
                  val responseBody = response.body?.string()
                  if (responseBody != null) {
                      // Success is a plain substring test, so any body containing the text
                      // "deviceName" is cached and passed on. Otherwise the body must be JSON with
                      // an "error" key, or JSONObject throws and the catch below runs.
                      if (responseBody.contains("deviceName")){
                          prefs?.edit()?.putString("deviceInfo",responseBody)?.apply()
                          Log.e("HTTP", "设备注册成功="+JSONObject(responseBody).get("deviceName"))
                          listener.onSuccess(responseBody)
                      }else{
                          val error =JSONObject(responseBody).get("error")
                          listener.onFailed(error.toString())

                      }

                  }

              }catch (ex:Exception) {
                  // Network failures, non-JSON bodies and a missing "error" key all arrive here.
                  Log.e("HTTP", ex.toString())
                  //有缓存走缓存，无缓存报失败
                  prefs?.getString("deviceInfo","")
                  val deviceInfoOld = prefs?.getString("deviceInfo","") ?:""
                  // An absent or empty cache reports the exception text as a failure. Otherwise
                  // the last stored reply is reported as a success.
                  if (deviceInfoOld.isEmpty()) listener.onFailed(ex.toString()) else listener.onSuccess(deviceInfoOld)

              }

            }.start()

        }

        // the registration server; the setting points it elsewhere (e.g. 127.0.0.1 for the start and tests)
        private val deviceInfo = System.getProperty("device.info.url", "http://203.0.113.10:8808/jh/get/device/info")
    }

    /**
     * Apart from the null-body case, each request ends in exactly one of these two calls.
     */
    interface OnRegisterResultListener{
        fun onSuccess(deviceInfo:String)
        fun onFailed(error:String)
    }
}
