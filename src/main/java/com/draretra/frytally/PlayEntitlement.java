/*
 * Verifies RS256-signed entitlement tokens that grant a device and account a counter allowance,
 * and keeps the accepted tokens in a Store as newline-separated account and token lines. The
 * constructor re-verifies every stored pair, and only a valid first pair becomes the active
 * account. accept verifies a new token, checks it against the last one kept for that account,
 * saves the whole record list and only then switches the active account. verify decodes the two
 * JSON segments through canonical base64url, strict UTF-8 and the Flat reader, so any parse or
 * crypto failure yields null instead of an exception.
 */
package com.draretra.frytally;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PlayEntitlement {
  /**
   * load must return the text last passed to save: alternating account and token lines.
   */
  public interface Store { String load(); void save(String records); }
  public static final class Verified { public final int counters; public final long revision; public final boolean revoked; Verified(int c,long r,boolean v){counters=c;revision=r;revoked=v;} }
  private final Store store; private final String device, kid, key, environment;
  /**
   * Last verified claims per account, used by accept to refuse older or altered tokens.
   */
  private final Map<String,Verified> fences = new LinkedHashMap<>();
  private final Map<String,String> tokens = new LinkedHashMap<>();
  /**
   * current stays null and account empty until a record verifies at the head of the store or
   * accept succeeds.
   */
  private Verified current; private String account="";
  /**
   * Migration is allowed only in test. Records are read only when the line count is even, so an
   * empty store (one empty line after split) loads nothing; a repeated account keeps its first
   * token, and only the pair at index 0 can become active.
   */
  public PlayEntitlement(Store store,String device,String kid,String key,String environment,boolean migration){if(!Arrays.asList("test","real").contains(environment) || (migration && !"test".equals(environment))){throw new IllegalArgumentException("Invalid Play purchase environment.");}this.store=store;this.device=device;this.kid=kid;this.key=key;this.environment=environment;String[]records=store.load().split("\n",-1);for(int i=0;i+1<records.length&&records.length%2==0;i+=2){Verified v=verify(records[i+1],device,records[i],kid,key,environment,migration);if(v!=null&&!tokens.containsKey(records[i])){tokens.put(records[i],records[i+1]);fences.put(records[i],v);if(i==0){account=records[i];current=v;}}}}
  /**
   * Without an active token the capacity is one counter and the revision zero.
   */
  public synchronized int capacity(){return current==null?1:current.counters;}
  public synchronized long revision(){return current==null?0:current.revision;}
  public synchronized String account(){return account;}
  public synchronized boolean accept(String accountHash,String signedToken){return accept(accountHash,signedToken,false);}public synchronized boolean accept(String accountHash,String signedToken,boolean signedOut){
    // A different account replaces the active one only when signedOut is true; new tokens never
    // get the migration allowance.
    if(!account.isEmpty()&&!account.equals(accountHash)&&!signedOut)return false;Verified v=verify(signedToken,device,accountHash,kid,key,environment);if(v==null)return false;
    Verified old=fences.get(accountHash);
    // A stored revision 4 with 3 counters rejects revision 3, or revision 4 with 6 counters, but
    // accepts revision 5 or an identical revision 4.
    if(old!=null&&(v.revision<old.revision||(v.revision==old.revision&&(v.counters!=old.counters||v.revoked!=old.revoked))))return false;
    // The new pair goes first so a reload makes it active; the account's older token is dropped
    // and the other pairs keep their order.
    StringBuilder out=new StringBuilder(accountHash+"\n"+signedToken);for(Map.Entry<String,String>e:tokens.entrySet())if(!e.getKey().equals(accountHash))out.append("\n").append(e.getKey()).append("\n").append(e.getValue());
    // Saving comes before the in-memory update, so if save throws, the maps and active account
    // stay unchanged.
    store.save(out.toString());tokens.put(accountHash,signedToken);fences.put(accountHash,v);account=accountHash;current=v;return true;
  }
  public static Verified verify(String token,String device,String account,String kid,String key,String environment){return verify(token,device,account,kid,key,environment,false);}private static Verified verify(String token,String device,String account,String kid,String key,String environment,boolean migration){try{
    // Cheap checks run before parsing: at most 8192 characters, and device and account exactly 64
    // lowercase hex digits.
    if(!Arrays.asList("test","real").contains(environment))return null;if(token==null||token.length()>8192||!device.matches("[0-9a-f]{64}")||!account.matches("[0-9a-f]{64}"))return null;
    String[]p=token.split("\\.",-1);if(p.length!=3)return null;Flat h=new Flat(decode(p[0])),c=new Flat(decode(p[1]));Map<String,Object>hm=h.read(),m=c.read();
    // The header must hold exactly alg, typ and kid, with kid equal to the configured one.
    Set<String>keys=new HashSet<>(Arrays.asList("alg","typ","kid"));if(!hm.keySet().equals(keys)||!"RS256".equals(hm.get("alg"))||!"JWT".equals(hm.get("typ"))||!kid.equals(hm.get("kid")))return null;
    // key is a base64 X.509 public key; moduli under 2048 bits are refused.
    RSAPublicKey pub=(RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));if(pub.getModulus().bitLength()<2048)return null;
    // The signature covers the header and payload segments exactly as received, not re-encoded
    // JSON.
    Signature s=Signature.getInstance("SHA256withRSA");s.initVerify(pub);s.update((p[0]+"."+p[1]).getBytes(StandardCharsets.US_ASCII));if(!s.verify(binary(p[2])))return null;
    Set<String>claims=new HashSet<>(Arrays.asList("v","app","channel","platform","package_name","account_hash","device_hash","license_id","counters","revision","issued_at","revoked"));
    // A token without purchase_environment passes only on the constructor's migration path in
    // test; when present it must equal the configured environment.
    if(m.containsKey("purchase_environment")){claims.add("purchase_environment");if(!environment.equals(m.get("purchase_environment")))return null;}else if(!migration||!"test".equals(environment))return null;
    // Any extra or missing claim fails.
    if(!m.keySet().equals(claims))return null;
    if(!Long.valueOf(2).equals(m.get("v"))||!"echo-tally".equals(m.get("app"))||!"play".equals(m.get("channel"))||!"android".equals(m.get("platform"))||!"com.draretra.echotally".equals(m.get("package_name"))||!device.equals(m.get("device_hash"))||!account.equals(m.get("account_hash"))||!(m.get("license_id") instanceof String)||!((String)m.get("license_id")).matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")||!(m.get("counters") instanceof Long)||!(m.get("revision") instanceof Long)||!(m.get("issued_at") instanceof Long)||!(m.get("revoked") instanceof Boolean))return null;
    // Counters 3 with revision 0 fails; revoked with 6 counters fails; revoked with 1 counter
    // needs revision 1 or more.
    long counters=(Long)m.get("counters"),revision=(Long)m.get("revision"),issued=(Long)m.get("issued_at");boolean revoked=(Boolean)m.get("revoked");if(!(counters==1||counters==3||counters==6||counters==10)||revision<0||issued<=0||(revoked&&counters!=1)||((counters>1||revoked)&&revision==0))return null;return new Verified((int)counters,revision,revoked);
  }catch(Exception e){return null;}}
  /**
   * binary re-encodes the decoded bytes and compares, refusing padding and non-canonical trailing
   * bits; decode then requires well-formed UTF-8.
   */
  private static byte[] binary(String s){if(s.isEmpty()||!s.matches("[A-Za-z0-9_-]+"))throw new IllegalArgumentException();byte[] b=Base64.getUrlDecoder().decode(s);if(!Base64.getUrlEncoder().withoutPadding().encodeToString(b).equals(s))throw new IllegalArgumentException();return b;} private static String decode(String s)throws Exception{return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(binary(s))).toString();}
  /** Strict reader for a flat JSON object of strings, booleans and non-negative integers. */
  private static final class Flat{final String s;int i;Flat(String s){this.s=s;}void ws(){while(i<s.length()&&" \t\r\n".indexOf(s.charAt(i))>=0)i++;}void take(char x){ws();if(i>=s.length()||s.charAt(i++)!=x)throw new IllegalArgumentException();}String str(){take('"');StringBuilder b=new StringBuilder();while(i<s.length()){char x=s.charAt(i++);if(x=='"')return b.toString();if(x<' ')throw new IllegalArgumentException();if(x=='\\'){if(i>=s.length())throw new IllegalArgumentException();char e=s.charAt(i++);if(e=='u'){if(i+4>s.length())throw new IllegalArgumentException();b.append((char)Integer.parseInt(s.substring(i,i+4),16));i+=4;}else{int j="\"\\/bfnrt".indexOf(e);if(j<0)throw new IllegalArgumentException();x="\"\\/\b\f\n\r\t".charAt(j);b.append(x);}}else b.append(x);}throw new IllegalArgumentException();}Map<String,Object>read(){Map<String,Object>m=new HashMap<>();take('{');ws();if(i<s.length()&&s.charAt(i)=='}'){i++;ws();if(i!=s.length())throw new IllegalArgumentException();return m;}while(true){String k=str();take(':');ws();Object v;if(i<s.length()&&s.charAt(i)=='"')v=str();else if(s.startsWith("true",i)){v=Boolean.TRUE;i+=4;}else if(s.startsWith("false",i)){v=Boolean.FALSE;i+=5;}else{int a=i;while(i<s.length()&&s.charAt(i)>='0'&&s.charAt(i)<='9')i++;String n=s.substring(a,i);if(!n.matches("0|[1-9][0-9]*"))throw new IllegalArgumentException();v=Long.valueOf(n);}if(m.containsKey(k))throw new IllegalArgumentException();m.put(k,v);ws();if(i<s.length()&&s.charAt(i)=='}'){i++;break;}take(',');}ws();if(i!=s.length())throw new IllegalArgumentException();return m;}}
}
