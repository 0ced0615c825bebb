package com.evdavio.authenticator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountEdits{
/**
 * Splits at half the length, the shorter half first when odd: a 5-character code gives 2 + 3
 * characters.
 */
static String display(String code){int middle=code.length()/2;return code.substring(0,middle)+" "+code.substring(middle);}
/* Removes the account and records a deletion timestamp newer than its last update so the removal wins when merging. */
static JSONObject remove(JSONObject source,String stableId)throws Exception{JSONObject copy=new JSONObject(source.toString());JSONArray accounts=copy.getJSONArray("accounts");JSONArray kept=new JSONArray();JSONObject removed=null;for(int i=0;i<accounts.length();i++){JSONObject account=accounts.getJSONObject(i);if(OnlineSync.id(account).equals(stableId))removed=account;else kept.put(account);}
if(removed==null)throw new Exception("Hesap bulunamadı; liste yenilendi.");JSONObject deleted=copy.optJSONObject("deleted");if(deleted==null){deleted=new JSONObject();copy.put("deleted",deleted);}
// The stamp stays above the account's updated even when the clock lags: updated 1000 and clock 900
// give 1001, so merging drops the account.
deleted.put(stableId,Math.max(System.currentTimeMillis(),removed.optLong("updated")+1));copy.put("accounts",kept);return copy;}
/**
 * Edits a parsed copy, leaving source unchanged. The trimmed label must be 1–200 characters;
 * updated is raised as in remove.
 */
static JSONObject rename(JSONObject source,String stableId,String label)throws Exception{String clean=label.trim();if(clean.isEmpty()||clean.length()>200)throw new Exception("Hesap adı 1–200 karakter olmalı.");JSONObject copy=new JSONObject(source.toString());JSONArray accounts=copy.getJSONArray("accounts");for(int i=0;i<accounts.length();i++){JSONObject account=accounts.getJSONObject(i);if(OnlineSync.id(account).equals(stableId)){account.put("label",clean);account.put("updated",Math.max(System.currentTimeMillis(),account.optLong("updated")+1));return copy;}}
throw new Exception("Hesap bulunamadı; liste yenilendi.");}
/* Moves the account to the given index; every account gets a new position and a shared orderUpdated newer than all previous ones. */
static JSONObject move(JSONObject source,String stableId,int index)throws Exception{JSONObject copy=new JSONObject(source.toString());JSONArray accounts=copy.getJSONArray("accounts");List<JSONObject>list=new ArrayList<>();JSONObject moved=null;for(int i=0;i<accounts.length();i++){JSONObject account=accounts.getJSONObject(i);if(OnlineSync.id(account).equals(stableId))moved=account;else list.add(account);}
// The index counts the list without the moved account and is clamped: −1 gives 0, and anything
// past the end appends.
if(moved==null)throw new Exception("Hesap bulunamadı.");list.add(Math.max(0,Math.min(index,list.size())),moved);long time=System.currentTimeMillis();for(JSONObject account:list)time=Math.max(time,account.optLong("orderUpdated")+1);JSONArray ordered=new JSONArray();for(int i=0;i<list.size();i++){JSONObject account=list.get(i);account.put("position",i);account.put("orderUpdated",time);ordered.put(account);}
copy.put("accounts",ordered);return copy;}}
