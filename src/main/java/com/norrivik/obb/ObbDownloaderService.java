/*
 * Configures the expansion-file downloader service by supplying the licensing public key, the salt
 * array and the alarm receiver class through its DownloaderService overrides.
 */
package com.norrivik.obb;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.norrivik.thirdpartylibs.R;

public class ObbDownloaderService extends DownloaderService {
	
	private static final byte[] SALT = new byte[] { 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

	/**
	 * Public key used by the licensing library, read lazily from resources.
	 */
	private static String PUBLIC_KEY = null;
	
	@Override
	public String getPublicKey() {
		// The string resource is read only on the first call. Because the field is static, later
		// calls and other instances reuse the cached value.
		if (PUBLIC_KEY == null) {
			PUBLIC_KEY = getResources().getString(R.string.public_key);
		}
		return PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return ObbAlarmReceiver.class.getName();
	}

}
