package com.dalsalin.node.runtime;

public final class R{
  private R(){}
}
