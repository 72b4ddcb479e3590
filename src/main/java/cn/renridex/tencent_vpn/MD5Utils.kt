/*
 * Computes the MD5 digest of a string's default-charset bytes and renders it as lowercase hex,
 * either all 32 characters or the middle 16.
 */
package cn.renridex.tencent_vpn

import java.security.MessageDigest


/**
 * 生成32位MD5摘要
 * MD5Utils
 */
object MD5Utils {
    fun encrypt32(data: String): String {
        return try {
            //生成实现指定摘要算法的 MessageDigest 对象。
            val md5: MessageDigest = MessageDigest.getInstance("MD5")

            //使用指定的字节数组更新摘要。
            md5.update(data.toByteArray())

            //通过执行诸如填充之类的最终操作完成哈希计算
            //调用此方法后，摘要被重置。
            var digest = md5.digest()

            val hexString = StringBuffer()

            // Each of the 16 digest bytes becomes two hex digits. Kotlin bytes are signed, so -1
            // is shifted to 255 ("ff"), and values under 16 get a leading zero (10 becomes "0a"),
            // which keeps the output at exactly 32 characters.
            for(item in digest){
                var i = item.toInt()
                if (i < 0) {
                    i += 256
                }
                if (i < 16) hexString.append("0")
                hexString.append(Integer.toHexString(i))
            }
            hexString.toString()
        } catch (e: Exception) {
            // On any failure an empty string is returned instead of an exception.
            e.printStackTrace()
            ""
        }
    }
    /**
     * 生成16位MD5摘要
     * @param data
     * @return
     */
    fun encrypt16(data: String): String {
        // Keeps hex characters 8 through 23 of the 32-character result.
        return encrypt32(data).substring(8, 24)
    }

}
