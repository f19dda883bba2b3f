/*
 * Turns Android device state into RuntimeSession gate decisions and pushes state changes into one
 * RuntimeSession. read works out the current gate on demand from power, keyguard, the supplied
 * Activity and the active network. The screen receiver, the default-network callback and a 200 ms
 * main-thread watchdog call the session's poll or block when that state may have changed. start
 * wires in the session and registers the listeners, foreground reports Activity resume and pause
 * and toggles keep-screen-on, and close tears it all down and closes the session.
 */
package com.dalsalin.node.runtime;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import java.util.function.Supplier;

final class AndroidRuntimeGates implements RuntimeSession.Gates,AutoCloseable{
  private final Context context;
  private final Supplier<Activity> activity;
  private final ConnectivityManager connectivity;
  private final Handler main=new Handler(Looper.getMainLooper());
  /**
   * session is written in start and read from receiver, callback and watchdog threads, hence
   * volatile; the two flags record which registrations succeeded so close only unregisters those.
   */
  private volatile RuntimeSession session;private boolean receiverRegistered;private boolean networkRegistered;
  private volatile boolean resumed;private volatile boolean closed;

  AndroidRuntimeGates(Context c,Supplier<Activity> a,boolean r){
    context=c.getApplicationContext();activity=a;resumed=r;
    connectivity=(ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * Re-posts itself every 200 ms only while resumed, so after a pause the chain ends on its next
   * run; closed ends it at once.
   */
  private final Runnable watchdog=new Runnable(){
    @Override public void run(){
      if(closed)return;
      RuntimeSession s=session;
      if(s!=null)s.poll();
      if(resumed)main.postDelayed(this,200L);
    }
  };

  private final BroadcastReceiver screen=new BroadcastReceiver(){
    @Override public void onReceive(Context c,Intent intent){
      RuntimeSession s=session;if(s==null)return;
      // Screen off blocks right away as LOCKED; screen on and user present only trigger poll,
      // which can stop the session but never restarts it.
      if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())){
        Log.i("NodeRuntime","runtime_gate:SCREEN_OFF");
        s.block(RuntimeSession.Gate.LOCKED);
      }else{
        Log.i("NodeRuntime",Intent.ACTION_USER_PRESENT.equals(intent.getAction())
            ?"runtime_gate:USER_PRESENT":"runtime_gate:SCREEN_ON");
        s.poll();
      }
    }
  };

  private final ConnectivityManager.NetworkCallback network=new ConnectivityManager.NetworkCallback(){
    @Override public void onCapabilitiesChanged(Network n,NetworkCapabilities c){
      RuntimeSession s=session;if(s!=null)s.poll();
    }
    // A lost network blocks at once, while capability changes only poll so read decides from the
    // validated capabilities.
    @Override public void onLost(Network n){
      RuntimeSession s=session;if(s!=null)s.block(RuntimeSession.Gate.NETWORK);
    }
  };

  synchronized void start(RuntimeSession s){
    // A session handed over after close is closed at once instead of being wired up.
    if(closed){s.close();return;}
    session=s;
    // Any registration failure falls into close, which unregisters only what did register and
    // closes the session.
    try{
      IntentFilter f=new IntentFilter();
      f.addAction(Intent.ACTION_SCREEN_OFF);
      f.addAction(Intent.ACTION_SCREEN_ON);
      f.addAction(Intent.ACTION_USER_PRESENT);
      if(Build.VERSION.SDK_INT>=33)context.registerReceiver(screen,f,Context.RECEIVER_NOT_EXPORTED);
      else context.registerReceiver(screen,f);
      receiverRegistered=true;
      connectivity.registerDefaultNetworkCallback(network);
      networkRegistered=true;
      keepScreenAwake(resumed);
      if(resumed)main.post(watchdog);
    }catch(Exception e){close();}
  }

  void foreground(boolean value){
    resumed=value;
    keepScreenAwake(value);
    // Removing the pending watchdog before posting keeps at most one 200 ms chain alive when
    // foreground is called repeatedly.
    main.removeCallbacks(watchdog);
    RuntimeSession current=session;
    if(current!=null)current.poll();
    if(value&&!closed)main.post(watchdog);
  }

  private void keepScreenAwake(boolean enabled){
    Activity current=activity.get();
    if(current==null)return;
    current.runOnUiThread(()->{
      // resumed and closed are re-checked on the UI thread, so an enable that runs after a pause
      // or close clears the flag instead.
      if(enabled&&resumed&&!closed)current.getWindow().addFlags(
          WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else current.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    });
  }

  @Override public RuntimeSession.Gate read(){
    if(closed)return RuntimeSession.Gate.UNAVAILABLE;
    // Any exception from the system services maps to UNAVAILABLE.
    try{
      PowerManager power=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
      KeyguardManager keyguard=(KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
      // Checks run in priority order: screen off or locked beats a non-resumed or finishing
      // Activity, which beats connectivity; READY needs an active network with both INTERNET and
      // VALIDATED.
      if(!power.isInteractive()||keyguard.isDeviceLocked()||keyguard.isKeyguardLocked())
        return RuntimeSession.Gate.LOCKED;
      Activity current=activity.get();
      if(!resumed||current==null||current.isFinishing()||current.isDestroyed())
        return RuntimeSession.Gate.FOREGROUND;
      NetworkCapabilities caps=connectivity.getNetworkCapabilities(
          connectivity.getActiveNetwork());
      return caps!=null&&caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          &&caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
          ?RuntimeSession.Gate.READY:RuntimeSession.Gate.NETWORK;
    }catch(Exception e){return RuntimeSession.Gate.UNAVAILABLE;}
  }

  @Override public synchronized void close(){
    // closed is set first so the watchdog, read and keepScreenAwake see it before teardown;
    // unregister errors are swallowed and both flags reset so a repeat close unregisters nothing.
    closed=true;resumed=false;main.removeCallbacks(watchdog);keepScreenAwake(false);
    RuntimeSession current=session;if(current!=null)current.close();
    if(receiverRegistered)try{context.unregisterReceiver(screen);}catch(Exception ignored){}
    if(networkRegistered)try{connectivity.unregisterNetworkCallback(network);}catch(Exception ignored){}
    receiverRegistered=false;networkRegistered=false;
  }
}
