/*
 * Tracks a node's permission to run as a lease-based state machine guarded by an external Gates
 * check. A run starts when prepareCheck or prepareRuntimeCheck issues a ticket, then applyGrant or
 * applyRuntimeGrant accepts a server grant that must echo that ticket; prepareObservation and
 * applyObservation then extend the lease, and execute and deliver act only while the granted epoch
 * and key still hold. A non-READY gate, expired lease, pause, server stop or close goes through
 * stop, which clears the run and cancels the current transfer.
 */
package com.dalsalin.node.runtime;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class RuntimeSession{
  enum Gate{READY,FOREGROUND,LOCKED,NETWORK,UNAVAILABLE}
  interface Gates{Gate read();}
  interface Clock{long millis();}
  interface Transfers{HttpTransferExecutor create();}

  public static final class Failure extends Exception{
    public final String code;
    Failure(String c){super("Node runtime unavailable");code=c;}
  }

  private final Gates gates;
  private final Clock clock;
  private HttpTransferExecutor transfer;
  private final Transfers transfers;

  private String state="PAUSED";
  private boolean requested;
  private boolean closed;
  private String device;
  /**
   * Non-zero only while a grant is active.
   */
  private long epoch;
  private long keyVersion;
  /**
   * Highest epoch and key ever accepted; stop leaves them so older grants cannot be replayed.
   */
  private long highEpoch;
  private long highKey;
  private long observation;
  /**
   * Sequence the next execute must present; 0 allows no work.
   */
  private long nextWork;
  private long deadline;
  private long checkTicket;
  private long checkAt;
  private long observeTicket;
  private long observeAt;
  private long ticketCounter;
  /**
   * Bumped by every stop so an execute running outside the lock can tell its run was cut.
   */
  private long generation;

  RuntimeSession(Gates g,Clock c,Transfers t){
    gates=g;clock=c;transfers=t;
  }

  private void stop(String next){
    generation++;
    epoch=0;deadline=0;checkTicket=0;observeTicket=0;
    state=next;
    if(transfer!=null){
      transfer.cancel();
      transfer=null;
    }
  }

  public synchronized void poll(){
    if(closed)return;
    Gate gate=gates.read();
    if(gate!=Gate.READY){
      // Stops only when a run or check is active, so gate changes while idle leave states such as
      // PAUSED as they are.
      if(epoch!=0||checkTicket!=0)stop(gate.name());
      return;
    }
    if(epoch!=0&&clock.millis()>=deadline)stop("LEASE_EXPIRED");
  }

  synchronized void block(Gate gate){
    if(!closed&&(epoch!=0||checkTicket!=0))stop(gate.name());
  }

  private void ready()throws Failure{
    poll();if(closed)throw new Failure("CLOSED");
    if(gates.read()!=Gate.READY)throw new Failure("GATE");
  }

  private void running()throws Failure{
    ready();
    if(!requested||epoch==0)throw new Failure("NOT_RUNNING");
  }

  public synchronized String prepareCheck(String mode)throws Exception{
    if(!mode.equals("START")&&!mode.equals("REFRESH")&&!mode.equals("AUTOMATIC"))throw new Failure("INPUT");
    ready();
    if(epoch!=0)throw new Failure("ALREADY_RUNNING");
    // Only START sets requested; REFRESH and AUTOMATIC fail with PAUSED unless a START is still in
    // effect.
    if(mode.equals("START"))requested=true;
    if(!requested)throw new Failure("PAUSED");
    stop("CHECKING");
    // checkAt is the base the granted lease is counted from, not the grant's arrival time.
    checkTicket=++ticketCounter;checkAt=clock.millis();
    return new JSONObject().put("ticket",Long.toString(checkTicket)).toString();
  }

  public synchronized String applyGrant(String grant)throws Exception{
    return grant(grant,false);
  }

  public synchronized String prepareRuntimeCheck(String mode)throws Exception{
    if(!mode.equals("START")&&!mode.equals("REFRESH")&&!mode.equals("AUTOMATIC"))throw new Failure("INPUT");
    ready();
    if(observeTicket!=0)throw new Failure("BUSY");
    if(mode.equals("START"))requested=true;
    if(!requested)throw new Failure("PAUSED");
    // While running, the current epoch stays and only a new ticket is issued.
    if(epoch==0)stop("CHECKING");
    checkTicket=++ticketCounter;checkAt=clock.millis();
    return new JSONObject().put("ticket",Long.toString(checkTicket)).toString();
  }

  public synchronized String applyRuntimeGrant(String grant)throws Exception{
    return grant(grant,true);
  }

  private String grant(String grant,boolean runtime)throws Exception{
    ready();
    Map<String,Object> m=TransferManifest.object(grant);
    // An initial grant has eight keys including nextWorkSequence; a runtime grant has seven and
    // sets nextWork to 0.
    if(m.size()!=(runtime?7:8))throw new Failure("INPUT");
    long ticket=number(m,"ticket",false),e=number(m,"epoch",false),k=number(m,"keyVersion",false);
    long obs=number(m,"observationSequence",true),next=runtime?0:number(m,"nextWorkSequence",false);
    long lease=number(m,"leaseMillis",false);
    String device=TransferManifest.text(m,"deviceId");
    // With checkAt 10,000 and lease 60,000 the grant expires at 70,000 and is refused if applied
    // at 70,000 or later; overflow throws ArithmeticException, not Failure.
    long expires=Math.addExact(checkAt,lease);
    // A runtime renewal may repeat the current epoch only if key, observation count and a zero
    // nextWork all match.
    boolean sameEpoch=runtime&&epoch!=0&&e==epoch&&k==keyVersion&&obs==observation&&nextWork==0;
    // Requiring the UUID to survive a parse round trip accepts only its lowercase canonical form,
    // and the all-zero UUID is rejected.
    if(number(m,"schemaVersion",false)!=1||lease>60_000||
        !UUID.fromString(device).toString().equals(device)||
        UUID.fromString(device).equals(new UUID(0,0)))throw new Failure("INPUT");
    // Other grants need a strictly higher epoch, a key not below the highest seen and the device
    // first bound to this session.
    if(!requested||checkTicket==0||ticket!=checkTicket||clock.millis()>=expires||
        (!sameEpoch&&e<=highEpoch)||k<highKey||
        (this.device!=null&&!this.device.equals(device)))throw new Failure("STALE");
    this.device=device;epoch=e;keyVersion=k;highEpoch=e;highKey=k;
    observation=obs;nextWork=next;deadline=expires;checkTicket=0;state="RUNNING";
    return snapshot();
  }

  public synchronized String prepareObservation()throws Exception{
    running();
    // The MAX_VALUE check keeps observation+1 from overflowing.
    if(observeTicket!=0||observation==Long.MAX_VALUE)throw new Failure("BUSY");
    observeTicket=++ticketCounter;observeAt=clock.millis();
    return new JSONObject().put("ticket",Long.toString(observeTicket))
        .put("epoch",Long.toString(epoch)).put("keyVersion",Long.toString(keyVersion))
        .put("sequence",Long.toString(observation+1)).toString();
  }

  public synchronized String applyObservation(String result)throws Exception{
    running();Map<String,Object>m=TransferManifest.object(result);
    if(m.size()!=5)throw new Failure("INPUT");
    // This lease counts from observeAt, when the observation was prepared.
    long lease=number(m,"leaseMillis",false),expires=Math.addExact(observeAt,lease);
    if(lease>60_000)throw new Failure("INPUT");
    if(observeTicket==0||number(m,"ticket",false)!=observeTicket||
        number(m,"epoch",false)!=epoch||number(m,"keyVersion",false)!=keyVersion||
        number(m,"sequence",false)!=observation+1||clock.millis()>=expires)throw new Failure("STALE");
    // Accepting advances the observation count and replaces the deadline with the new expiry.
    observation++;observeTicket=0;deadline=expires;
    return snapshot();
  }

  public synchronized String rejectCheck(String ticket)throws Exception{
    // Tickets are compared as decimal strings exactly as prepareCheck emitted them.
    if(checkTicket==0||!Long.toString(checkTicket).equals(ticket))throw new Failure("STALE");
    stop("AWAITING_SERVER");
    return snapshot();
  }

  public synchronized String pause()throws Exception{
    if(closed)throw new Failure("CLOSED");
    requested=false;stop("PAUSED");return snapshot();
  }

  public synchronized String serverStopped()throws Exception{
    if(closed)throw new Failure("CLOSED");
    // A server stop keeps a pending START request as AWAITING_SERVER.
    stop(requested?"AWAITING_SERVER":"PAUSED");
    return snapshot();
  }

  public synchronized void close(){
    // closed is set after stop, so later poll and block calls do nothing.
    requested=false;stop("CLOSED");closed=true;
  }

  public synchronized String snapshot()throws Exception{
    // Polling first makes an expired lease or closed gate show in the returned state; key and
    // observation read 0 when not running.
    poll();
    return new JSONObject()
        .put("state",state).put("requested",requested).put("gate",gates.read().name())
        .put("epoch",Long.toString(epoch)).put("keyVersion",Long.toString(epoch==0?0:keyVersion))
        .put("checkTicket",Long.toString(checkTicket))
        .put("observationSequence",Long.toString(epoch==0?0:observation))
        .put("inFlight",transfer!=null).toString();
  }

  public HttpTransferExecutor.Candidate execute(TransferManifest manifest,
      HttpTransferExecutor.Context context,long expectedEpoch,long expectedKey)throws Exception{
    HttpTransferExecutor current;long claimed;
    synchronized(this){
      running();if(transfer!=null)throw new Failure("BUSY");
      // A non-zero nextWork only comes from an initial grant, so work runs only under one.
      if(expectedEpoch!=epoch||expectedKey!=keyVersion||
          !device.equals(context.deviceId)||context.sequence!=nextWork||
          nextWork==0||nextWork==Long.MAX_VALUE)throw new Failure("STALE");
      // The sequence is used up when claimed, even if the transfer later fails.
      nextWork++;
      claimed=generation;
      current=transfers.create();transfer=current;
    }
    // Runs outside the lock so stop can cancel it. The result counts only if no stop happened
    // meanwhile and no grant replaced the epoch or key.
    try{
      HttpTransferExecutor.Candidate candidate=current.execute(manifest,context);
      synchronized(this){
        running();
        if(claimed!=generation||transfer!=current||
            expectedEpoch!=epoch||expectedKey!=keyVersion)throw new Failure("STALE");
        return candidate;
      }
    }finally{
      // Clears the slot only if no stop or later execute has replaced it.
      synchronized(this){if(transfer==current)transfer=null;}
    }
  }

  static long number(Map<String,Object>m,String k,boolean zero)throws Exception{
    String v=TransferManifest.text(m,k);
    // Digits only, no leading zeros, at most 19; parseLong still throws for 19-digit values past
    // Long.MAX_VALUE.
    if(!v.matches(zero?"0|[1-9][0-9]{0,18}":"[1-9][0-9]{0,18}"))throw new Failure("INPUT");
    return Long.parseLong(v);
  }

  synchronized void deliver(long expectedEpoch,long expectedKey,Runnable write)throws Exception{
    running();
    if(epoch!=expectedEpoch||keyVersion!=expectedKey)throw new Failure("STALE");
    // write runs under the lock, so no stop or new grant can slip between the check and the write.
    write.run();
  }
}
