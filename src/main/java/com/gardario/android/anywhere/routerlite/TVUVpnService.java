/*
 * Runs an Android VPN whose routes cover every IPv4 address except the tunnel server's, and hands
 * the interface's file descriptor to the TVUEngine singleton. onStartCommand reads the server
 * domain and port from the intent, registers a stop-request receiver on a background handler
 * thread, and builds the tunnel through setupVpn only when none exists. setupVpn turns the server
 * into an int address, adds the routes, establishes the interface, configures and starts the
 * engine, then broadcasts TVU_VPN_ACTION_START. closeService, also reached from onRevoke, detaches
 * the engine, closes the interface and watchdog, and calls stopSelf. onDestroy then unregisters
 * the receiver and broadcasts TVU_VPN_ACTION_STOP.
 */
package com.gardario.android.anywhere.routerlite;

import app.vpn.AppContext;
import app.vpn.StopRequestReceiver;
import app.vpn.Watchdog;
import app.vpn.util.LogUtil;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class TVUVpnService extends VpnService
{
	public static final String TAG = TVUVpnService.class.getSimpleName();
	/**
	 * Null means no tunnel is up. onStartCommand builds one only in that case, and closeService
	 * closes it and sets it back to null.
	 */
	public ParcelFileDescriptor vpnInterface;
	public FileChannel vpnChannel;
	public String domain = "";
	public String port = "";
	/**
	 * Set by onRevoke and sent as the systemRevoke extra of the stop broadcast. setupVpn resets it
	 * to false.
	 */
	public boolean systemRevoked = false;
	public Watchdog watchdog = null;
	/**
	 * Static, so every instance in the process shares it. It is true from an accepted start until
	 * onDestroy.
	 */
	public static boolean running = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Android restarts a START_STICKY service with a null intent after killing it. That
		// restart lands here, so the service stops itself instead of rebuilding the tunnel.
		if (intent == null || intent.getComponent() == null)
		{
			Toast.makeText(this, this.getResources().getString(R.string.err_start_in_application), Toast.LENGTH_SHORT).show();
			stopSelf();
			return Service.START_NOT_STICKY;
		}

		// Read on every start, but only setupVpn uses them. A start while a tunnel is already up
		// stores the new values without rebuilding the routes.
		domain = intent.getStringExtra("domain");
		port = intent.getStringExtra("port");
		running = true;

		// The thread and receiver are created once per instance. Later starts skip this block, so
		// the receiver is never registered twice.
		if (null == stopReceiver)
		{
			if (null == broadcastThread)
			{
				broadcastThread = new HandlerThread("vpn service broadcast scheduler");
				broadcastThread.start();
				broadcastHandler = new Handler(broadcastThread.getLooper());
			}
			if (null == stopReceiver)
			{
				stopReceiver = new StopRequestReceiver(this);
			}
			IntentFilter filter = new IntentFilter();
			filter.addAction("TVU_VPN_ACTION_REQUEST_STOP");
			// Stop broadcasts are delivered on the dedicated handler thread rather than the main
			// thread, and from Android 13 on only from this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				registerReceiver(stopReceiver, filter, null, broadcastHandler, RECEIVER_NOT_EXPORTED);
			}
			else
			{
				registerReceiver(stopReceiver, filter, null, broadcastHandler);
			}
		}

		if (vpnInterface == null)
		{
			setupVpn();
		}

		return Service.START_STICKY;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	private void setupVpn()
	{
		LogUtil.debug(TAG, "setupVpn ");

		// Only collects the interface settings. Nothing takes effect until establish is called
		// further down.
		Builder builder = new Builder().addDnsServer("8.8.8.8").addDnsServer("223.5.5.5").allowFamily(OsConstants.AF_INET)
				.setMtu(1400).addAddress("10.10.10.10", 32).setSession("TVUVpnService").setBlocking(false);

		String strAddr = domain;
		int intAddr = -1;
		if (AppContext.isIpAddress(strAddr))
		{
			String[] arrayIp = new String[4];
			arrayIp[0] = strAddr.substring(0, strAddr.indexOf("."));
			arrayIp[1] = strAddr.substring(strAddr.indexOf(".") + 1, strAddr.indexOf(".", strAddr.indexOf(".") + 1));
			arrayIp[2] = strAddr.substring(strAddr.indexOf(".", strAddr.indexOf(".") + 1) + 1,
					strAddr.indexOf(".", strAddr.indexOf(".", strAddr.indexOf(".") + 1) + 1));
			arrayIp[3] = strAddr.substring(strAddr.indexOf(".", strAddr.indexOf(".", strAddr.indexOf(".") + 1) + 1) + 1);
			intAddr = ((Integer.parseInt(arrayIp[0])) << 24) + ((Integer.parseInt(arrayIp[1])) << 16) + ((Integer.parseInt(arrayIp[2])) << 8)
					+ (Integer.parseInt(arrayIp[3]));
		}
		else
		{
			LogUtil.debug("NetWorkUtil", "domain = " + domain);
			InetAddress ia = null;
			try
			{
				// If resolution fails, intAddr stays -1 and the routes are built around
				// 255.255.255.255. The lookup runs off the main thread, which may not use the network.
				FutureTask<InetAddress> lookup = new FutureTask<>(() -> InetAddress.getByName(domain));
				new Thread(lookup).start();
				ia = lookup.get();
			}
			catch (ExecutionException | InterruptedException e)
			{
				e.printStackTrace();
			}
			if (null != ia)
			{
				// Bytes are signed, so each one is masked before it is combined. For example, 192
				// arrives as -64, and -64 & 0xFF gives 192. The long is then cast to int with the
				// same bits.
				byte[] address = ia.getAddress();
				long l = 0;
				l |= address[3] & 0xFF;
				l |= ((long) address[2] << 8) & 0xFF00;
				l |= ((long) address[1] << 16) & 0xFF0000;
				l |= ((long) address[0] << 24) & 0xFF000000;
				intAddr = (int) l;
				LogUtil.debug("NetWorkUtil", "addr = " + intAddr);
			}
		}
		LogUtil.debug("NetWorkUtil", "source address = " + AppContext.intToIp(intAddr) + " , binary = " + Integer.toBinaryString(intAddr));
		// Route one sibling prefix per length, so every address except the server's goes through the tunnel
		int intMask = 1;
		for (int i = 32, mask = 1, address = intAddr; i > 0;)
		{
			if (32 - i > 1) {
				mask <<= 1;
			}
			if (32 - i > 0) {
				intMask = mask << 1;
				address &= ~mask;
			}
			address ^= intMask;
			LogUtil.debug("NetWorkUtil", "address = " + Integer.toBinaryString(address) + " / " + i);

			if (null != builder) {
				builder.addRoute(AppContext.intToIp(address), i);
			}
			i--;
		}
		// The engine is told the remote peer before the interface exists. The interface settings
		// below then follow.
		TVUEngine.getInstance().setRemotePeer("1122334455667788@" + domain + ":" + port);
		// establish needs the user's VPN consent, obtained through VpnService.prepare, to have
		// been given before the service starts.
		vpnInterface = builder.establish();
		vpnChannel = new FileOutputStream(vpnInterface.getFileDescriptor()).getChannel();
		TVUEngine.getInstance().setLocalAddress("10.10.10.10");
		// The long literal keeps the product in long arithmetic. 9999*1000000 = 9999000000, which
		// exceeds the int range, so the engine receives "9999000000".
		TVUEngine.getInstance().setMaxSpeed(String.valueOf(9999*1000000L));
		// The engine gets the descriptor before startVpnFec is called. closeService reverses this
		// by passing -1 before it closes the descriptor.
		TVUEngine.getInstance().setVPNFd(vpnInterface.getFd());
		TVUEngine.getInstance().startVpnFec();
		if (null == watchdog)
		{
			watchdog = new Watchdog(this);
			watchdog.start();
		}
		systemRevoked = false;


		// Broadcasts the port the engine reports once the tunnel and engine are both up.
		Intent intent = new Intent("TVU_VPN_ACTION_START");
		intent.putExtra("port", TVUEngine.getInstance().nativeGetPort());
		sendBroadcast(intent);

		LogUtil.debug(TAG, "setupVpn done ");
	}

	/**
	 * Created on the first start and torn down in onDestroy. While they exist, stopReceiver is
	 * non-null.
	 */
	public HandlerThread broadcastThread;
	public Handler broadcastHandler;
	public BroadcastReceiver stopReceiver;

	@Override
	public void onDestroy()
	{
		LogUtil.debug(TAG, "onDestroy");
		if (null != stopReceiver)
		{
			unregisterReceiver(stopReceiver);
			stopReceiver = null;
			try
			{
				if (null != broadcastThread)
				{
					// quitSafely lets messages already queued finish, and join waits for the
					// thread to end before the references are cleared.
					broadcastThread.quitSafely();
					broadcastThread.join();
					broadcastThread = null;
					broadcastHandler = null;
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		running = false;
		// Sent after running is cleared, so receivers of the stop broadcast see the static flag
		// already false.
		Intent intentStop = new Intent("TVU_VPN_ACTION_STOP");
		intentStop.putExtra("systemRevoke", systemRevoked);
		sendBroadcast(intentStop);
		super.onDestroy();
	}

	@Override
	public void onRevoke()
	{
		LogUtil.debug(TAG, "onRevoke");
		// Set before closeService, so the stop broadcast sent from onDestroy reports that the
		// system revoked the VPN.
		systemRevoked = true;
		closeService();
		super.onRevoke();
	}


	// Handle service stop/close actions
	public void closeService()
	{
		LogUtil.debug(TAG, "close service");
		try
		{
			// Detaches the engine from the descriptor before the channel and interface are closed.
			TVUEngine.getInstance().setVPNFd(-1);
			if (null != vpnChannel)
			{
				vpnChannel.close();
				vpnChannel = null;
			}
			if (null != vpnInterface){
				vpnInterface.close();
				vpnInterface = null;
			}
			if (null != watchdog)
			{
				watchdog.stop(true);
				watchdog = null;
			}
			TVUEngine.getInstance().stopVpnFec();

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Reached even when a close throws, though the steps after the throwing call are skipped.
		// stopSelf leads to onDestroy, which sends the stop broadcast.
		stopSelf();
	}

}
