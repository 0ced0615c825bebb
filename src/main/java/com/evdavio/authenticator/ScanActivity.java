/*
 * Shows a camera preview, decodes QR codes from the preview frames with ZXing, and returns the
 * first otpauth TOTP URI that passes MainActivity's parsing and validation as the "otp" extra with
 * RESULT_OK. The camera opens when the surface is created, or on resume while the surface still
 * exists. It is released on pause or when the surface is destroyed, and the holder field ties
 * these callbacks together. If the camera cannot be opened, a message is shown and the activity
 * finishes without setting a result.
 */
package com.evdavio.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * finished keeps frames that arrive after finish() from delivering a second result. The single
 * reader is reused for every frame.
 */
public final class ScanActivity extends Activity implements SurfaceHolder.Callback,Camera.PreviewCallback{private Camera camera;private final MultiFormatReader reader=new MultiFormatReader();private boolean finished=false;private SurfaceHolder holder;
/**
 * FLAG_SECURE blocks screenshots of the preview. The QR_CODE-only hint means the reader tries no
 * other barcode format.
 */
@Override protected void onCreate(Bundle state){super.onCreate(state);getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);SurfaceView view=new SurfaceView(this);setContentView(view);view.getHolder().addCallback(this);Map<DecodeHintType,Object>hints=new EnumMap<>(DecodeHintType.class);hints.put(DecodeHintType.POSSIBLE_FORMATS,Collections.singletonList(BarcodeFormat.QR_CODE));reader.setHints(hints);
Toast.makeText(this,"Authenticator QR kodunu kameraya gösterin",Toast.LENGTH_LONG).show();}
/**
 * Continuous-picture focus is set only when the camera supports it. The 90-degree rotation suits a
 * portrait display. Any exception while opening or configuring the camera ends the activity.
 */
@Override public void surfaceCreated(SurfaceHolder holder){this.holder=holder;try{camera=Camera.open();Camera.Parameters p=camera.getParameters();if(p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);camera.setParameters(p);camera.setDisplayOrientation(90);camera.setPreviewDisplay(holder);camera.setPreviewCallback(this);camera.startPreview();}catch(Exception e){Toast.makeText(this,"Kamera açılamadı. Elle hesap ekleyin.",Toast.LENGTH_LONG).show();finish();}}
@Override public void surfaceChanged(SurfaceHolder holder,int format,int width,int height){}
/**
 * The callback is cleared before stopping so no frame reaches a released camera. Nulling camera
 * lets onPause and surfaceDestroyed both call this; onResume opens it again while the surface lives.
 */
private void release(){if(camera!=null){camera.setPreviewCallback(null);camera.stopPreview();camera.release();camera=null;}}
/**
 * onResume reopens the camera only when it was released and the surface still exists. On first
 * start holder is null, so opening waits for surfaceCreated. surfaceDestroyed clears holder before
 * releasing, so a later resume cannot reuse a dead surface.
 */
@Override protected void onPause(){release();super.onPause();}@Override protected void onResume(){super.onResume();if(camera==null&&holder!=null)surfaceCreated(holder);}@Override public void surfaceDestroyed(SurfaceHolder holder){this.holder=null;release();}
/* Decodes each preview frame until a valid TOTP URI is found, then returns it as the result. */
@Override public void onPreviewFrame(byte[] data,Camera cam){if(finished)return;try{Camera.Size s=cam.getParameters().getPreviewSize();PlanarYUVLuminanceSource source=new PlanarYUVLuminanceSource(data,s.width,s.height,0,0,s.width,s.height,false);String text=reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();if(text.startsWith("otpauth://totp/")&&text.length()<=4096){MainActivity.validateAccount(MainActivity.parseUri(text));finished=true;setResult(RESULT_OK,new Intent().putExtra("otp",text));finish();}}catch(Exception ignored){}finally{reader.reset();}}}
