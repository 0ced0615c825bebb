/*
 * Gives other apps read-only access to export files in the app cache through content URIs.
 * openFile and query both resolve the URI with file(), which throws FileNotFoundException for
 * names that don't match the export pattern, for missing files and for files that are too old.
 * Insert, update and delete always throw UnsupportedOperationException, so clients can never
 * change or remove these files.
 */
package com.evdavio.authenticator;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ExportProvider extends ContentProvider{@Override public boolean onCreate(){return true;}
/* Only serves well-formed export files from the cache that are at most one day old. */
private File file(Uri uri)throws FileNotFoundException{String name=uri.getLastPathSegment();if(name==null||!name.matches("export-[a-f0-9]{32}\\.otpvault"))throw new FileNotFoundException();File file=new File(getContext().getCacheDir(),name);if(!file.isFile()||System.currentTimeMillis()-file.lastModified()>86_400_000L)throw new FileNotFoundException();return file;}@Override public String getType(Uri uri){return "application/octet-stream";}
/**
 * Any mode other than exactly "r" is refused, including "rw" and "w", so callers cannot write to
 * the file.
 */
@Override public ParcelFileDescriptor openFile(Uri uri,String mode)throws FileNotFoundException{if(!"r".equals(mode))throw new FileNotFoundException();return ParcelFileDescriptor.open(file(uri),ParcelFileDescriptor.MODE_READ_ONLY);}
/**
 * Reports a fixed display name and the file's real size in bytes. If the URI fails the check, it
 * returns null instead of throwing.
 */
@Override public Cursor query(Uri uri,String[]projection,String selection,String[]selectionArgs,String sortOrder){try{File file=file(uri);MatrixCursor cursor=new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE});cursor.addRow(new Object[]{"otp-backup.otpvault",file.length()});return cursor;}catch(Exception e){return null;}}
@Override public int delete(Uri uri,String selection,String[]selectionArgs){throw new UnsupportedOperationException();}
@Override public Uri insert(Uri uri,ContentValues values){throw new UnsupportedOperationException();}
@Override public int update(Uri uri,ContentValues values,String selection,String[]selectionArgs){throw new UnsupportedOperationException();}}
