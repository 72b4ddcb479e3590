/*
 * Wraps the MpAccClient acceleration client in process-wide static state. init sets the data key
 * from the registration JSON and obtains the client; prepare returns the VPN-permission intent;
 * start registers callbacks and launches acceleration for this app's package only; stop halts it.
 * The two callback objects mostly log, but accCallback also relays success, failure and traffic
 * updates to whichever VpnStateListener is registered. Every client call uses a Kotlin safe call,
 * so start and stop silently do nothing until init has stored a client.
 */
package cn.renridex.tencent_vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import com.android.linkboost.multi.AccCallback
import com.android.linkboost.multi.AccConfig
import com.android.linkboost.multi.MeasureCallback
import com.android.linkboost.multi.MpAccClient
import com.android.linkboost.multi.PathDetail
import com.android.linkboost.multi.socks.Socks5
import com.android.linkboost.multi.socks.Socks5Datagram

import java.io.IOException
import java.net.DatagramPacket
import java.net.InetSocketAddress

import org.json.JSONObject

class TencentVpnUtils {

    /**
     * These methods run on whatever thread invokes accCallback, since the shown code does no
     * thread switching.
     */
    public interface VpnStateListener{

        /**
         * 加速成功回调
         * @param apps 加速应用列表
         * @param ip 加速节点ip
         * @param port 加速节点端口
         */
        public fun onAccSuccess(apps:ArrayList<String>, ip:String, port:Int)

        /**
         * 加速数据上报回调
         * @param bytesRead 总接收量
         * @param bytesWritten 总发送量
         * @param pathDetail 分路径详细数据，按需使用
         */
        public fun onAccDataUpdate(bytesRead:Long, bytesWritten:Long, pathDetail:ArrayList<PathDetail>?)

        /**
         * 加速失败回调
         * @param apps 加速应用列表
         * @param errorCode 错误码
         */
        public fun onAccFail(apps:ArrayList<String>, errorCode:Int)
    }

