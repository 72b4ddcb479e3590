/*
 * Pairs six fixed negative error codes with English messages for SDK failures. The codes are -101,
 * -102, -104, -105, -106 and -201, so each constant can be told apart by its code alone. The
 * wrongKeyError message ends in ": ", and the enum appends nothing after it.
 */
package com.gardario.android.anywhere.routerlite.Enum;

/**
 * Enum for TVU Error Code and Error Message
 */
public enum TvuError
{
	/**
	 * 无法连接互联网
	 */
	noNetwork( -201, "NetWork is down.Please check your network connection."),
	/**
	 * SDK初始化失败
	 */
	initStatusError( -101, "The Sdk has been initialized."),

	/**
	 * 传递错误参数
	 */
	wrongKeyError( -105, "Invalid parameter: "),

	/**
	 * 权限审核未通过
	 */
	permissionDenied( -102, "Required permission(s) is(are) denied"),

	/**
	 * 无Router信息
	 */
	emptyConfiguration( -104, "Has no service configuration"),

	/**
	 * VPN授权失败
	 */
	startServiceDenied( -106, "Start vpn denied by user.");

	/**
	 * Public and not final, like errorMessage below. A write through one use changes the value
	 * every later caller sees, because enum constants are single shared instances.
	 */
	public int         errorCode;

	public String      errorMessage;

	TvuError(int errorCode, String errorMessage)
	{
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}


}
