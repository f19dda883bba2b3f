/*
 * Static rules for measuring node throughput and budgeting daily volume: sample validation, pooled
 * rate estimation, deciding when sampling has enough data, whether a stored rate is usable or
 * still fresh, retry delays, and whether a byte reservation fits the daily allowance.
 */
package com.dalsalin.node.runtime;

import java.util.List;

final class NodeCapacityPolicy{
  static final int[]SAMPLES={1_000_000,4_000_000,10_000_000,15_000_000};
  static final long DAILY_BYTES=180_000_000L;
  static final long DAY_MS=24L*60L*60L*1000L;
  static final long REFRESH_MS=6L*60L*60L*1000L;
  static final double MAX_RATE=12_500_000_000.0d;

  static final class Sample{
    final int bytes;final double seconds;
    Sample(int b,double s){bytes=b;seconds=s;}
    boolean valid(){return bytes>0&&Double.isFinite(seconds)&&seconds>0&&bytes/seconds<=MAX_RATE;}
  }

  static boolean usable(double r,long at,long now){
    // at must be positive and not in the future; fresh also requires it to be under 6 hours old.
    return Double.isFinite(r)&&r>0&&r<=MAX_RATE&&at>0&&at<=now;
  }
  static boolean fresh(double r,long at,long now){
    return usable(r,at,now)&&now-at<REFRESH_MS;
  }
  static long backoff(int failures,long jitter){
    long[]v={60_000L,120_000L,300_000L,600_000L};
    // failures of 1 or less give 60,000 ms, 2 gives 120,000, 3 gives 300,000, 4 or more give
    // 600,000, plus jitter clamped to 0..30,000.
    return v[Math.min(3,Math.max(0,failures-1))]+Math.max(0,Math.min(30_000L,jitter));
  }
  static long providerBackoff(int failures){
    // Doubles from 300,000 ms: 1 failure gives 300,000, 3 gives 1,200,000, and 4 or more are
    // capped at 1,800,000.
    return Math.min(30*60_000L,300_000L<<Math.min(3,Math.max(0,failures-1)));
  }
  static double estimate(List<Sample> samples){
    double bytes=0;double seconds=0;
    for(Sample s:samples)if(s.valid()){bytes+=s.bytes;seconds+=s.seconds;}
    // Pools bytes and time instead of averaging rates: 1,000,000 bytes in 0.2 s plus 4,000,000 in
    // 0.3 s gives 10,000,000 per second.
    return seconds<0.05?0:bytes/seconds;
  }
  static boolean sufficient(List<Sample> samples){
    Sample previous=null;double elapsed=0;
    for(Sample s:samples){
      if(!s.valid())continue;
      elapsed+=s.seconds;
      // Any valid sample of at least 1 s suffices; otherwise two consecutive valid samples whose
      // rates differ by at most 25% once 0.05 s has accrued.
      if(s.seconds>=1)return true;
      if(previous!=null){
        double a=previous.bytes/previous.seconds;
        double b=s.bytes/s.seconds;
        if(elapsed>=0.05&&Math.max(a,b)/Math.min(a,b)<=1.25d)return true;
      }
      previous=s;
    }
    return false;
  }
  static boolean canReserve(long used,long requested){
    // Subtracting keeps the check free of overflow: with 170,000,000 used, only 10,000,000 more
    // fits, so 15,000,000 is refused.
    return used>=0&&requested>0&&used<=DAILY_BYTES&&requested<=DAILY_BYTES-used;
  }
}
