package com.dalsalin.node.identity;

public final class R{
  private R(){}
}