    companion object {
        public const val TAG = "Tencent_Vpn"

        /**
         * Local SOCKS5 proxy port that udpSocks connects to.
         */
        private const val SOCKS_PORT = 18080

        /**
         * Set to true by init. Together with a non-null client, it makes repeated init calls
         * return immediately.
         */
        private var isInitVpnSuccess : Boolean=false
        private var client : MpAccClient?=null

        /**
         * Only one listener is held at a time; registering another replaces the previous one.
         */
        private var vpnStateListener : VpnStateListener?=null

        /**
         * 加速数据上报回调
         */
        private val accCallback =object : AccCallback() {

            override fun onAccSuccess(apps: ArrayList<String>, ip: String, port: Int) {
                Log.e(TAG, "加速成功应用列表=$apps,加速节点ip=$ip,加速节点端口=$port")
             vpnStateListener?.onAccSuccess(apps, ip, port)

            }

            override fun onAccFail(apps: ArrayList<String>, errorCode: Int) {
                Log.e(TAG, "错误码=$errorCode")
                vpnStateListener?.onAccFail(apps, errorCode)


            }

            override fun onNetworkStateChanged(id: Int, available: Boolean, ip: String) {
                Log.e(TAG, "网络类型=$id 网卡是否可用=$available 网卡ip=$ip")

            }

            override fun onSummaryInfoUpdate(txt: String) {
                Log.e(TAG, "加速信息汇总=$txt")
            }

            override fun onAccDataUpdate(
                bytesRead: Long,
                bytesWritten: Long,
                pathDetail: ArrayList<PathDetail>?
            ) {
                var str="总接收量=${bytesRead},总发送量=$bytesWritten"
                if (pathDetail != null) {
                    for (detail in pathDetail) {
                        // Per-path figure in kilobits: the byte sum times 8, divided by 1024. For
                        // example, 2048 bytes gives 16384 bits, logged as "16.0Kbps". The figure
                        // is only logged; the listener receives the raw pathDetail.
                        var flow = (detail.txBytes + detail.rxBytes) * 8f
                        val rate = String.format("%3.1fKbps", flow / 1024)
                        str += " 网卡名称=${detail.ifName} 类型=${detail.type} 速率=$rate"
                    }
                }
                // The listener is notified before logging. With no listener registered, the update
                // is only logged.
                vpnStateListener?.onAccDataUpdate(bytesRead, bytesWritten, pathDetail)
                Log.e(TAG,str)

            }

        }

        /**
         * 加速信息回调
         */
        private val measureCallback =object : MeasureCallback() {

            override fun onAccStateChanged(state: Int, reason: Int) {
                Log.e(TAG, "onAccStateChanged 状态=$state code=$reason")

            }

            override fun onNoPolicy(reason: Int) {
                Log.e(TAG, "onNoPolicy 触发码=$reason")

            }

            override fun onAccException(exception: Int) {
                Log.e(TAG, "onAccException 错误码=$exception")

            }

            // RTT changes are ignored entirely, not even logged.
            override fun onRttChanged(rtt: Int, reason: Int) {
            }

            override fun onStopMpAcc(reason: Int) {
                Log.e(TAG, "onStopMpAcc 触发码=$reason")

            }

            override fun onStartMpAcc(reason: Int) {
                Log.e(TAG, "onStartMpAcc 触发码=$reason")

            }

            override fun onStartQos(reason: Int) {
                Log.e(TAG, "onStartQos 触发码=$reason")

            }

            override fun onDetectServerUpdate(type: Int, ip: String, port: Int) {
                Log.e(TAG, "onDetectServerUpdate 种类=$type 测速ip=$ip 测速端口=$port")

            }
        }

        /**
         * 初始化客户端
         * 异常检测：捕获调用错误
         * 数据处理：设置加速渠道密钥
         * 单例模式：获取 VPN 客户端单例
         * 客户端生命周期的起始点。
         */
        fun init(context:Context,deviceInfoJson:String?){
            // Once a client exists, later calls return here, so a different deviceInfoJson cannot
            // change the data key for the rest of the process.
            if (isInitVpnSuccess&&client!=null) return
            try {
                // A null JSON skips setDataKey but still falls through to obtain the client below.
                if (deviceInfoJson != null){
                    // The JSON is parsed twice. A missing "deviceId" or "dataKey" throws, and the
                    // catch returns before client is set, so init can be called again.
                    MpAccClient.setDataKey(
                        JSONObject(deviceInfoJson).get("deviceId").toString(),
                        JSONObject(deviceInfoJson).get("dataKey").toString()
                    )
                    isInitVpnSuccess=true
                }

            }catch (e:Exception){
                e.printStackTrace()
                return
            }
            //单例模式，保证单app唯一实例
            isInitVpnSuccess=true
            // The stored client is the object that start and stop act on.
            client = MpAccClient.getInstance(context)
            Log.e(TAG, "初始化腾讯VPN------------------------------------------")

        }

        /**
         * 准备 VPN 环境：准备与 MPacc 服务的连接
         * @param activity 应用的主 Activity
         * @return VPN 权限 Intent，用于请求 VPN 权限
         */
        fun prepare(activity: Activity?): Intent? {
            // A null activity returns null without calling MpAccClient.
            if (activity == null) return null
            return MpAccClient.prepare(activity)
        }

        /**
         * 注册监听
         */
        fun registerListener(vpnStateListener: VpnStateListener){
                this.vpnStateListener =vpnStateListener
        }

        /**
         * 注销监听（仅当它仍是当前监听时）
         */
        fun unregisterListener(vpnStateListener: VpnStateListener){
                // The identity check means a stale listener unregistering late cannot clear a
                // newer one.
                if (this.vpnStateListener === vpnStateListener) this.vpnStateListener = null
        }

        /**
         * 启动加速服务
         * 配置 VPN 加速参数：创建和配置 AccConfig 对象
         *
         * 注册回调：注册加速信息回调
         *
         * 配置网络插件：设置自定义网络插件
         *
         * 设置加速模式
         *
         * 配置 RTT 参数：设置最大 RTT 阈值和聚合禁用阈值。
         *
         * 设置心跳间隔：设置心跳间隔时间（1 秒）
         *
         * 配置加速链路：设置加速链路数为 7
         *
         * 设置白名单：添加加速应用列表
         *
         * 启动加速：提交配置并启动 VPN 加速服务
         * @param context
         */
        fun start(context: Context){
            Log.e(TAG, "开启腾讯VPN加速------------------------------------------")
            //To receive info report
            client?.registerAccCallback(accCallback)
            client?.registerMeasureCallback(measureCallback)

            // The network plugin below is named by a fully qualified class-name string, which the
            // compiler does not check, so it must be updated by hand if MpNetworkPluginImpl is
            // renamed or moved. The whitelist holds only this app's own package.
            val cfg = AccConfig()
            // 加速模式
            cfg.setAccMode(2)
            // RTT 阈值：聚合禁用阈值 1000，最大阈值 2000
            cfg.setInt("MaxRttDisableAggregation",1000)
            cfg.setInt("MaxRttThreshold",2000)

            //添加收集到的wlan1以及地址变化等
            cfg.addNetworkPlugin("cn.renridex.tencent_vpn.MpNetworkPluginImpl")

            // 设置加速检测心跳间隔，单位：秒
            cfg.setPingInterval(1);
            // 设置链路数
            cfg.setAccLinks(7);
            // 应用包名白名单
            cfg.setWhiteList(arrayListOf<String>(context.applicationInfo.packageName),0);
            // If init has not stored a client, this call does nothing, like the registrations
            // above.
            client?.startAcc(cfg)

        }

        /**
         * 停止网络加速
         */
        fun stop(){
            Log.e(TAG, "停止腾讯VPN加速------------------------------------------")
            client?.stopAcc()
            // Acceleration is stopped first, then accCallback is detached, which ends the relay to
            // the listener. measureCallback stays registered.
            client?.unregisterAccCallback(accCallback)
        }

        // 收发UDP数据使用Datagram类
        @Throws(IOException::class)
        private fun udpSocks() {
            // Sends a fixed text through the local SOCKS5 proxy on SOCKS_PORT to a fixed address,
            // then waits for one reply.
            val socksProxy = Socks5(InetSocketAddress("localhost", SOCKS_PORT))
            // 获得Datagram实例
            val datagram = Socks5Datagram(socksProxy)
            // 初始化数据
            val dataToSent = "UDP client.".toByteArray()
            val destAddr = InetSocketAddress("203.0.113.20",8888)
            // 将数据发送到目标服务器
            datagram.send(DatagramPacket(dataToSent, dataToSent.size, destAddr))

            // 通过Datagram收取服务器返回的数据
            val dataToReceive = ByteArray(100)
            // The 100-byte buffer caps the reply, so longer datagrams are cut off.
            // receivedPkt.length gives the bytes actually stored, and receive blocks until a
            // packet arrives.
            val receivedPkt = DatagramPacket(dataToReceive, dataToReceive.size)
            datagram.receive(receivedPkt)
            val receiveStr = String(
                receivedPkt.data,
                0,
                receivedPkt.length
            )

            Log.e(TAG, "receiveStr=$receiveStr")
        }

        /**
         * Maps codes 0, 1, 9 and 101 to short labels; any other code gives an empty string. 101 is
         * the value MpNetworkPluginImpl passes for wlan1.
         */
        fun getNetName(type: Int): String {
            return when (type) {
                0 -> {
                    "5G"
                }
                1 -> {
                    "W1"
                }
                9 -> {
                    "以"
                }
                101 -> {
                    "W2"
                }
                else -> {
                    ""
                }
            }
        }
    }
}
