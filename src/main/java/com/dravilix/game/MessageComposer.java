/*
 * Opens a share chooser with an ACTION_SEND intent prefilled with one recipient, subject and body
 * under request code 1005. Once the activity returns, it reports completion to native code through
 * Game.messageComposerComplete using the callback saved by showMessageComposer.
 */
package com.dravilix.game;

import android.content.Intent;

public class MessageComposer
{
  static final int MESSAGE_COMPOSER_RESULT_CANCEL = 0;
  static final int MESSAGE_COMPOSER_RESULT_FAILED = 1;
  static final int MESSAGE_COMPOSER_RESULT_SENT = 2;
  static final int MESSAGE_COMPOSER_RESULT_DRAFT_SAVED = 3;
  
  BaseActivity _Activity;
  long _Callback;
  
  public MessageComposer(BaseActivity activity)
  {
    _Activity = activity;
  }
  
  protected void handleCallback(final long callback, final int result)
  {
    _Activity.executeCallback(new Runnable()
    {
      @Override
      public void run()
      {
        Game.messageComposerComplete(callback, result);
      }
    });
  }
  
  public void showMessageComposer(long callback, String subject, String body, String recipient)
  {
    // Saved for messageComposerComplete; a second call before completion replaces it.
    _Callback = callback;
    
    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    final String[] recipients = new String[]{recipient};
    intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
    intent.setType("text/html");
    
    _Activity.startActivityForResult(Intent.createChooser(intent, null), 1005);
  }
  
  /**
   * The request code, result code and data are not read, so every completion is reported as
   * MESSAGE_COMPOSER_RESULT_SENT.
   */
  public void messageComposerComplete(int requestCode, int resultCode, Intent data)
  {
    handleCallback(_Callback, MESSAGE_COMPOSER_RESULT_SENT);
  }
}
