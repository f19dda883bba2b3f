/*
 * Parses a six-field transfer manifest and checks it against an expected SHA-256 commitment. The
 * constructor reads the JSON through object, validates both HTTPS endpoints, the content digest
 * and the size and timeout bounds, rebuilds a canonical JSON text and hashes it; any mismatch or
 * parse error becomes an HttpTransferExecutor INPUT failure. RuntimeSession reuses object, text
 * and integer to parse grants and observation results.
 */
package com.dalsalin.node.runtime;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class TransferManifest{
  public static final long MAX_TRANSFER_BYTES=64L*1024L*1024L;
  public static final int MAX_RECEIPT_BYTES=16_384;
  final String workUrl;final String receiptUrl;final String expectedDigest;final long maxBytes;
  final long timeoutSeconds;final String commitment;

  public TransferManifest(String manifest,String expected)throws HttpTransferExecutor.Failure{
    try{
      Map<String,Object>m=object(manifest);
      if(m.size()!=6||integer(m,"schema_version")!=1)fail();
      workUrl=endpoint(text(m,"work_url"));receiptUrl=endpoint(text(m,"receipt_url"));
      expectedDigest=digest(text(m,"expected_content_sha256"));
      maxBytes=integer(m,"max_response_bytes");timeoutSeconds=integer(m,"request_timeout_seconds");
      if(maxBytes<1||maxBytes>MAX_TRANSFER_BYTES||timeoutSeconds<5||timeoutSeconds>300)fail();
      // Keys are in sorted order with no whitespace, so the hash depends only on the values, not
      // on the incoming layout.
      String canonical="{\"expected_content_sha256\":\""+expectedDigest+"\","+
          "\"max_response_bytes\":"+maxBytes+","+
          "\"receipt_url\":"+quote(receiptUrl)+","+
          "\"request_timeout_seconds\":"+timeoutSeconds+","+
          "\"schema_version\":1,\"work_url\":"+quote(workUrl)+"}";
      commitment=sha256(canonical.getBytes(StandardCharsets.UTF_8));
      if(!commitment.equals(digest(expected)))fail();
    }catch(Exception e){
      throw new HttpTransferExecutor.Failure(HttpTransferExecutor.Code.INPUT);
    }
  }

  static Map<String,Object> object(String json)throws Exception{
    // The 16,384-byte limit is measured on the UTF-8 encoding, not on the character count.
    if(json==null||json.getBytes(StandardCharsets.UTF_8).length>MAX_RECEIPT_BYTES)fail();
    Map<String,Object>m=new HashMap<>();
    try(JsonReader r=new JsonReader(new StringReader(json))){
      r.setLenient(false);r.beginObject();
      while(r.hasNext()){
        // Duplicate keys fail; only string and integer values are kept, so arrays, objects,
        // booleans and nulls fail.
        String k=r.nextName();if(m.containsKey(k))fail();
        if(r.peek()==JsonToken.STRING){m.put(k,r.nextString());continue;}
        if(r.peek()==JsonToken.NUMBER){
          String n=r.nextString();
          // Fractions and exponents fail the pattern; integers beyond long range make parseLong
          // throw.
          if(!n.matches("-?(0|[1-9][0-9]*)"))fail();
          m.put(k,Long.parseLong(n));continue;
        }
        fail();
      }
      // Content after the closing brace is refused.
      r.endObject();if(r.peek()!=JsonToken.END_DOCUMENT)fail();
    }
    return m;
  }

  static String endpoint(String value)throws Exception{
    // Only ASCII without backslashes passes, then the URI must be https with a host and no user
    // info or fragment.
    if(value.length()>2048||value.indexOf('\\')>=0)fail();
    for(int i=0;i<value.length();i++)if(value.charAt(i)>127)fail();
    URI u=new URI(value);
    if(!"https".equalsIgnoreCase(u.getScheme())||u.getHost()==null||u.getRawUserInfo()!=null||
        u.getRawFragment()!=null||u.getPort()==0||u.getPort()>65535)fail();
    return value;
  }

  static String text(Map<String,Object>m,String key)throws Exception{
    Object v=m.get(key);if(!(v instanceof String))fail();return(String)v;
  }
  static long integer(Map<String,Object>m,String key)throws Exception{
    Object v=m.get(key);if(!(v instanceof Long))fail();return(Long)v;
  }
  static String digest(String v)throws Exception{
    // Only lowercase hex passes, the same form hex produces, so the commitment comparison is a
    // plain string equality.
    if(v==null||!v.matches("[0-9a-f]{64}"))fail();return v;
  }
  static String hex(byte[]b){StringBuilder s=new StringBuilder(b.length*2);for(byte x:b)
    s.append(Character.forDigit((x&255)>>>4,16)).append(Character.forDigit(x&15,16));return s.toString();}
  static String sha256(byte[]b)throws Exception{return hex(MessageDigest.getInstance("SHA-256").digest(b));}
  /**
   * Drops the escaping of slashes that JSONObject.quote may add, so URLs hash with literal
   * slashes.
   */
  private static String quote(String v){return JSONObject.quote(v).replace("\\/","/");}
  private static void fail()throws Exception{throw new Exception("Invalid transfer input");}
}
