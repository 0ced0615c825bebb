package com.evdavio.authenticator;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/* The envelopes' cipher: PBKDF2-SHA256 with 600000 iterations to a 256-bit key, then AES-GCM with a 128-bit tag. */
final class TransferCrypto{
static byte[]random(int n){byte[]value=new byte[n];new SecureRandom().nextBytes(value);return value;}
/* A wrong password or changed data fails the tag check and throws. */
static byte[]crypt(boolean encrypt,char[]password,byte[]salt,byte[]iv,byte[]data)throws Exception{PBEKeySpec spec=new PBEKeySpec(password,salt,600000,256);try{byte[]key=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(encrypt?Cipher.ENCRYPT_MODE:Cipher.DECRYPT_MODE,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,iv));return cipher.doFinal(data);}finally{spec.clearPassword();}}}
