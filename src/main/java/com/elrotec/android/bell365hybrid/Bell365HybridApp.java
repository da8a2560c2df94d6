/*
 * Application subclass that, at startup, builds a StringEncrypter from the key and IV string
 * resources and stores a PhoneInfo that wraps it with the application context, which screens read
 * through getPhoneInfo.
 */
package com.elrotec.android.bell365hybrid;

import android.app.Application;

import com.elrotec.android.security.StringEncrypter;
import com.elrotec.android.util.PhoneInfo;
import com.pelvolix.android.bellsori_firstlove09.R;

public class Bell365HybridApp extends Application {
  private static final String TAG = "[Bell365HybridApp]";
  private PhoneInfo phoneInfo;
	public static final String CURRENT_MARKET = "GOOGLE";

	@Override
	public void onCreate() {
		initPhoneInfoSecurity();
	}

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }
  
  private void initPhoneInfoSecurity()
  {
    String securityKey = getString(R.string.security_key);
    String ivStr = getString(R.string.security_iv);
    try
    {
      StringEncrypter stringEncrypter = new StringEncrypter(securityKey, ivStr);
      this.setPhoneInfo(new PhoneInfo(getApplicationContext(), stringEncrypter));
    } catch (Exception e)
    {
      // If the encrypter or the PhoneInfo constructor throws, the trace is printed and phoneInfo
      // stays null, so callers of getPhoneInfo must cope with null.
      e.printStackTrace();
    }
  }
  
  
  
  /**
   * @return the phoneInfo
   */
  public PhoneInfo getPhoneInfo()
  {
    return phoneInfo;
  }

  /**
   * @param phoneInfo the phoneInfo to set
   */
  public void setPhoneInfo(PhoneInfo phoneInfo)
  {
    this.phoneInfo = phoneInfo;
  }
}
