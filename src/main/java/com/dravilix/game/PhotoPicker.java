/*
 * Lets the user pick an image through an ACTION_PICK intent under request code 1003 and returns it
 * to native code as encoded bytes. pickPhoto stores the caller's options and callback in fields,
 * and photoPickerComplete reads them when the activity result arrives. An oversized image is
 * centre-cropped or scaled down to the maximum size, optionally cropped to a square, then
 * compressed to JPEG or PNG. Game.photoPickerComplete receives the result.
 */
package com.dravilix.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PhotoPicker
{
  static final int PICKER_FORMAT_PNG = 0;
  static final int PICKER_FORMAT_JPG = 1;
  
  BaseActivity _Activity;
  long _Callback;
  int _PickerFormat;
  boolean _Crop;
  boolean _Square;
  int _MaximumWidth;
  int _MaximumHeight;
  
  public PhotoPicker(BaseActivity activity)
  {
    _Activity = activity;
  }
  
  private void photoPickerCallback(final long callback, final boolean success, final byte[] imageData)
  {
    // A zero callback means nobody is waiting, so nothing is dispatched.
    if (callback != 0) {
      _Activity.executeCallback(new Runnable()
      {
        @Override
        public void run()
        {
          Game.photoPickerComplete(callback, success, imageData);
        }
      });
    }
  }
  
  /**
   * Returns true only when the picker activity was launched; if launching throws, failure is
   * reported at once. The editable argument is not read.
   */
  public boolean pickPhoto(long callback, int pickerFormat, boolean crop, boolean square, boolean editable, int maximumWidth, int maximumHeight)
  {
    boolean started = false;
    
    _PickerFormat = pickerFormat;
    _Crop = crop;
    _Square = square;
    _MaximumWidth = maximumWidth;
    _MaximumHeight = maximumHeight;
    
    try
    {
      Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
      photoPickerIntent.setType("image/*");
      
      _Callback = callback;
      _Activity.startActivityForResult(photoPickerIntent, 1003);
      started = true;
    }
    catch (Exception e)
    {
      photoPickerCallback(callback, false, null);
    }
    
    return started;
  }
  
  /**
   * Takes a centred window of at most the given size; for example, a 1000x600 image with limits
   * 400x400 gives a 400x400 window at x 300, y 100. The source bitmap is recycled.
   */
  protected Bitmap cropImage(Bitmap bitmap, int maximumWidth, int maximumHeight)
  {
    // Crop the image.
    int width = Math.min(bitmap.getWidth(), maximumWidth);
    int height = Math.min(bitmap.getHeight(), maximumHeight);
    int x = (bitmap.getWidth() - width) / 2;
    int y = (bitmap.getHeight() - height) / 2;
    
    Bitmap smallBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
    bitmap.recycle();
    return smallBitmap;
  }
  
  /**
   * Scales uniformly by the smaller limit ratio, capped at 1 so the image never grows; for
   * example, 1000x600 with limits 400x400 gives a ratio of 0.4 and a 400x240 result. The source
   * bitmap is recycled.
   */
  protected Bitmap rescaleImage(Bitmap bitmap, int maximumWidth, int maximumHeight)
  {
    // Rescale the image.
    float xRatio = (float)maximumWidth / bitmap.getWidth();
    float yRatio = (float)maximumHeight / bitmap.getHeight();
    float ratio = Math.min(1.f, Math.min(xRatio, yRatio));
    int width = Math.min(maximumWidth, Math.round((float)bitmap.getWidth() * ratio));
    int height = Math.min(maximumHeight, Math.round((float)bitmap.getHeight() * ratio));
    
    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
    bitmap.recycle();
    return scaledBitmap;
  }
  
  public void photoPickerComplete(int requestCode, int resultCode, Intent data)
  {
    // Cleared so a later result does not report to this callback again.
    final long callback = _Callback;
    _Callback = 0;
    
    // Result codes other than RESULT_CANCELED and RESULT_OK produce no callback.
    if (resultCode == Activity.RESULT_CANCELED)
    {
      photoPickerCallback(callback, false, null);
    }
    else if (resultCode == Activity.RESULT_OK)
    {
      byte[] imageData = null;
      
      try
      {
        Uri imageUri = data.getData();
        
        // Create bitmap and scale it if necessary.
        InputStream imageStream = _Activity.getContentResolver().openInputStream(imageUri);
        Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
        imageStream.close();
        int maximumWidth = _MaximumWidth;
        int maximumHeight = _MaximumHeight;
        
        // An image within both limits skips cropping and rescaling.
        if (selectedImage.getWidth() > _MaximumWidth || selectedImage.getHeight() > _MaximumHeight)
        {
          // Crop or rescale the image.
          if (_Crop)
          {
            selectedImage = cropImage(selectedImage, maximumWidth, maximumHeight);
          }
          else
          {
            selectedImage = rescaleImage(selectedImage, maximumWidth, maximumHeight);
          }
        }
        
        if (_Square)
        {
          // Crop to square.
          int smallestDimension = Math.min(selectedImage.getWidth(), selectedImage.getHeight());
          // For example, a 400x240 image is cropped to 240x240 at x 80, y 0.
          if (selectedImage.getWidth() != smallestDimension || selectedImage.getHeight() != smallestDimension)
          {
            selectedImage = cropImage(selectedImage, smallestDimension, smallestDimension);
          }
        }
        
        // Create the data to pass back.
        if (_PickerFormat == PICKER_FORMAT_JPG)
        {
          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
          selectedImage.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
          imageData = byteArrayOutputStream.toByteArray();
        }
        else if (_PickerFormat == PICKER_FORMAT_PNG)
        {
          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
          selectedImage.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
          imageData = byteArrayOutputStream.toByteArray();
        }
        
        selectedImage.recycle();
      }
      catch (Exception e)
      {
        // An exception before encoding leaves imageData null, so the callback below reports
        // failure.
        e.printStackTrace();
      }
      
      photoPickerCallback(callback, imageData != null, imageData);
    }
  }
}
