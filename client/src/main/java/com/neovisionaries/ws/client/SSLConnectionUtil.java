/*
 * Loads SSL pinning settings from a properties asset and passes them, along with the application
 * context, to a shared network utility. Socket factory lookup and public-key pin checks are
 * delegated to that same utility, and its NetworkException is turned into a WebSocketException.
 */
package com.neovisionaries.ws.client;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Network.KNYNetworkUtility;
import com.konylabs.android.KonyMain;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class SSLConnectionUtil
{
  private static String TAG = SSLConnectionUtil.class.getSimpleName();

  public static void configureSSLPinning()
  {
    Context context = getApplicationContext();
    KNYNetworkUtility.setApplicationContext(context);
    Properties appProps = new Properties();
    InputStream propertiesFile = null;
    try
    {
      String fileName;
      // Large screens read tab/application.properties, and all others read application.properties
      // at the asset root.
      if (isTablet()){
        fileName = SSLNetworkConstants.FOLDER_TAB + SSLNetworkConstants.FILE_PATH_SEPARATOR + SSLNetworkConstants.FILE_APPLICATION_PROPERTIES;
      } else {
        fileName = SSLNetworkConstants.FILE_APPLICATION_PROPERTIES;
      }
      // A missing or unreadable asset throws IOException here, so
      // configureSSLApplicationProperties is never called and only a debug log records the
      // failure.
      propertiesFile = context.getAssets().open(fileName);
      appProps.load(propertiesFile);
      KNYNetworkUtility.configureSSLApplicationProperties(appProps);
    }
    catch (IOException e)
    {
      Log.d(TAG, "error occured in configureSSLPinning method :" + e.getMessage());
    }
    finally
    {
      // Closing in finally releases the asset stream even when load fails.
      try
      {
        if (propertiesFile != null)
        {
          propertiesFile.close();
        }
      }
      catch (IOException e)
      {
        Log.d(TAG, "error occured in configureSSLPinning propertiesFile :" + e.getMessage());
      }
    }
  }

  public static SSLSocketFactory getSSLSocketFactory(){
    return KNYNetworkUtility.getSSLSocketFactory();
  }

  public static void verifySSLPublicKeyPins(SSLSocket socket, String uri) throws WebSocketException{
    try {
      KNYNetworkUtility.verifySSLPublicKeyPins(socket, uri);
    } catch (NetworkException e) {
      // Only the message is kept; the original exception is not attached as a cause.
      throw new WebSocketException(WebSocketError.NETWORK_SECURITY_ERROR, e.getMessage());
    }
  }

  private static boolean isTablet()
  {
    Context context = getApplicationContext();
    // Masking screenLayout isolates the size bits, so both LARGE and XLARGE count as a tablet.
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  private static Context getApplicationContext()
  {
    return KonyMain.getAppContext();
  }

}
