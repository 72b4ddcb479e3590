package com.gardario.android.anywhere.routerlite.Models;

/**
 * Envelope of a router service answer; errorCode "0x0" means success.
 */
public class BaseBean<T>
{
	public String errorCode;

	public String errorInfo;

	public T data;

	public String getErrorCode()
	{
		return errorCode;
	}

	public String getErrorInfo()
	{
		return errorInfo;
	}

	public T getData()
	{
		return data;
	}
}
