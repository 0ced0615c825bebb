package com.evdavio.authenticator;

import java.nio.ByteBuffer;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/* RFC 6238 codes; throws for every secret, period, digit count or algorithm that an account may not hold. */
final class Totp{
static String code(String secret,long timeSeconds,int period,int digits,String algorithm)throws Exception{if(period<1||digits<6||digits>8||!algorithm.matches("SHA1|SHA256|SHA512"))throw new Exception("Geçersiz hesap");Mac mac=Mac.getInstance("Hmac"+algorithm);mac.init(new SecretKeySpec(base32(secret),"Hmac"+algorithm));byte[]hash=mac.doFinal(ByteBuffer.allocate(8).putLong(timeSeconds/period).array());int offset=hash[hash.length-1]&15;int binary=ByteBuffer.wrap(hash,offset,4).getInt()&0x7fffffff;return String.format(Locale.ROOT,"%0"+digits+"d",binary%(int)Math.pow(10,digits));}
/* Base32 without padding, as parseUri and manual leave the secret: upper case, spaces and '=' removed. */
private static byte[]base32(String secret)throws Exception{if(secret.isEmpty())throw new Exception("Geçersiz anahtar");byte[]output=new byte[secret.length()*5/8];int buffer=0,bits=0,index=0;for(char c:secret.toCharArray()){int value="ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);if(value<0)throw new Exception("Geçersiz anahtar");buffer=buffer<<5|value;bits+=5;if(bits>=8){bits-=8;if(index<output.length)output[index++]=(byte)(buffer>>bits);}}
if(output.length==0)throw new Exception("Geçersiz anahtar");return output;}}
