package com.gardario.android.anywhere.routerlite.Enum;

/**
 * Enum for router log level value
 */
public enum TVURouterLogLevel
{
	// log level, bit usage:
	// logL1: fatal
	// logL2: above + error
	// logL3: above + warn
	// logL4: above + info
	// logL5: above + debug

	TVU_ANDROID_FLAG_FATAL(1),
	TVU_ANDROID_FLAG_ERROR(3),
	TVU_ANDROID_FLAG_WARN(7),
	TVU_ANDROID_FLAG_INFO(15),
	TVU_ANDROID_FLAG_DEBUG(31);

	public int levelValue;

	TVURouterLogLevel(int levelValue)
	{
		this.levelValue = levelValue;
	}

	public int getLevelValue()
	{
		return levelValue;
	}
}
